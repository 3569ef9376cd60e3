package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQConnectionFactory;
import com.syrorio.jms.api.JMQTopic;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

/**
 * Novell exteNd Messaging Platform XA Topic Connection.
 * Implements the specs javax.jms.XATopicConnection.
 * @see javax.jms.XATopicConnection
 */
final class JMQXATopicConnection
        extends JMQXAConnection
        implements com.syrorio.jms.api.JMQXATopicConnection
{

    /**
     * Constructs XA topic connection.
     */
    public JMQXATopicConnection(JMQConnectionFactory conFactory, String username, String password)
            throws JMSException
    {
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
     * Creates a TopicSession object, not part of any global transaction.
     */
    public TopicSession createTopicSession(boolean transacted, int mode)
            throws JMSException
    {
        // if the connection is closed
        if (isClosed())
            throw new javax.jms.IllegalStateException("connection is closed");

        return new JMQTopicSession(this, transacted, mode);
    }

    /**
     * Creates an XATopicSession object.
     */
    public XATopicSession createXATopicSession()
            throws JMSException
    {
        // if the connection is closed
        if (isClosed())
            throw new javax.jms.IllegalStateException("connection is closed");

        return new JMQXATopicSession(this);
    }

    /**
     * Creates an XASession object.
     */
    public XASession createXASession()
            throws JMSException
    {
        return createXATopicSession();
    }

    /**
     * Returns a string representation of this connection.
     *
     * @return a <code>String</code> representing the connection.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Novell exteNd Messaging Platform JMS XA topic connection");
        sb.append(super.toString());

        return sb.toString();
    }
}
