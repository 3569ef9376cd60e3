package com.syrorio.jms.server;

import com.syrorio.jms.core.EnvelopMember;
import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core.MessageClient;
import com.syrorio.jms.core.RemoteConnection;
import com.syrorio.jms.core._MessageClientImplBase;

import javax.jms.JMSException;

/**
 * Receiver for a local consumer of a queue that lives on another broker of the cluster
 * (QUEUE@BROKER). The other broker sees this object as the message client of a connection made
 * for that one consumer; whatever it pushes is handed on to the local client under the number
 * the local consumer knows.
 */
public final class ProxyReceiver extends _MessageClientImplBase
{
    // the local connection that owns the consumer
    private final RemoteConnectionImpl _conn;

    // consumer number on this broker, taken from the broker's counter so that it can't clash
    // with the numbers of local consumers
    private final long _number;

    // consumer number on the other broker
    private long _remoteNumber;

    // connection to the other broker
    private RemoteConnection _remoteConn;

    ProxyReceiver(RemoteConnectionImpl conn)
        throws JMSException
    {
        _conn = conn;
        _number = conn.getConsumerNumber();

        // the other broker calls back on this object
        conn._broker.getORB().connect(this);
    }

    long getNumber()
    {
        return _number;
    }

    long getRemoteNumber()
    {
        return _remoteNumber;
    }

    void setRemoteNumber(long number)
    {
        _remoteNumber = number;
    }

    RemoteConnection getRemoteConnection()
    {
        return _remoteConn;
    }

    void setRemoteConnection(RemoteConnection conn)
    {
        _remoteConn = conn;
    }

    /**
     * The other broker's heartbeat; it fails when the local client has gone.
     */
    public boolean isAlive()
    {
        return _conn.isAlive();
    }

    public String getClientId()
        throws JMSException
    {
        return _conn.getClientId();
    }

    public void onException(JMSException exception)
    {
        MessageClient client = _conn.getMessageClient();
        if (client != null)
        {
            client.onException(exception);
        }
    }

    /**
     * Hands the messages on to the local client, renumbered for the local consumer. A client in
     * pull mode has no callback: it fetches through receive/bulkReceive, which the local
     * connection passes to the other broker, so nothing is pushed for it here.
     */
    public void receiveEnvelope(EnvelopMember[] envelope)
        throws JMSException
    {
        MessageClient client = _conn.getMessageClient();
        if (client == null)
        {
            return;
        }
        for (int i = 0; i < envelope.length; i++)
        {
            envelope[i].consumerNum = _number;
        }
        client.receiveEnvelope(envelope);
    }

    public void receiveMessage(JMQMessage message, long consumerNum)
        throws JMSException
    {
        MessageClient client = _conn.getMessageClient();
        if (client == null)
        {
            return;
        }
        client.receiveMessage(message, _number);
    }
}
