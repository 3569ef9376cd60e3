package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQXAException;
import com.syrorio.jms.util.XidImpl;

import javax.jms.JMSException;
import javax.jms.TransactionRolledBackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.SystemException;

/**
 * The XA resource of an XA session. Between start and end the session works in the
 * transaction branch: what its producers send and what its consumers receive is held by the
 * connection under the branch's xid. The broker is told at prepare (xa_end with what was
 * received, xa_prepare with what was sent, then xa_commit), at a one-phase commit (one_phase
 * with both) or at rollback (xa_end with what was received, so that the broker delivers it
 * again, then xa_rollback).
 */
public class JMQXAResource implements XAResource {

    // the broker's transaction timeout unless set otherwise
    private static final int DEFAULT_TIMEOUT = 60;

    private final JMQSession _session;
    private final JMQXAConnection _connection;

    // the branch the session works in; null outside start/end
    private XidImpl _currentXid;

    /**
     * constructor
     */
    JMQXAResource(JMQSession session) {

        _session = session;
        _connection = (JMQXAConnection)session.getConnection();
    }


    XidImpl getCurrentXid() {

        return _currentXid;
    }


    JMQXAConnection getConnection() {

        return _connection;
    }


    public synchronized void start(Xid xid, int flags)
        throws XAException {

        if (flags != TMNOFLAGS && flags != TMJOIN && flags != TMRESUME)
            throw new JMQXAException(XAException.XAER_INVAL);

        if (_currentXid != null)
            throw new JMQXAException(XAException.XAER_PROTO);

        _currentXid = new XidImpl(xid);
        _connection.txStarted();

        try {
            // a message being handed to a listener right now belongs to the branch
            _session.setCurrentXid(_currentXid.toByteArray());
        } catch (JMSException e) {
            _currentXid = null;
            _connection.txEnded();
            throw xaException(XAException.XAER_RMERR, e);
        }
    }


    public synchronized void end(Xid xid, int flags)
        throws XAException {

        if (flags != TMSUCCESS && flags != TMFAIL && flags != TMSUSPEND)
            throw new JMQXAException(XAException.XAER_INVAL);

        if (_currentXid == null || !_currentXid.equals(xid))
            throw new JMQXAException(XAException.XAER_PROTO);

        _currentXid = null;
        _connection.txEnded();
    }


    public int prepare(Xid xid)
        throws XAException {

        XidImpl x = new XidImpl(xid);
        JMQMessage[] msgs = _connection.removeTxMsgs(x);
        JMQMessage[] received = _connection.removeTxAcks(x);

        RemoteConnection rc = null;
        try {
            rc = _connection.getRemoteConnection();

            // the acknowledgements go first, and the broker then expects them to be part of
            // the branch
            boolean end = received.length > 0;
            if (end)
                rc.xa_end(x.toJTS(), getAcks(received));

            rc.xa_prepare(x.toJTS(), msgs, end);
        } catch (TransactionRolledBackException e) {
            // the broker still holds what was received in the branch; it delivers it again
            try {
                rc.xa_rollback(x.toJTS());
            } catch (Throwable t) {
                _connection.onException(t);
            }
            rolledBack(x);
            throw xaException(XAException.XA_RBROLLBACK, e);
        } catch (JMSException e) {
            throw xaException(XAException.XAER_RMERR, e);
        } catch (SystemException e) {
            throw xaException(XAException.XAER_RMFAIL, e);
        }

        return XA_OK;
    }


    public void commit(Xid xid, boolean onePhase)
        throws XAException {

        XidImpl x = new XidImpl(xid);

        try {
            RemoteConnection rc = _connection.getRemoteConnection();

            if (onePhase) {
                JMQMessage[] msgs = _connection.removeTxMsgs(x);
                JMQMessage[] received = _connection.removeTxAcks(x);

                rc.one_phase(x.toJTS(), msgs, getAcks(received));
            } else {
                rc.xa_commit(x.toJTS());
            }

            _connection.txCommitted(x);
        } catch (TransactionRolledBackException e) {
            rolledBack(x);
            throw xaException(XAException.XA_RBROLLBACK, e);
        } catch (JMSException e) {
            throw xaException(XAException.XAER_RMERR, e);
        } catch (SystemException e) {
            throw xaException(XAException.XAER_RMFAIL, e);
        }
    }


    public void rollback(Xid xid)
        throws XAException {

        XidImpl x = new XidImpl(xid);

        // what was sent in the branch never reached the broker unless prepared
        _connection.removeTxMsgs(x);
        JMQMessage[] received = _connection.removeTxAcks(x);

        try {
            RemoteConnection rc = _connection.getRemoteConnection();

            // the broker delivers again what it is told was received in the branch
            if (received.length > 0)
                rc.xa_end(x.toJTS(), getAcks(received));

            rc.xa_rollback(x.toJTS());

            _connection.txRolledBack(x);
        } catch (JMSException e) {
            throw xaException(XAException.XAER_RMERR, e);
        } catch (SystemException e) {
            throw xaException(XAException.XAER_RMFAIL, e);
        }
    }


    /**
     * The broker's prepared branches, all at the start of a scan.
     */
    public Xid[] recover(int flag)
        throws XAException {

        if ((flag & ~(TMSTARTRSCAN | TMENDRSCAN)) != 0)
            throw new JMQXAException(XAException.XAER_INVAL);

        if ((flag & TMSTARTRSCAN) == 0)
            return new Xid[0];

        try {
            otid_t[] ids = _connection.getRemoteConnection().xa_recover();

            Xid[] xids = new Xid[ids.length];
            for (int i = 0; i < ids.length; i++)
                xids[i] = new XidImpl(ids[i]);

            return xids;
        } catch (JMSException e) {
            throw xaException(XAException.XAER_RMERR, e);
        } catch (SystemException e) {
            throw xaException(XAException.XAER_RMFAIL, e);
        }
    }


    public void forget(Xid xid)
        throws XAException {

        try {
            _connection.getRemoteConnection().xa_forget(new XidImpl(xid).toJTS());
        } catch (JMSException e) {
            throw xaException(XAException.XAER_RMERR, e);
        } catch (SystemException e) {
            throw xaException(XAException.XAER_RMFAIL, e);
        }
    }


    public int getTransactionTimeout()
        throws XAException {

        try {
            return _connection.getRemoteConnection().get_timeout();
        } catch (JMSException e) {
            throw xaException(XAException.XAER_RMERR, e);
        } catch (SystemException e) {
            throw xaException(XAException.XAER_RMFAIL, e);
        }
    }


    /**
     * @param seconds the timeout of the branches, 0 for the broker's default
     */
    public boolean setTransactionTimeout(int seconds)
        throws XAException {

        try {
            return _connection.getRemoteConnection().set_timeout(seconds == 0 ? DEFAULT_TIMEOUT : seconds);
        } catch (JMSException e) {
            throw xaException(XAException.XAER_RMERR, e);
        } catch (SystemException e) {
            throw xaException(XAException.XAER_RMFAIL, e);
        }
    }


    /**
     * The work of a branch is held by the connection, so only the resources of one connection
     * can finish each other's branches.
     */
    public boolean isSameRM(XAResource xares)
        throws XAException {

        return xares instanceof JMQXAResource &&
            ((JMQXAResource)xares)._connection == _connection;
    }


    /**
     * The acknowledgements of the messages received, grouped by consumer.
     */
    private JMQSessionAcks getAcks(JMQMessage[] received)
        throws JMSException {

        JMQSessionAcks acks = new JMQSessionAcks(_connection.getServerReceiveBox(), true);

        for (int i = 0; i < received.length; i++)
            acks.addFindAcknowledge(received[i].getConsumer().getNumber())
                .addAck(received[i].getMessageNumber());

        return acks;
    }


    /**
     * The broker has rolled the branch back; the consumers drop what they received in it.
     */
    private void rolledBack(XidImpl xid) {

        try {
            _connection.txRolledBack(xid);
        } catch (JMSException e) {
            _connection.onException(e);
        }
    }


    private static XAException xaException(int code, Exception e) {

        JMQXAException ex = new JMQXAException(code);
        ex.setLinkedException(e);
        return ex;
    }
}
