/*
 * Gives the administration layer the broker's runtime statistics, and passes the name JMSAdmin to
 * its base class. Every getter reads from the broker at call time, and this class caches nothing.
 * Most values are single broker counters passed straight through. Consumer, durable subscriber and
 * temporary destination counts are instead summed over the broker's connection list while holding
 * that list's monitor.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.admin.ManageableBase;
import com.syrorio.jbroker.orb.ORB;

import java.util.List;

import javax.jms.JMSException;

public final class JMQManageable extends ManageableBase
{
    /**
     * The broker that every statistic is read from.
     */
    private final MessageBrokerImpl _broker;

    JMQManageable(ORB orb, MessageBrokerImpl broker)
    {
        super(orb, "JMSAdmin");
        _broker = broker;
    }

    /**
     * A JMSException from the broker is swallowed and the literal "error" is returned, so callers
     * get a string instead of that exception.
     */
    public String getBrokerName()
    {
        try {
            return _broker.getName();
        } catch (JMSException ex) {}
        return "error";
    }

    //derivative statistics
    public boolean getSecure()
    {
        return _broker.securityEnabled();
    }

    /**
     * Read fresh from the store's message cache on each call, like the limit returned by
     * getMaxMessageMemory.
     */
    public long getMessageMemory()
    {
        return _broker.getMessageStore().getMessageCache().getMemoryUsed();
    }

    /**
     * Limit configured in the same message cache that getMessageMemory reads.
     */
    public long getMaxMessageMemory()
    {
        return _broker.getMessageStore().getMessageCache().getMaxMemory();
    }

    public long getPreparedTransactions()
    {
        // A value computed by countTxWork when called, not a stored counter.
        return _broker.countTxWork();
    }

    public long getCommittedTransactions()
    {
        return _broker.getCommittedTransactions();
    }

    public long getRolledBackTransactions()
    {
        return _broker.getRolledBackTransactions();
    }

    /**
     * Sums getNumConsumers over every connection. The list's monitor is held for the whole loop,
     * so the size read once stays valid while indexing, as long as other code that changes the
     * list also locks it.
     */
    public long getConsumers()
    {
        long r = 0;
        List conns = _broker.getConnections();
        synchronized (conns) {
        for (int i=0, c=conns.size(); i<c; ++i) {
            r += ((RemoteConnectionImpl)conns.get(i)).getNumConsumers();
        }
        }
        return r;
    }

    /**
     * Same summing pattern as getConsumers, using each connection's durable subscriber count.
     */
    public long getDurableSubscribers()
    {
        long r = 0;
        List conns = _broker.getConnections();
        synchronized (conns) {
        for (int i=0, c=conns.size(); i<c; ++i) {
            r += ((RemoteConnectionImpl)conns.get(i)).getNumDurableSubscribers();
        }
        }
        return r;
    }

    /**
     * Size of the broker's destination cache, so only destinations currently held in it are
     * counted.
     */
    public long getLoadedDestinations()
    {
        return _broker.getDestinationCache().size();
    }

    /**
     * Same summing pattern again, using each connection's temporary destination count.
     */
    public long getTemporaryDestinations()
    {
        long r = 0;
        List conns = _broker.getConnections();
        synchronized (conns) {
        for (int i=0, c=conns.size(); i<c; ++i) {
            r += ((RemoteConnectionImpl)conns.get(i)).getNumTempDests();
        }
        }
        return r;
    }

    //less derivative statistics
    public long getConnections()
    {
        // Reads the list size without locking the list, unlike the per-connection sums above.
        return _broker.getConnections().size();
    }

    public long getThreads()
    {
        // Size of the broker's thread pool at the moment of the call.
        return _broker.getThreadPool().size();
    }

    /**
     * From here on, each getter returns one broker counter unchanged; this class keeps no totals
     * of its own.
     */
    public long getMessagesReceived()
    {
        return _broker.get_Rx();
    }

    public long getMessagesSent()
    {
        return _broker.get_Tx();
    }

    public long getBytesReceived()
    {
        return _broker.get_BytesRx();
    }

    public long getBytesSent()
    {
        return _broker.get_BytesTx();
    }

    public long getQueueMessagesReceived()
    {
        return _broker.get_queueRx();
    }

    public long getQueueMessagesSent()
    {
        return _broker.get_queueTx();
    }

    public long getQueueBytesReceived()
    {
        return _broker.get_queueBytesRx();
    }

    public long getQueueBytesSent()
    {
        return _broker.get_queueBytesTx();
    }

    public long getTopicMessagesReceived()
    {
        return _broker.get_topicRx();
    }

    public long getTopicMessagesSent()
    {
        return _broker.get_topicTx();
    }

    public long getTopicBytesReceived()
    {
        return _broker.get_topicBytesRx();
    }

    public long getTopicBytesSent()
    {
        return _broker.get_topicBytesTx();
    }

    public long getPersistentMessagesSent()
    {
        return _broker.get_persistentTx();
    }

    public long getPersistentBytesReceived()
    {
        return _broker.get_persistentBytesRx();
    }

    public long getPersistentBytesSent()
    {
        return _broker.get_persistentBytesTx();
    }

    public long getTransientMessagesReceived()
    {
        return _broker.get_transientRx();
    }

    public long getTransientMessagesSent()
    {
        return _broker.get_transientTx();
    }

    public long getTransientBytesReceived()
    {
        return _broker.get_transientBytesRx();
    }

    public long getTransientBytesSent()
    {
        return _broker.get_transientBytesTx();
    }

    /**
     * These counters are split by both delivery mode and destination type, and they are read the
     * same way as the totals above.
     */
    public long getPersistentTopicMessagesReceived()
    {
        return _broker.get_ptRx();
    }

    public long getPersistentTopicMessagesSent()
    {
        return _broker.get_ptTx();
    }

    public long getPersistentTopicBytesReceived()
    {
        return _broker.get_ptBytesRx();
    }

    public long getPersistentTopicBytesSent()
    {
        return _broker.get_ptBytesTx();
    }

    public long getTransientTopicMessagesReceived()
    {
        return _broker.get_ttRx();
    }

    public long getTransientTopicMessagesSent()
    {
        return _broker.get_ttTx();
    }

    public long getTransientTopicBytesReceived()
    {
        return _broker.get_ttBytesRx();
    }

    public long getTransientTopicBytesSent()
    {
        return _broker.get_ttBytesTx();
    }

    public long getPersistentQueueMessagesReceived()
    {
        return _broker.get_pqRx();
    }

    public long getPersistentQueueMessagesSent()
    {
        return _broker.get_pqTx();
    }

    public long getPersistentQueueBytesReceived()
    {
        return _broker.get_pqBytesRx();
    }

    public long getPersistentQueueBytesSent()
    {
        return _broker.get_pqBytesTx();
    }

    public long getTransientQueueMessagesReceived()
    {
        return _broker.get_tqRx();
    }

    public long getTransientQueueMessagesSent()
    {
        return _broker.get_tqTx();
    }

    public long getTransientQueueBytesReceived()
    {
        return _broker.get_tqBytesRx();
    }

    public long getTransientQueueBytesSent()
    {
        return _broker.get_tqBytesTx();
    }

}
