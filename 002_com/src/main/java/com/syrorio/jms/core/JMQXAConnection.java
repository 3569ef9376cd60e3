package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQConnectionFactory;
import com.syrorio.jms.util.XidImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

/**
 * What the XA queue and topic connections share: the work of each transaction branch done
 * through their sessions, held here until the XA resource prepares, commits or rolls it back.
 * Messages sent in a branch are kept until then; messages received in a branch are acknowledged
 * to the broker only then.
 */
abstract class JMQXAConnection extends JMQConnection
{
    // messages sent in each branch, by XidImpl
    private final Map _txMsgs = new HashMap();

    // messages received in each branch, by XidImpl
    private final Map _txAcks = new HashMap();

    // branches associated with a session of this connection at the moment
    private int _txActive;

    JMQXAConnection(JMQConnectionFactory cf, String userName, String password)
        throws JMSException
    {
        super(cf, userName, password);
    }

    /**
     * True while a session of this connection works in a global transaction.
     */
    synchronized boolean getTxInProgress()
    {
        return _txActive > 0;
    }

    synchronized void txStarted()
    {
        _txActive++;
    }

    synchronized void txEnded()
    {
        _txActive--;
    }

    synchronized void putTxMsg(XidImpl xid, JMQMessage msg)
    {
        put(_txMsgs, xid, msg);
    }

    synchronized void putTxAck(XidImpl xid, JMQMessage msg)
    {
        put(_txAcks, xid, msg);
    }

    /**
     * The messages sent in the branch, which is forgotten here.
     */
    synchronized JMQMessage[] removeTxMsgs(XidImpl xid)
    {
        return remove(_txMsgs, xid);
    }

    /**
     * The messages received in the branch, which is forgotten here.
     */
    synchronized JMQMessage[] removeTxAcks(XidImpl xid)
    {
        return remove(_txAcks, xid);
    }

    /**
     * The branch is committed: the consumers of every session let go of the messages they
     * received in it.
     */
    void txCommitted(XidImpl xid)
        throws JMSException
    {
        JMQSession[] sessions = getSessions();
        for (int i = 0; i < sessions.length; i++)
        {
            sessions[i].commit(xid);
        }
    }

    /**
     * The branch is rolled back: the consumers of every session drop the messages they received
     * in it, which the broker delivers again.
     */
    void txRolledBack(XidImpl xid)
        throws JMSException
    {
        JMQSession[] sessions = getSessions();
        for (int i = 0; i < sessions.length; i++)
        {
            sessions[i].recover(xid);
        }
    }

    private synchronized JMQSession[] getSessions()
    {
        return (JMQSession[])_sessions.toArray(new JMQSession[_sessions.size()]);
    }

    private static void put(Map map, XidImpl xid, JMQMessage msg)
    {
        List l = (List)map.get(xid);
        if (l == null)
        {
            l = new ArrayList();
            map.put(xid, l);
        }
        l.add(msg);
    }

    private static JMQMessage[] remove(Map map, XidImpl xid)
    {
        List l = (List)map.remove(xid);
        return l == null ? new JMQMessage[0] : (JMQMessage[])l.toArray(new JMQMessage[l.size()]);
    }
}
