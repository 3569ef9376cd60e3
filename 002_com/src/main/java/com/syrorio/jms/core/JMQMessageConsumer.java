/*
 * Implements a JMS message consumer whose server side is reached through CORBA calls on a server
 * session and a receive box. Messages arrive into the inner MessageQueue's received list in one of
 * three ways: pushed through receiveMessages, pulled in batches by poll, or put back by recover.
 * Synchronous receive takes them under the queue's monitor and waits up to a timeout; when a
 * listener is set, run() drains the list and calls onMessage. Every message taken passes through
 * MessageQueue.acknowledge, whose handling depends on the session's internal ack mode. The
 * consumer number used in every server call is set by registerConsumer or, for special consumers,
 * by receiveMessages(long, ...).
 */
package com.syrorio.jms.core;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jms.api.JMQDestination;
import com.syrorio.jms.api.JMQMessageNotDeliveredException;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.util.ThreadPool;
import com.syrorio.jms.util.WorkerThread;
import com.syrorio.jms.util.XidImpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.SystemException;

/**
 * Implements WorkerThread.Work so that recover can hand run() to a pooled worker thread to
 * redeliver messages to a listener.
 */
public class JMQMessageConsumer implements JMQConsumer, MessageConsumer, WorkerThread.Work {

    /**
     * Never null: a missing selector is stored as the empty string, and whitespace is trimmed.
     */
    final protected String _selector;
    protected JMQSession _session;
    protected JMQDestination _destination;
    protected JMQConnection _conn;
    protected RemoteConnection _remoteConn;
    protected ServerReceiveBox _receiveBox;
    protected ServerSession _ssession;
    final protected int _ackMode;
    final protected boolean _transacted;
    final protected boolean _noLocal;
    /**
     * Its monitor guards both message lists and is also held by close, sessionClose and the
     * listener delivery loop.
     */
    protected final MessageQueue _messageQ;
    protected final String _consumerName;
    protected boolean _ackToServer;
    /**
     * Set only for transacted sessions or ack mode 3; otherwise it stays null and no per-consumer
     * ack record is created.
     */
    protected JMQSessionAcks _sessionAcks;
    protected JMQSessionAcks.ConsumerAcks _consumerAcks;
    /**
     * Zero until registerConsumer or receiveMessages(long, ...) assigns it; it is passed with
     * every acknowledge, receive and deregister call to the server.
     */
    protected long _consumerNum;
    protected ThreadPool _threadPool;
    /**
     * Starts from the connection's setting; while true, a receive that finds the local list empty
     * first polls the server.
     */
    protected boolean _isPull;
    /**
     * Written under the _messageQ monitor in close, but read without it by most methods.
     */
    protected boolean _closed;
    final protected boolean _specialConsumer;
    protected MessageListener _msgListener;
    /**
     * The message currently being handed to the listener in run(); null between deliveries.
     * recover and setCurrentXid use it to tell whether a delivery is in progress.
     */
    protected JMQMessage _currentMessage;

    private static final boolean _debug = false;

    /**
     * A negative timeout makes receiveMessage return at once when nothing is queued.
     */
    final static private long NO_WAIT = -1;
    /**
     * Zero matches Object.wait(0), which waits with no time limit.
     */
    final static private long WAIT_FOREVER = 0;

    JMQMessageConsumer(JMQSession session, JMQDestination dest,
            String selector, boolean noLocal, boolean ackToServer,
            boolean specialConsumer)
        throws JMSException {
        // Delegates with an empty consumer name.
        this(session, dest, selector, noLocal, ackToServer, "",
             specialConsumer);
    }

    /**
     * Only validates and wires up references; nothing is registered with the server here.
     */
    JMQMessageConsumer(JMQSession session, JMQDestination dest,
            String selector, boolean noLocal, boolean ackToServer,
            String consumerName, boolean specialConsumer) throws JMSException {

        // only special consumers may be created without a destination
        if (!specialConsumer && dest == null) {
            throw new InvalidDestinationException(
                "can't create consumer for null destination");
        }

        // The selector is normalised before anything else, so the server always receives a
        // non-null string.
        _selector = selector == null? "": selector.trim();
        _session = session;
        _transacted = session.getTransacted();
        _ackMode = session.getInternalAckMode();
        _ackToServer = ackToServer;
        _destination = dest;
        _noLocal = noLocal;
        _ssession = session.getServerSession();
        _conn = _session.getConnection();
        _remoteConn = _conn.getRemoteConnection();
        _receiveBox = _conn.getServerReceiveBox();
        _messageQ = new MessageQueue(this);
        _consumerName = consumerName;
        _specialConsumer = specialConsumer;
        _isPull = _conn.isPull();

        // temporary destinations can only be consumed on their own connection
        if (_destination instanceof JMQTemporaryTopic) {
            if (((JMQTemporaryTopic)_destination).getConnection() != _conn) {
                throw new JMSException(
                    "can't listen on temporary topic on this connection");
            }
        } else if (_destination instanceof JMQTemporaryQueue) {
            if (((JMQTemporaryQueue)_destination).getConnection() != _conn) {
                throw new JMSException(
                    "can't listen on temporary queue on this connection");
            }
        }
    }

    /**
     * Builds a special consumer with no destination and with acks sent to the server. It joins the
     * session at once but is never registered with the server, so its consumer number stays zero
     * until receiveMessages(long, ...) sets it.
     */
    JMQMessageConsumer(JMQSession session) throws JMSException {
        this(session, null, null, false, true, true);
        _session.addConsumer(this);
        if (_transacted || _ackMode == 3) {
            _sessionAcks = _session.getSessionsAcks();
        }
    }

    /**
     * Makes a remote liveness call; any value it returns is not used here.
     */
    public void ping() throws JMSException {
        _conn.getRemoteConnection().isAlive();
    }

    /**
     * Registers with the server to obtain the consumer number. It then joins the session, creates
     * the ack record when one applies, and starts delivery if the connection is in state 1. CORBA
     * system exceptions are converted to JMSException.
     */
    protected void registerConsumer() throws JMSException {
        try {
            String name = _destination.getName();
            // For a type-0 destination with a broker name, the registered name gets that name
            // appended; for example, queue "orders" with broker "b1" registers as "orders@b1".
            if (_destination.getType() == 0) {
                // queues on a remote broker are addressed as name@broker
                JMQQueue queue = (JMQQueue)_destination;
                if (queue.getBrokerName() != null) {
                    name = name + "@" + queue.getBrokerName();
                }
            }

            _consumerNum = _ssession.registerConsumer(name, _consumerName, _selector, _noLocal, _transacted);
            _session.addConsumer(this);

            if (_transacted || _ackMode == 3) {
                _sessionAcks = _session.getSessionsAcks();
            }
            // The ack record exists only when session acks exist and acks go to the server, so
            // code in modes 3 and 99 adds acks only when _ackToServer is set.
            _consumerAcks = (_sessionAcks == null || !_ackToServer)?
                null: _sessionAcks.newAcknowledge(_consumerNum);

            // In any other connection state the consumer is left unstarted here.
            if (_conn.getState() == 1) {
                _ssession.startConsumer(_consumerNum);
            }
        }
        catch (org.omg.CORBA.SystemException cex) {
            throw JMQRemoteException.mapSystemException(cex);
        }
    }

    public long getNumber() {
        return _consumerNum;
    }

    /**
     * The flag is set before the remote call, so if the call fails _isPull is still true.
     */
    void setClientPull() throws JMSException {
        _isPull = true;
        try {
			_ssession.setConsumerMode(_consumerNum, Mode.CLIENT_PULL);
		} catch (SystemException e) {
            throw JMQRemoteException.mapSystemException(e);
			}
    }

    boolean isClientPull() {
        return _isPull;
    }

    /**
     * Picks the delivery path in receiveMessages and whether recover starts a worker thread.
     */
    boolean isAsync() {
        return _msgListener != null;
    }

    public JMQConnection getConnection() {
        return _conn;
    }

    //
    // JMS interface methods
    //

    public String getMessageSelector() throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException("consumer is closed");
        }
        return _selector;
    }

    public MessageListener getMessageListener() throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException("consumer is closed");
        }
        return _msgListener;
    }

    /**
     * The connection's thread pool is fetched only the first time; setting null later returns the
     * consumer to synchronous mode but keeps the pool reference.
     */
    public void setMessageListener(MessageListener listener)
        throws JMSException {

        if (_closed) {
            throw new javax.jms.IllegalStateException("consumer is closed");
        }
        _msgListener = listener;
        if (_threadPool == null) {
            _threadPool = _conn.getThreadPool();
        }
    }

    public Message receive() throws JMSException {
        return receive(WAIT_FOREVER);
    }

    /**
     * Rejects synchronous receives while a listener is set. Timeout 0 waits forever, -1 does not
     * wait, and a positive value is a wait in milliseconds.
     */
    public Message receive(long timeout) throws JMSException {
        if (_msgListener != null) {
            throw new JMSException(
                "sync receive not allowed when message listener is set");
        }
        return receiveInternal(timeout);
    }

    /**
     * Bypasses the listener check; only the closed check is applied before taking from the queue.
     */
    private Message receiveInternal(long timeout) throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException("consumer is closed");
        }
        return _messageQ.receiveMessage(timeout);
    }

    public Message receiveNoWait() throws JMSException {
        return receive(NO_WAIT);
    }

    boolean isSpecialConsumer() {
        return _specialConsumer;
    }

    /**
     * Does nothing for ordinary consumers. For a special consumer it flushes pending acks (except
     * in mode 1), frees the ack record and leaves the session, but does not set _closed or clear
     * references.
     */
    void sessionClose() throws JMSException {

        if (!_specialConsumer) {
            return;
        }

        synchronized(_messageQ) {
            if (_ackMode != 1) {
                _messageQ.doPendingAcks();
            }
            if (_consumerAcks != null) {
                _sessionAcks.freeAcknowledge(_consumerAcks);
            }
            _session.removeConsumer(this);
        }
    }

    /**
     * Repeat calls return at once. Ack flushing, freeing the ack record, leaving the session and
     * setting _closed all happen under the queue monitor, so receiveMessage and the delivery loop
     * see either the open state or the closed state, never a mix.
     */
    public void close() throws JMSException {

        if (_closed) {
            return;
        }
        synchronized(_messageQ) {
            if (_ackMode != 1) {
                _messageQ.doPendingAcks();
            }
            if (_consumerAcks != null) {
                _sessionAcks.freeAcknowledge(_consumerAcks);
            }
            _session.removeConsumer(this);
            _closed = true;

            // Called after _closed is set, so an interrupted synchronous receiver returns null
            // instead of throwing.
            lostSignal();
        }

        // Special consumers were never registered with the server, so there is nothing to
        // deregister.
        if (!_specialConsumer) {
            try {
                _ssession.deregisterConsumer(_consumerNum);
            }
            catch (org.omg.CORBA.SystemException cex) {
                throw JMQRemoteException.mapSystemException(cex);
            }
        }

        // clear references to other objects
        _session = null;
        // Released only after the closed flag is set and the server side has been told.
        _destination = null;
        _conn = null;
        _remoteConn = null;
        _receiveBox = null;
        _ssession = null;
    }

    /**
     * Only a synchronous consumer can have a thread blocked in receiveMessage; with a listener set
     * there is nothing to wake.
     */
    void lostSignal() {
        if (_msgListener == null) {
            _messageQ.interrupt();
        }
    }

    //
    // message queue handling
    //

    void acknowledge(JMQMessage msg) throws JMSException {

        if (_closed) {
            throw new javax.jms.IllegalStateException("consumer is closed");
        }
        if (_ackMode == 2 ||
            _ackMode == 10) {

            _messageQ.acknowledge(msg);
        }
    }


    /**
     * Requeues unacked messages for redelivery; see MessageQueue.recover.
     */
    void recover() throws JMSException {

        if (_closed) {
            throw new javax.jms.IllegalStateException("consumer is closed");
        }
        _messageQ.recover();
    }

    /**
     * Removes, without redelivering, the unacked messages tied to the given transaction branch.
     */
    void recover(XidImpl xid) throws JMSException {

        if (_closed) {
            throw new javax.jms.IllegalStateException("consumer is closed");
        }
        _messageQ.recover(xid);
    }

    /**
     * Forgets every locally held unacked message.
     */
    void commit() throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException("consumer is closed");
        }
        _messageQ.commit();
    }

    void commit(XidImpl xid) throws JMSException {
        if (_closed) {
            throw new javax.jms.IllegalStateException("consumer is closed");
        }
        _messageQ.commit(xid);
    }

    /**
     * Holds the undelivered messages and the delivered but unacknowledged ones. Its own monitor is
     * the wait/notify point for synchronous receivers.
     */
    protected final class MessageQueue {

        /**
         * Upper bound on the messages requested from the server in one poll.
         */
        private static final int MAXIMUM_FETCH = 20;

        private final JMQMessageConsumer _consumer;
        /**
         * Messages already delivered but still open to rollback or client ack, in modes 2, 10 and
         * 99; _receivedMessages below holds messages not yet delivered, taken from index 0.
         */
        private JMQMessageList _unAckedMessages = new JMQMessageList(10);
        private JMQMessageList _receivedMessages = new JMQMessageList(10);
        /**
         * The thread currently blocked in receiveMessage, kept so interrupt() can wake it on
         * close.
         */
        private Thread _thread;
        /**
         * Cleared before each onMessage call and read after it, to detect whether the listener
         * called recover.
         */
        private boolean _recovered;

        MessageQueue(JMQMessageConsumer consumer) {
            _consumer = consumer;
        }

        //
        // Used to determine if message is recovered or not to be used to
        // ensure we only do an ack when needed
        //
        void setRecovered(boolean recover) {
        	_recovered = recover;
        }

        boolean isRecovered() {
        	return _recovered;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(" (");
            sb.append(_receivedMessages.size());
            sb.append(" msgs; ");
            sb.append(_unAckedMessages.size());
            sb.append(" pending acks)");
        	return sb.toString();
        }

        /**
         * Obtains a worker only when a listener is set and no delivery is in progress; a recover
         * from inside onMessage leaves redelivery to the run() loop already running. Unacked
         * messages go first, then undelivered ones: with unacked [A,B] and received [C], received
         * becomes [A,B,C] with A and B marked redelivered, and unacked becomes empty.
         */
        void recover() {

        	WorkerThread worker = isAsync() && _currentMessage == null?
                _threadPool.getThread(true): null;
            synchronized(this) {

            	setRecovered(true);

                int num = _receivedMessages.size();
                int num2 = _unAckedMessages.size();

                // add unacked messages back to receivedMessages
                JMQMessageList list = new JMQMessageList(num + num2);

                for (int i = 0; i < num2; ++i) {
                    JMQMessage msg = _unAckedMessages.removeElementAt(0);

                    try {
                        msg.setJMSRedelivered(true);
                        msg.incrementDeliveryCount();
                    }
                    catch (JMSException ignore) {
                    }

                    list.addElement(msg);
                }

                for (int i = 0; i < num; ++i) {
                    JMQMessage msg = _receivedMessages.removeElementAt(0);
                    list.addElement(msg);
                }
                _receivedMessages = list;
                if (worker != null) {
                    // Assigned while holding the monitor, so the worker's run() cannot take
                    // messages until the rebuilt list is in place.
                    worker.assignWork(JMQMessageConsumer.this);
                }
            }
        }

        /**
         * Keeps only messages whose consumer xid differs from the given one; for example, unacked
         * [A(x), B(y)] recovered for x leaves [B]. Removed messages are not put back for delivery.
         */
        synchronized void recover(XidImpl xid) throws JMSException {
            int num = _unAckedMessages.size();

            JMQMessageList list = new JMQMessageList(num);

            for (int i = 0; i < num; ++i) {
                JMQMessage msg = _unAckedMessages.removeElementAt(0);

                if (!xid.equals(msg.getConsumerXid())) {
                    list.addElement(msg);
                }
            }
            _unAckedMessages = list;
        }

        /**
         * Only clears the local list; no acknowledgement is sent to the server here.
         */
        synchronized void commit() {
            _unAckedMessages.reset();
        }

        /**
         * Removes matching messages in place, stepping the index back after each removal; for
         * example, [A(x), B(y), C(x)] committed for x removes A, re-checks index 0 (now B), then
         * removes C, leaving [B].
         */
        synchronized void commit(XidImpl xid) throws JMSException {
            int num = _unAckedMessages.size();

            for (int i = 0; i < num; ++i) {
                JMQMessage msg = _unAckedMessages.elementAt(i);

                if (xid.equals(msg.getConsumerXid())) {
                    // found a message to commit
                    _unAckedMessages.removeElementAt(i);
                    --num;
                    --i; // adjust index
                }
            }
        }

        /**
         * Flushes the acks batched in the consumer's ack record; does nothing when there is no
         * record.
         */
        synchronized void doPendingAcks() throws JMSException {
            if (_consumerAcks != null) {
                _consumerAcks.doPendingAcks();
            }
        }

        /**
         * The method itself is not synchronized. Modes 2 and 10 lock only around list changes and
         * make the remote call outside the monitor, although the monitor is already held when
         * receiveMessage is the caller.
         */
        void acknowledge(JMQMessage msg) throws JMSException {

            if (_closed) {
                // silently ignore ack's on closed connections
                return;
            }

            long msgno = msg.getMessageNumber();
            switch(_ackMode) {
            // Mode 1 sends one ack per message, and only when acks go to the server.
            case 1:
                if (_ackToServer) {
                	try {
                        _receiveBox.acknowledge(_consumerNum, msgno);
                    }
                    catch (org.omg.CORBA.SystemException cex) {
                        throw JMQRemoteException.mapSystemException(cex);
                    }
                }
                break;

            case 2:
            {
                // Acknowledging any message acknowledges all delivered ones: with unacked [A,B,C],
                // acknowledging B sends all three numbers in one bulk call. The list is emptied
                // even when acks do not go to the server.
                long[] msgnos = null;
                synchronized(this) {
                    int num = _unAckedMessages.size();

                	if (_ackToServer) {
                        msgnos = new long[num];
                    }

                    for (int i = 0; i < num; ++i) {
                        JMQMessage message = _unAckedMessages.removeElementAt(0);

                        if (_ackToServer) {
                            msgnos[i] = message.getMessageNumber();
                        }
                    }
                }
                if (msgnos != null) {
                	try {
                        _receiveBox.bulkAcknowledge(_consumerNum, msgnos);
                    }
                    catch (org.omg.CORBA.SystemException cex) {
                        throw JMQRemoteException.mapSystemException(cex);
                    }
                }
                break;
            }
            // Mode 3 only records the number; doPendingAcks later sends the batch.
            case 3:
                // add ack to vector that will be flushed later
                if (_ackToServer) {
                    synchronized(this) {
                    	_consumerAcks.addAck(msgno);
                    }
                }
                break;

            // Mode 10 removes and acknowledges just the given message, found by its message
            // number.
            case 10:
            {
                synchronized(this) {
                    // remove message from unacked vector
                    int index = _unAckedMessages.getIndex(msgno);
                    _unAckedMessages.removeElementAt(index);
                }
                if (_ackToServer) {
                    try {
                        _receiveBox.acknowledge(_consumerNum, msgno);
                    }
                    catch (org.omg.CORBA.SystemException cex) {
                        throw JMQRemoteException.mapSystemException(cex);
                    }
                }
                break;
            }

            // Mode 99 keeps the message for rollback and routes the ack to the XA connection for
            // the current xid, or to the local batch that is sent on commit.
            case 99:
                // for transacted sessions add the message to the session's
                // unacked message list.  This allows rollbacks.
                synchronized(this) {
                    // add message to session unacked messages
                    _unAckedMessages.addElement(msg);

                    XidImpl xid = null;
                    if (msg.getConsumerXid() != null) {
                        // message is in distributed transaction.
                        // hang on to the ack until commit time
                        JMQXAResource xaResource =
                            (JMQXAResource)
                            ((JMQXASession)_session).getXAResource();
                        xid = xaResource.getCurrentXid();
                        xaResource.getConnection().putTxAck(xid, msg);
                    }
                    else if (_ackToServer) {
                        // message is in local transaction.
                        // tell the server it's gone at commit time
                        _consumerAcks.addAck(msgno);
                    }
                }
                break;
            }
        }

        /**
         * Returns null when the consumer is closed, when the connection is in state 2 or 3, when a
         * no-wait call finds nothing, or when the deadline passes. Otherwise it takes the head
         * message and applies the ack rule for the mode. The consumer-level temporary-destination
         * check is repeated here because each receive checks again.
         */
        synchronized JMQMessage receiveMessage(long timeout)
            throws JMSException {

            if (_closed) {
                return null;
            }

            if (_destination instanceof JMQTemporaryTopic) {
                if (((JMQTemporaryTopic)_destination).getConnection()
                    != _conn) {
                    throw new JMSException(
                        "can't receive from temporary topic "+
                        "on this connection");
                }
            }
            else if (_destination instanceof JMQTemporaryQueue) {
                if (((JMQTemporaryQueue)_destination).getConnection()
                    != _conn) {
                    throw new JMSException(
                        "can't receive from temporary queue "+
                        "on this connection");
                }
            }

            if (_conn.getState() == 2 ||
                _conn.getState() == 3) {
                // don't return anything once the connection has died
                return null;
            }

            if (_receivedMessages.isEmpty() ||
                _conn.getState() == 0) {
                // nothing waiting in the local queue, or the connection is stopped
                if (_isPull && _conn.getState() == 1) {
                    poll(timeout);
                }

                if (timeout == NO_WAIT &&
                    (_receivedMessages.isEmpty() || _conn.getState() == 0)) {
                    // non-blocking fetch; don't bother waiting
                    return null;
                }

                // Absolute deadline; for example, a timeout of Long.MAX_VALUE wraps to a negative
                // number and is clamped to Long.MAX_VALUE.
                long timeout_time = System.currentTimeMillis() + timeout;
                if (timeout_time < 0) {  // overflow condition?
                    timeout_time = Long.MAX_VALUE;
                }

                // Both conditions are checked again after every wake, because a notify or a
                // spurious wakeup need not leave a message ready. Each wait lasts up to the full
                // timeout; the deadline check below ends the loop once the original deadline has
                // passed.
                while (_receivedMessages.size() == 0 ||
                       _conn.getState() == 0) {
                    try {
                        // Recorded so that close can interrupt this wait through interrupt().
                        _thread = Thread.currentThread();
                        if (timeout == 0) {
                            this.wait();
                        }
                        else {
                            this.wait(timeout);
                        }
                    }
                    catch (InterruptedException ex) {
                        // An interrupt caused by close returns null; any other interrupt rethrows
                        // the shared exception from JMQSocketFactory.
                        if (_closed) {
                            return null;
                        }
                        else {
                            throw JMQSocketFactory._sockClose;
                        }
                    }
                    finally {
                        _thread = null;
                    }

                    if ((_receivedMessages.size() == 0 || _conn.getState() == 0) &&
                        timeout != 0 &&
                        System.currentTimeMillis() >= timeout_time) {
                        return null;
                    }
                }
            }

            JMQMessage msg = _receivedMessages.removeElementAt(0);
            // Links the message to this consumer before it is handed out.
            msg.setConsumer(_consumer);

            // Within an XA session, tags the message with the current xid bytes so that
            // commit(xid) and recover(xid) can match it later.
            if (_session instanceof JMQXASession) {
                // set current XID on message
                JMQXAResource xaResource =
                    (JMQXAResource)
                    ((JMQXASession)_session).getXAResource();
                if (xaResource.getCurrentXid() != null) {
                    msg.setConsumerXid(xaResource.getCurrentXid().toByteArray());
                }
            }

            // Modes 10 and 2 hold the message until the client acknowledges it. Mode 99 records it
            // at once for rollback. In other modes a synchronous receive is acknowledged now under
            // the session lock, while a listener delivery is acknowledged by run() after
            // onMessage.
            if (_ackMode == 10 || _ackMode == 2) {
                _unAckedMessages.addElement(msg);
            }
            else if (_ackMode == 99) {
                acknowledge(msg);
            }
            else if (_msgListener == null) {
                // acknowledge sync receives right away; async deliveries
                // are acknowledged after onMessage
                synchronized(_session) {
                    acknowledge(msg);
                }
            }

            return msg;
        }

        //
        // fetching messages from server
        //

        private void poll(long timeout) throws JMSException {
            try {
                IntHolder status = new IntHolder();
                JMQMessage[] msgs = _receiveBox.bulkReceive(_consumerNum,
                    MAXIMUM_FETCH, 0x1f00, timeout, status);

                ORB orb = _conn.getORB();
                for (int i = 0; i < msgs.length; ++i) {
                    msgs[i].readProperties(orb);
                    msgs[i].readBody(orb);
                }
                addMessages(msgs);
            }
            catch (SystemException ex) {
                throw JMQRemoteException.mapSystemException(ex);
            }
        }

        void interrupt() {
            if (_thread != null) {
                _thread.interrupt();
            }
        }

        /**
         * Does no locking of its own.
         */
        void addMessage(JMQMessage msg) {
            _receivedMessages.addElement(msg);
        }

        /**
         * Skips a message whose number is already queued. In mode 2 a message recovered from
         * inside onMessage is already back in the received list through the unacked list, so this
         * prevents a duplicate entry.
         */
        void addMessageCheck(JMQMessage msg) {
            if (_receivedMessages.getIndex(msg.getMessageNumber()) == -1) {
                addMessage(msg);
            }
        }

        /**
         * Appends in array order; the caller must hold the monitor when other threads may touch
         * the list.
         */
        void addMessages(JMQMessage[] msgs) {
            for (int i = 0; i < msgs.length; ++i) {
                _receivedMessages.addElement(msgs[i]);
            }
        }

        /**
         * Wakes one thread waiting in receiveMessage.
         */
        synchronized void addMessagesAndNotify(JMQMessage[] msgs) {
            addMessages(msgs);
            this.notify();
        }
    }

    /**
     * Takes the consumer number and ack routing from the caller, and finds or creates the matching
     * ack record. It then moves the first num messages out of the given list into the queue,
     * without notifying any waiter or starting delivery.
     */
    public void receiveMessages(long consumerNum, JMQMessageList msgs,
            int num, boolean ackToServer) {

    	_ackToServer = ackToServer;
    	_consumerNum = consumerNum;

	    if (_ackToServer && _sessionAcks != null) {
	        _consumerAcks = _sessionAcks.addFindAcknowledge(consumerNum);
	    }

        while (num-- > 0) {
            _messageQ.addMessage(msgs.removeElementAt(0));
        }
    }

    /**
     * With a listener set, messages are appended under the queue lock and then delivered on the
     * calling thread by run(); otherwise they are appended and a blocked receive is woken.
     */
    public void receiveMessages(JMQMessage[] msgs) {

        if (isAsync()) {
            synchronized (_messageQ) {
                _messageQ.addMessages(msgs);
            }
            run();
        }
        else {
            // notify application thread that new message has arrived
            _messageQ.addMessagesAndNotify(msgs);
        }
    }

    /**
     * Only acts while a listener delivery is in progress: it tags the current message with the xid
     * and passes it through the mode-dependent acknowledge, which in mode 99 hands it to the XA
     * connection.
     */
    void setCurrentXid(byte[] xid) throws JMSException {
        if (_currentMessage != null) {
            _currentMessage.setConsumerXid(xid);
            _messageQ.acknowledge(_currentMessage);
        }
    }

    /**
     * Synchronized on the consumer, so the push path and a recover worker never deliver at the
     * same time. It loops until a no-wait take finds the list empty.
     */
    public synchronized void run() {

        final int ASYNC_ATTEMPTS = 5;

        // handle async notification on worker thread
        while (true) {
            try {
                // A failed take is reported, and _currentMessage stays null, so the loop then
                // returns.
                _currentMessage = _messageQ.receiveMessage(NO_WAIT);
            }
            catch (JMSException ex) {
                // async exception
                _conn.onException(ex);
            }

            if (_currentMessage == null) {
                // no more messages
                return;
            }

            // The message is offered up to ASYNC_ATTEMPTS times. A normal return breaks out at
            // once; in that case any mode 1 or mode 3 ack was already made inside the lock.
            int attempts = 0;
            while (attempts < ASYNC_ATTEMPTS) {
                try {
                	// onMessage and its acknowledgement run under the queue lock, so a concurrent
                	// close() waits for both (an ack after close would be dropped and the message
                	// delivered again). A recover() from inside the listener re-enters the same lock
                	// on the same thread.
                	synchronized(_messageQ) {
                		_messageQ.setRecovered(false);
                		_msgListener.onMessage(_currentMessage);
                    // A message recovered by the listener is marked redelivered and queued again
                    // rather than acknowledged.
                    if (_messageQ.isRecovered()) {
                        _currentMessage.setJMSRedelivered(true);
                        _messageQ.addMessageCheck(_currentMessage);
                    }
                    else if (_ackMode == 1 || _ackMode == 3)
                    //in case of sync receive consumer ack is acked by receive
                    //in case of async we must confirm that onMessage was successfull
                    {
                    	try {
							_messageQ.acknowledge(_currentMessage);
						} catch (JMSException ex) {
							_conn.onException(ex);
						}
                    }
                    }
                    break; // from attempt loop
                }
                catch (RuntimeException ex) {
                    // RuntimeExceptions from onMessage are delivery errors
                    if (_ackMode == 1) {
                        // try to re-deliver the message
                        attempts++;
                        // In mode 1 a RuntimeException is retried. If onMessage fails five times,
                        // the delivery count has risen five times, the failure is reported, and
                        // the message is acknowledged below so it is not delivered again.
                        _currentMessage.incrementDeliveryCount();
                        if (attempts == ASYNC_ATTEMPTS) {
                            JMQMessageNotDeliveredException notdel =
                                new JMQMessageNotDeliveredException(
                                    "onMessage failed "+attempts+" times",
                                    _currentMessage);
                            notdel.setLinkedException(ex);
                            _conn.onException(notdel);
                        }
                    }
                    else {
                        // Message will not be delivered
                        JMQMessageNotDeliveredException notdel =
                            new JMQMessageNotDeliveredException(
                                "onMessage failed", _currentMessage);
                        // In other modes the failure is reported once with no retry, and the
                        // message is not acknowledged.
                        notdel.setLinkedException(ex);
                        _conn.onException(notdel);
                        break;
                    }
                }
                catch (Throwable ex) {
                    // Message will not be delivered.
                    // This is an unexpected exception; it is
                    // reported through onException().
                    JMQMessageNotDeliveredException notdel =
                        new JMQMessageNotDeliveredException(
                            "onMessage raised unexpected exception",
                            _currentMessage);
                    // Other throwables are not retried. In mode 1, attempts is forced to the limit
                    // so the message is acknowledged below; in other modes it is left
                    // unacknowledged.
                    if (ex instanceof Exception) {
                        notdel.setLinkedException((Exception)ex);
                    }
                    _conn.onException(notdel);
                    if (_ackMode == 1) {
                        // acknowledge the failed message below
                        attempts = ASYNC_ATTEMPTS;
                    }
                    break;
                }
            }
            // Reached with attempts at the limit only after a failed delivery in mode 1;
            // successful deliveries were acknowledged inside the loop.
            if (attempts == ASYNC_ATTEMPTS) {
                try {
                    _messageQ.acknowledge(_currentMessage);
                }
                catch (Throwable ex) {
                    // async exception
                    _conn.onException(ex);
                }
            }
            // Cleared so that recover and setCurrentXid see that no delivery is in progress.
            _currentMessage = null;
        }
    }

    /**
     * Forwards asynchronous errors to the connection's exception handling.
     */
    public void onException(Throwable ex) {
        _conn.onException(ex);
    }
}
