/*
 * A queue session that works in XA transaction branches through its own JMQXAResource, which a
 * transaction manager gets from getXAResource and drives with start and end. Local commit and
 * rollback are refused while the connection reports a branch in progress, and otherwise fall
 * through to the plain transacted session.
 */
package com.syrorio.jms.core;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;

/**
 * XA queue session Implementation
 */
public class JMQXAQueueSession extends JMQQueueSession implements XAQueueSession, JMQXASession {

    JMQXAResource _xares;

    /**
     * constructor
     */
    JMQXAQueueSession(JMQXAQueueConnection connection)
        throws JMSException {

        super(connection, true, Session.AUTO_ACKNOWLEDGE);

        // The resource reads and casts this session's connection in its constructor, so it can
        // only be built after super has run.
        _xares = new JMQXAResource(this);
    }


    public Session getSession()
        throws JMSException {

        return getQueueSession();
    }


    public QueueSession getQueueSession()
        throws JMSException {

        if (_closed)
            throw new javax.jms.IllegalStateException("XA session is closed");

        // This object is itself the queue session, so it returns itself while open.
        return this;
    }


    public XAResource getXAResource() {

        return _xares;
    }


    public boolean getTransacted()
        throws JMSException {

        if (_closed)
            throw new javax.jms.IllegalStateException("session is closed");

        return true;
    }


    public synchronized void commit()
        throws JMSException {

        if (_closed)
            throw new javax.jms.IllegalStateException("XA session is closed");

        // The flag is connection-wide: a branch started on another session of the same connection
        // also blocks this commit.
        if (_xares.getConnection().getTxInProgress())
            throw new TransactionInProgressException("commit illegal for XA session");

        super.commit();
    }


    public synchronized void rollback()
        throws JMSException {

        if (_closed)
            throw new javax.jms.IllegalStateException("XA session is closed");

        if (_xares.getConnection().getTxInProgress())
            throw new TransactionInProgressException("rollback illegal for XA session");

        super.rollback();
    }

    public void close()
        throws JMSException {

        super.close();
        // From here on getXAResource returns null.
        _xares = null;
    }
}
