package com.syrorio.jms.api;

import javax.jms.QueueConnection;

/**
 * exteNd Messaging Platform implementation of JMS QueueConnection
 */
public interface JMQQueueConnection extends JMQConnection, QueueConnection {
}
