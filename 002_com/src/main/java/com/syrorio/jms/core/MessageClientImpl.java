package com.syrorio.jms.core;

import com.syrorio.jbroker.transport.handlers.ThreadPoolHandler;
import com.syrorio.jms.util.KeylongHashMap;

import javax.jms.JMSException;

/**
 * client connection Implementation
 */

final class MessageClientImpl extends _MessageClientImplBase {


    /**
     * Consumers are keyed by consumer number, the same number carried in each envelope member.
     */
    private final KeylongHashMap _consumers;
    private JMQConnection _connection;

    private static final boolean _debug = false;

    /**
     * constructor
     */
    MessageClientImpl(JMQConnection connection) {

        super();

        _connection = connection;

        _consumers = new KeylongHashMap(10);

        /* inform ORB this is a ready to serve non-POA obj */
        _connection.getORB().connect(this);
    }

    /* registers the connection with the socket factory, then returns true */
    public synchronized boolean isAlive() {  
        // This always returns true. Registration happens only when the ORB's socket factory is a
        // JMQSocketFactory.
        ThreadPoolHandler handler =  null;
        handler = (ThreadPoolHandler)_connection.getORB().getConnectionHandler();
        if(handler.getSocketFactory() instanceof JMQSocketFactory)
            ((JMQSocketFactory)handler.getSocketFactory()).registerConnection(_connection);
	return true;
    }    

    /**
     * return current client id (empty if not set).
     */
    public String getClientId()
        throws JMSException {

        String id = _connection.getClientID();

        // CORBA strings cannot be null, so an unset id is returned as an empty string.
        if (id == null)
            id = "";

        return id;
    }


    /**
     * notify this client of an exception.
     */
    public void onException(JMSException exception) {

        _connection.onException(exception);
    }


    void addConsumer(JMQConsumer consumer) {

        _consumers.put(consumer.getNumber(), consumer);
    }


    void removeConsumer(long consumerNumber) {

        _consumers.remove(consumerNumber);

    }


    /**
     * Receive an envelope (EnvelopMember is a struct with a consumer
     * number + messages).
     */
    public void receiveEnvelope(EnvelopMember members[])
        throws JMSException {

        for (int i = 0; i < members.length; i++) {

            long consumerNumber = members[i].consumerNum;

            /* read message data */
            int limit = members[i].messages.length;

            for (int j = 0; j < limit; j++) {

                // Properties are read before the body, because readBody looks up the compression
                // property.
                members[i].messages[j].readProperties(_connection.getORB());
                members[i].messages[j].readBody(_connection.getORB());
            }

            /* find consumer to notify */
            JMQConsumer consumer = (JMQConsumer) _consumers.get(consumerNumber);

            // Messages are decoded even when no consumer is found.
            if (consumer != null) {

                consumer.receiveMessages(members[i].messages);
            }

            else {

                /* couldn't find consumer, set to be rejected */
                for (int k = i; k < members.length; k++) {

                    if (members[k].consumerNum == consumerNumber)
                        members[k].consumerNum = -1;
                }
            }
        }
    }


    /**
     * receive a single message, wrapped in an envelope.
     */
    public void receiveMessage(JMQMessage message, long consumerNumber)
        throws JMSException {

        // A single message is wrapped in a one-member envelope so it shares the delivery and
        // rejection path.
        EnvelopMember[] env = new EnvelopMember[1];

        JMQMessage[] array = new JMQMessage[1];

        array[0] = message;

        env[0] = new EnvelopMember(consumerNumber, array);

        receiveEnvelope(env);
    }


    /**
     * close client resources
     */
    void close() {

        // A second close skips disconnect, because _connection is already null by then.
        if (_connection != null)
            _connection.getORB().disconnect(this);

        _consumers.clear();

        _connection = null;
    }


} /* end of class */
