/*
 * Connection-level consumer that pushes messages from the server into sessions borrowed from a
 * server session pool. The constructor checks a pooled session, registers with the remote
 * connection and with the local connection and message client, and starts delivery if the
 * connection is already started. receiveMessages splits each incoming batch across pooled
 * sessions, capped at maxMsgs per session. close undoes the registrations.
 */
package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQDestination;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

import org.omg.CORBA.SystemException;

/**
 * Novell exteNd Messaging Platform JMS connection consumer.
 */
public final class JMQConnectionConsumer implements ConnectionConsumer, JMQConsumer {

    private final JMQDestination _destination;

    private final JMQConnection _connection;

    private final RemoteConnection _remoteConn;

    private final long _consumerNum;

    private final String _subsName, _selector;

    private final boolean _isDurable;

    private final boolean _isQueue;

    private final boolean _ackToServer;

    private final int _maxMsgs;

    private final ServerSessionPool _ssessionPool;

    private boolean _closed;

    private final static boolean _debug = false;

    JMQConnectionConsumer(final JMQConnection connection, final JMQDestination destination,
            final String subsName, final String selector, final ServerSessionPool ssessionPool,
            final int maxMsgs) throws JMSException {

        _connection = connection;
        _destination = destination;
        // A null selector becomes an empty string, and any other selector is trimmed.
        _selector = (selector == null) ? "" : selector.trim();
        _subsName = (subsName == null) ? "" : subsName;
        _ssessionPool = ssessionPool;
        _maxMsgs = maxMsgs;

        // Durability is taken from the original argument, not from the normalized _subsName, so an
        // empty but non-null name still counts as durable.
        _isDurable = (subsName != null); // durable subscriber
        _isQueue = (_destination.getType() == 0);

        // sessions from the pool must belong to this connection
        ServerSession serverSession = _ssessionPool.getServerSession();
        JMQSession jmqSession = (JMQSession)serverSession.getSession();
        if (jmqSession.getConnection() != _connection)
            throw new JMQJMSException("session not from the same connection");

        boolean sessionTransacted = jmqSession.isTransacted();
        serverSession.start();

        // Acknowledgments go to the server when the consumer is durable, reads a queue, or the
        // pooled session is transacted.
        _ackToServer = _isDurable || _isQueue || sessionTransacted;

        try {
            _remoteConn = _connection.getRemoteConnection();

            // The server assigns the consumer number, which is later used to deregister.
            _consumerNum = _remoteConn.registerConsumer(_destination.getName(), _subsName,
                    _selector, false, sessionTransacted);

            _connection.addConnectionConsumer(this);
            _connection.getMessageClient().addConsumer(this);

            // Delivery starts only when the connection state is 1. Otherwise the consumer stays
            // registered but idle.
            if (_connection.getState() == 1) {
                try {
                    _remoteConn.startConsumer(_consumerNum);
                }
                catch (SystemException e) {
                    throw JMQRemoteException.mapSystemException(e);
                }
            }
        }
        catch (SystemException e) {
            throw JMQRemoteException.mapSystemException(e);
        }
    } // JMQConnectionConsumer()

    public long getNumber() {
        return _consumerNum;
    } // getNumber()

    public JMQConnection getConnection() {
        return _connection;
    } // getConnection()

    /**
     * Non-durable form: passing null as the subscription name makes _isDurable false.
     */
    JMQConnectionConsumer(final JMQConnection connection, final JMQDestination destination,
            final String selector, final ServerSessionPool ssessionPool, final int maxMsgs)
            throws JMSException {

        this(connection, destination, null, selector, ssessionPool, maxMsgs);
    } // JMQConnectionConsumer()

    /**
     * The loop runs until msgList is empty, so it depends on loadMessages taking messages off the
     * list. For example, 25 messages with _maxMsgs 10 are handed out as 10, 10 and 5, each to a
     * freshly borrowed session. Any failure, including a session from another connection, stops
     * the loop and goes to the connection's exception handler instead of the caller.
     */
    public void receiveMessages(final JMQMessage[] hMsgs) {

        if (hMsgs.length == 0)
            return;

        try {
            JMQMessageList msgList = new JMQMessageList(hMsgs);

            for (int msgs; (msgs = msgList.size()) > 0;) {
                // sessions from the pool must belong to this connection
                ServerSession serverSession = _ssessionPool.getServerSession();
                JMQSession jmqSession = (JMQSession)serverSession.getSession();
                if (jmqSession.getConnection() != _connection)
                    throw new JMQJMSException("session not from the same connection");
                jmqSession.loadMessages(_consumerNum, msgList, Math.min(_maxMsgs, msgs),
                        _ackToServer);
                serverSession.start();
            }
        }
        catch (Throwable t) {
            _connection.onException(t);
        }
    } // receiveMessages()

    /**
     * Gets the server session pool associated with this connection consumer.
     * 
     * @return the server session pool associated with this connection consumer
     */
    public ServerSessionPool getServerSessionPool() throws JMSException {
        // A closed consumer no longer exposes its pool.
        if (_closed)
            throw new javax.jms.IllegalStateException("connection consumer is closed");

        return _ssessionPool;
    } // getServerSessionPool()

    /**
     * Closes the connection consumer.
     */
    public void close() throws JMSException {
        // A second close does nothing.
        if (_closed)
            return;

        try {
            // The remote deregistration runs first. If it throws, _closed stays false and the
            // local registrations remain, so close can be called again.
            _remoteConn.deregisterConsumer(_consumerNum);
        }
        catch (SystemException e) {
            throw JMQRemoteException.mapSystemException(e);
        }
        _connection.getMessageClient().removeConsumer(_consumerNum);
        _connection.removeConnectionConsumer(this);
        _closed = true;
    } // close()

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Novell exteNd Messaging Platform JMS");
        if (_isQueue)
            buf.append(" queue connection consumer");
        else
            if (_subsName != null && _subsName.length() > 0) {
                buf.append(" durable topic connection consumer '");
                buf.append(_subsName);
                buf.append("'");
            }
            else
                buf.append(" topic connection consumer");
        buf.append(" for ");
        buf.append(_destination.getName());
        if (_selector != null && _selector.length() > 0) {
            buf.append(" with selector '");
            buf.append(_selector);
            buf.append("'");
        }
        if (_closed)
            buf.append(" (closed)");
        return buf.toString();
    } // toString()

} // end of class JMQConnectionConsumer
