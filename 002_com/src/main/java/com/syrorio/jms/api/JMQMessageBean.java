package com.syrorio.jms.api;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

/**
 * JMQMessageBean is an abstract implementation of MessageListener which consumes messages
 * asynchronously. This makes it easy to build message processing applications
 * without spending time in consuming thread implementation details.
 */

public abstract class JMQMessageBean implements MessageListener {

    private final ConnectionFactory _factory;
    private final Connection _connection;
    private final Session _session;
    private final MessageConsumer _consumer;
    private final Destination _destination;    
    private final String _selector;
    private Thread _thread;
    private boolean _closed;
    
    /** 
     * Constructs a JMQMessageBean with a ConnectionFactory and a Destination that indicate
     * to what destination the JMQMessageBean should establish a Connection and create a
     * corresponding MessageConsumer.
     *
     * @param factory ConnectionFactory to create a Connection with
     * @param destination Queue or Topic from which the JMQMessageBean receives messages
     *
     */

    public JMQMessageBean(ConnectionFactory factory, Destination destination) throws JMSException {
        // Any factory that is not a TopicConnectionFactory is cast to QueueConnectionFactory, so
        // other factory types fail with ClassCastException.
        this(factory instanceof TopicConnectionFactory ?
             ((TopicConnectionFactory)factory).createTopicConnection() :
             ((QueueConnectionFactory)factory).createQueueConnection(), 
             destination, null);
    }

    /** 
     * Constructs a JMQMessageBean with a ConnectionFactory, a Destination and a MessageSelector that indicate
     * to what destination the JMQMessageBean should establish a Connection and create a
     * corresponding MessageConsumer.
     *
     * @param factory ConnectionFactory to create a Connection with
     * @param destination Queue or Topic from which the JMQMessageBean receives messages
     * @param selector message selector for the message consumer
     *
     */

    public JMQMessageBean(ConnectionFactory factory, Destination destination, String selector) throws JMSException {
        this(factory instanceof TopicConnectionFactory ?
             ((TopicConnectionFactory)factory).createTopicConnection() :
             ((QueueConnectionFactory)factory).createQueueConnection(), 
             destination, selector);
    }

    /** 
     * Constructs a JMQMessageBean with a Connection and a Destination that indicate
     * to what destination the JMQMessageBean should establish a Connection and create a
     * corresponding MessageConsumer.
     *
     * @param connection Connection object to create a Session with
     * @param destination Queue or Topic from which the JMQMessageBean receives messages
     *
     */

    public JMQMessageBean(Connection connection, Destination destination) throws JMSException {
        this(connection, destination, null);
    }

    /** 
     * Constructs a JMQMessageBean with a Connection, a Destination and a MessageSelector that indicate
     * to what destination the JMQMessageBean should establish a Connection and create a
     * corresponding MessageConsumer.
     *
     * @param connection Connection object to create a Session with
     * @param destination Queue or Topic from which the JMQMessageBean receives messages
     * @param selector message selector for the message consumer
     *
     */

    public JMQMessageBean(Connection connection, Destination destination, String selector) throws JMSException {
        
        // The connection must be a JMQConnection, or this cast throws. The factory is read from
        // it, not passed in.
        _factory = ((JMQConnection)connection).getConnectionFactory();

        _destination = destination;
        _connection = connection;
        _selector = selector;
        
        // A Topic gets a topic session and subscriber; any other destination is treated as a
        // Queue. Sessions are non-transacted with AUTO_ACKNOWLEDGE.
        if (destination instanceof Topic) {

            _session = ((TopicConnection)connection).createTopicSession(false, 
                                                                        Session.AUTO_ACKNOWLEDGE); 
            // noLocal is false, so messages published on this same connection are delivered too.
            _consumer = selector == null ? 
                ((TopicSession)_session).createSubscriber((Topic)destination) : 
                ((TopicSession)_session).createSubscriber((Topic)destination, selector, false);
            
        } else {

            _session = ((QueueConnection)connection).createQueueSession(false, 
                                                                        Session.AUTO_ACKNOWLEDGE); 
            _consumer = selector == null ? 
                ((QueueSession)_session).createReceiver((Queue)destination) :
                ((QueueSession)_session).createReceiver((Queue)destination, selector);
            
        }
        
        // The listener is set before the connection starts, so delivery begins with the listener
        // already in place.
        _consumer.setMessageListener(this);
        _connection.start();
    }

    /**
     * Returns the connection factory of the connection used by the JMQMessageBean
     *
     * @return ConnectionFactory Object used to create Connection
     */

    public ConnectionFactory getConnectionFactory() {
        return _factory;
    }

    /**
     * Returns the Connection used by the JMQMessageBean
     *
     * @return Connection Object used to create Session
     */

    public Connection getConnection() {
        return _connection;
    }


    /**
     * Returns the Session object created by the JMQMessageBean
     *
     * @return TopicSession or QueueSession Object used to create MessageConsumer
     */

    public Session getSession() {
        return _session;
    }

    /**
     * Returns the MessageConsumer object created by the JMQMessageBean
     *
     * @return Consumer
     */

    public MessageConsumer getConsumer() {
        return _consumer;
    }

    /**
     * Returns the selector used by the JMQMessageBean to filter what messages it will consume.  
     *
     * @return selector or null if no selector string was provided  
     */

    public String getSelector() {
        return _selector;
    }

    /**
     * Causes the calling thread to block until the JMQMessageBean is closed.
     */

    public synchronized void run() {

        // Returns at once if already closed; otherwise waits until interrupted; wait releases the
        // monitor while blocked. Only the most recent caller's thread is remembered, and it is
        // cleared only on interrupt.
        if (_closed) {
            return;
        }
        _thread = Thread.currentThread();

        try {
            while (true) {
                wait();
            }
        } catch (InterruptedException e) {
            _thread = null;
            return;
        }
    }

    /**
     * Closes the MessageConsumer and interrupts the thread blocked in run(), if any
     */

    public void close() throws JMSException {

        // A second call does nothing. Only the consumer is closed; the session and connection stay
        // open, even when this bean created the connection. If closing throws, the bean stays open
        // and the waiting thread is not interrupted.
        if (_closed) {
            return;
        }

        _consumer.close();

        synchronized (this) {
            _closed = true;
            if (_thread != null) {
                _thread.interrupt();
            }
        }
    }

    /**
     * Returns the string representation of this JMQMessageBean.
     * The string includes the destination name and the selector
     * that the JMQMessageBean is bound to.
     *
     * @return String A string representation of the JMQMessageBean object
     */

    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("Novell exteNd Messaging Platform JMS message bean");

        sb.append(" for ");
        
        // A JMSException from the name lookup is swallowed and the name is left out.
        try {
            if (_destination instanceof Queue) {
                sb.append(((Queue)_destination).getQueueName());
            } else {
                sb.append(((Topic)_destination).getTopicName());
            }
        } catch (JMSException jmsEx) {
        }
        
        // An empty selector is shown the same as no selector.
        if (_selector != null && _selector.length() > 0) {
             sb.append(" with selector '");
             sb.append(_selector);
             sb.append("'");
        }

        if (_closed) {
            sb.append(" (closed)");
        }
        
        return sb.toString();
    }
}
