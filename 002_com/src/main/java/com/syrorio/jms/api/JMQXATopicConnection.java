package com.syrorio.jms.api;

import javax.jms.XATopicConnection;

/**
 * exteNd Messaging Platform implementation of JMS XATopicConnection
 */
public interface JMQXATopicConnection extends JMQTopicConnection, XATopicConnection {
}
