package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQConnectionFactory;
import com.syrorio.jms.api.JMQTopic;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicSession;

/**
 * Novell exteNd Messaging Platform Topic Connection.
 * Implements the specs javax.jms.TopicConnection.
 * @see javax.jms.TopicConnection
 */
final class JMQTopicConnection
        extends JMQConnection
        implements com.syrorio.jms.api.JMQTopicConnection
{

    /**
     * Constructs topic connection.
     */
    public JMQTopicConnection(JMQConnectionFactory conFactory, String username, String password)
            throws JMSException
    {
        // Username and password go unchanged to the shared connection setup.
        super(conFactory, username, password);
    }

    /**
     * Creates a connection consumer for this connection (optional operation).
     */
    public ConnectionConsumer createConnectionConsumer(Topic topic,
                                                       String selector,
                                                       ServerSessionPool pool,
                                                       int maxMessages)
            throws JMSException
    {
        // if the connection is closed
        if (isClosed())
            throw new javax.jms.IllegalStateException("connection is closed");

        // create the connection consumer
        return new JMQConnectionConsumer(this, (JMQTopic) topic, selector,
                pool, maxMessages);
    }

    /**
     * Creates a TopicSession object. (optional operation)
     */
    public TopicSession createTopicSession(boolean transacted, int mode)
            throws JMSException
    {
        // if the connection is closed
        if (isClosed())
            throw new javax.jms.IllegalStateException("connection is closed");

        // The closed check above runs first, so a closed connection never creates a session or a
        // connection consumer.
        return new JMQTopicSession(this, transacted, mode);
    }

    /**
     * Returns a string representation of this connection.
     *
     * @return a <code>String</code> representing the connection.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Novell exteNd Messaging Platform JMS topic connection");
        // The base description is appended with no separator.
        sb.append(super.toString());

        return sb.toString();
    }
}
