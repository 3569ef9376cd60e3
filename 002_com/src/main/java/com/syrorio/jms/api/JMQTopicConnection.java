package com.syrorio.jms.api;

import javax.jms.TopicConnection;

/**
 * exteNd Messaging Platform implementation of JMS TopicConnection
 */
public interface JMQTopicConnection extends JMQConnection, TopicConnection {
}
