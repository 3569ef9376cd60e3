package com.syrorio.jms.api;

import javax.jms.XAQueueConnection;

/**
 * exteNd Messaging Platform implementation of JMS XAQueueConnection
 */
public interface JMQXAQueueConnection extends JMQQueueConnection, XAQueueConnection {
}
