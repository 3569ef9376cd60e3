package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQJMSException;
import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core.RemoteConnection;
import com.syrorio.jms.selector.SelectorParser;
import com.syrorio.jms.selector.ast.ASTNode;
import com.syrorio.jms.selector.ast.SelectorException;
import com.syrorio.jms.util.AckList;
import com.syrorio.jms.util.ListEntry;
import com.syrorio.jms.util.ListEntryImpl;
import com.syrorio.jms.util.LongEntry;
import com.syrorio.jms.util.OrderedList;
import com.syrorio.jms.util.StateMachine;

import javax.jms.JMSException;

import org.omg.CORBA.IntHolder;

/**
 * This class represents a message consumer.
 */
public final class ConsumerDesc extends ListEntryImpl
{
    // Public static finals
    public static final int STARTED         = 1;
    public static final int STOPPED         = 2;
    public static final int DESTROYED       = 3;

    // Private static finals
    private static final long NO_WAIT       = -1;
    private static final long IGNORE_MESG   = -1;
    private static final boolean _debug     = false;

    // Private finals
    private final long _number;
    private final String _name;
    private final AckList _pendingAcks;
    private final boolean _isDurable;

    // Private instance variables
    private ASTNode _selector;
    private OrderedList _messages;
    private OrderedList _heldMsgs;
    private DelayQueue _delayed;
    private AckList _selectorAcks;
    private StateMachine _stateMc;
    private RemoteConnection _connection;
    private JMQMessageListener _messageListener;
    private String _selectorStr;
    private DestinationDesc _destDesc;
    private boolean _isQueue;
    private boolean _isAsync;
    private String _clientId;
    private boolean _noLocal;
    private String _destName;
    private int _numWaiters;
    private boolean _isTransacted;
    private boolean _ackExpected;
    private DurableSubscriberCache _durableSubscribers;

    // Constructor for non-durable consumers
    public ConsumerDesc(long number, String clientId, boolean noLocal,
        ASTNode selector, String selectorStr, DestinationDesc destDesc,
        boolean isTransacted)
    {
        this(number, clientId, null, false, noLocal, selector, isTransacted);

        _destDesc = destDesc;
        _selectorStr = selectorStr;
    }

    // Constructor for durable subscribers
    public ConsumerDesc(long number, String clientId, String name,
        String selectorStr, boolean noLocal, String destName,
        boolean isTransacted)
    {
        // The selector is parsed before any field is set, so a bad selector string throws
        // RuntimeException and no consumer is built.
        this(number, clientId, name, true, noLocal, getSelector(selectorStr),
            isTransacted);

        _destName = destName;
        _selectorStr = selectorStr;
    }

    // Generalized constructor
    private ConsumerDesc(long number, String clientId,
        String name, boolean isDurable, boolean noLocal,
        ASTNode selector, boolean isTransacted)
    {
        _number = number;
        _clientId = clientId;
        _name = name;
        _isDurable = isDurable;
        _noLocal = noLocal;
        _isAsync = true;
        _selector = selector;
        _isTransacted = isTransacted;

        // Every consumer starts out stopped, so deliveries collect in _heldMsgs until start() is
        // called.
        _stateMc = new StateMachine(STOPPED, this);

        // _isQueue is still false at this point, so the value reflects only the transacted and
        // durable flags; setDestination computes it again.
        computeAckExpected();

        // The message list is a single object that start() and stop() move between the two fields.
        // While started, _messages holds it and _heldMsgs is null. While stopped, _messages is
        // null and _heldMsgs holds it. Code that reads the list picks whichever field is non-null.
        _pendingAcks = new AckList("ACKs for " + _number);
        _heldMsgs = new OrderedList("MSGs for " + _number);

        // Only durable consumers have a selector ACK list, so selectorAck must only be called for
        // durable consumers.
        if (_isDurable)
            _selectorAcks = new AckList("Selector ACKs for " + _number);
    }

    // Set the delay queue
    public void setDelayQueue(DelayQueue delayed)
    {
        _delayed = delayed;
    }

    // Convert the selector string to AST.
    static ASTNode getSelector(String selectorStr)
    {
        // A null or empty selector means no selector, and selectorMatches then accepts every
        // message.
        if (selectorStr == null || selectorStr.length() == 0)
            return (null);

        try
        {
            return (SelectorParser.parse(selectorStr));
        }
        // If there is a selector exception, bail out.
        catch (SelectorException e)
        {
            // The error is rethrown unchecked, so the constructor and changeSelector pass it on to
            // their callers.
            throw new RuntimeException("bad selector - " + e.getMessage());
        }
    }

    // Change the selector.
    public void changeSelector(String selectorStr)
    {
        _selectorStr = selectorStr;
        _selector = getSelector(_selectorStr);
    }

    // Only NoLocal and isTransacted can be changed here.
    public void changeSubscriber(boolean noLocal, boolean isTransacted)
    {
        _noLocal = noLocal;
        _isTransacted = isTransacted;            
    }

    // Get the current state of the consumer.
    public int getState()
    {
        return (_stateMc.getState());
    }

    // Change consumer state to started.
    public synchronized boolean start()
    {
        // If already started, do not do anything.
        if (getState() == STARTED)
            return (false);

        // Transfer the messages from heldMsgs to messages.
        _messages = _heldMsgs;
        // The held list becomes the live list as it is, so messages that arrived while stopped are
        // delivered first. The method returns false when the consumer was already started.
        _heldMsgs = null;
        _stateMc.changeState(STARTED);

        return (true);
    }

    /**
     * Stops the consumer and detaches its connection, then moves unacknowledged deliveries back
     * into the held list so they are delivered again on the next start. Expired and XA deliveries
     * are not carried over.
     */
    public synchronized void closeDurableConsumer()
    {
        stop();
        setConnection(null);

        // Transfer all non-expired and non-xa ACKs to heldMsgs.
        int count = 0;
        // The loop is bounded by the size read up front rather than by reaching the list header.
        int size = _pendingAcks.size();
        DeliveryDesc dd;
        ListEntry le = _pendingAcks.next();

        for (int i = 0; i < size; i++)
        {
            dd = (DeliveryDesc) le;

            // Read the successor before the entry is linked into heldMsgs.
            le = le.next();

            if (!dd.expired() && !dd.isXA())
            {
                // Add the message to heldMsgs.
                _heldMsgs.add(dd);
                ++count;
            }
        } // End of for loop

        // This also drops the expired and XA deliveries that were skipped above.
        _pendingAcks.clear();
    }

    // Change consumer state to stopped.
    public synchronized void stop()
    {
        _stateMc.changeState(STOPPED);

        // If the consumer is already stopped, _messages is null and the existing held list is
        // kept.
        if (_messages != null)
            _heldMsgs = _messages;

        _messages = null;
    }

    // Set the connection this consumer is associated with.
    public void setConnection(RemoteConnection connection)
    {
        _connection = connection;
    }

    // Get the connection this consumer is associated with.
    public RemoteConnection getConnection()
    {
        return (_connection);
    }

    // Check whether this consumer is associated with a connection.
    public boolean isConnected()
    {
        return (_connection != null);
    }

    // Get the name of the destination this consumer is associated with.
    public String getDestinationName()
    {
        return (_destName);
    }

    // Get the client ID this consumer is associated with.
    public String getClientId()
    {
        return (_clientId);
    }

    // Get the durable name associated with this consumer, if any.
    public String getName()
    {
        return (_name);
    }

    // Check whether the noLocal flag is set.
    public boolean isNoLocal()
    {
        return (_noLocal);
    }

    // Get the consumer number.
    public long getNumber()
    {
        return (_number);
    }

    // Get the AST for the consumer's selector.
    public ASTNode getSelector()
    {
        return (_selector);
    }

    // Check whether this message matches the selector.
    public boolean selectorMatches(MessageDesc md)
    {
        // If destroyed, then any message should be considered not
        // matching.  Further processing is not necessary.
        if (getState() == DESTROYED)
            return (false);

        // Nothing to check, match is assumed.
        if (_selector == null)
            return (true);

        JMQMessage msg = md.getMessage();

        try
        {
            // Only the message properties are needed to evaluate
            // the selector.
            msg.readProperties(null);
            return (_selector.eval(msg).getBoolean());
        }
        // Any exception means selector did not match.
        catch (Exception e)
        {
            return (false);
        }
    }

    // Check whether the consumer is durable.
    public boolean isDurable()
    {
        return (_isDurable);
    }

    // Check whether the consumer is for a queue.
    public boolean isQueue()
    {
        return (_isQueue);
    }

    // Check whether this consumer consumes messages asynchronously.
    public boolean isAsync()
    {
        return (_isAsync);
    }

    // Set whether this consumer will consume messages asynchronously.
    public void setAsync(boolean isAsync)
    {
        _isAsync = isAsync;
    }

    // Get the selector string.
    public String getSelectorString()
    {
        return (_selectorStr);
    }

    // Get the destination associated with this consumer.
    public DestinationDesc getDestination()
    {
        return (_destDesc);
    }

    // Set the destination for the consumer, and derive the queue flag
    // from the destination type (0 is a queue).
    public void setDestination(DestinationDesc destDesc)
    {
        _destDesc = destDesc;
        _destName = _destDesc.getName();
        _isQueue = (_destDesc.getType() == 0);
        // _isQueue may have just changed, and it affects whether acks are tracked.
        computeAckExpected();
    }

    // Get the message listener for this consumer, if any.
    public JMQMessageListener getMessageListener()
    {
        return (_messageListener);
    }

    // Set the message listener for this consumer.
    public void setMessageListener(JMQMessageListener messageListener)
    {
        _messageListener = messageListener;
    }

    // Save the value of ackExpected - ack of some sort is expected for this
    // consumer.
    void computeAckExpected()
    {
        // When this is false, removeMessage keeps no record of a delivery in _pendingAcks. That
        // holds, for example, for a non-durable, non-transacted topic consumer.
        _ackExpected = _isTransacted || _isQueue || _isDurable;
    }

    // Check whether the consumer is transacted.
    public boolean isTransacted()
    {
        return (_isTransacted);
    }

    // Set the durable subscriber cache that this consumer is in,
    // this is null if the consumer is not a durable entry.
    public void setDurableSubscriberCache(DurableSubscriberCache dsc)
    {
        _durableSubscribers = dsc;
    }

    // Get the durable subscriber cache containing this consumer,
    // return null if this consumer is not a durable entry.
    public DurableSubscriberCache getDurableSubscriberCache()
    {
        return _durableSubscribers;
    }

    /**
     * The state changes under this consumer's lock alone. Queue messages are then returned while
     * holding the destination lock first and this lock second (putBackQueueMsgs is synchronized).
     * Pending messages of a topic consumer are not returned anywhere.
     */
    public void destroy()
        throws JMSException			
    {
        // Acquire lock.
        synchronized (this)
        {
            _stateMc.changeState(DESTROYED);
        }
            
        if (!_isQueue)
            return;

        // Acquire destination lock.
        synchronized (_destDesc)
        {
            this.putBackQueueMsgs();
        }
    }

    private synchronized void putBackQueueMsgs()
        throws JMSException
    {
        // Transfer all non-expired messages back to queue.
        MessageList list = new MessageList();

        int size = _pendingAcks.size();
        DeliveryDesc dd;
        ListEntry le;

        // The walk starts at the list header, which is not a delivery, and takes exactly size
        // entries.
        for (le = _pendingAcks; size-- > 0;)
        {
            dd = (DeliveryDesc) (le = le.next());
            if (!dd.expired())
            {
                // If this message was acked under XA, do not add it to
                // the list, so that the XA transaction can still be
                // completed.
                if (dd.isXA())
                    continue;
                    
                list.addElement(dd.getMessageDesc());
            }
        }

        // Process all messages that were held in the consumer.
        OrderedList messages = (_messages == null) ? _heldMsgs : _messages;
        // This drains the consumer's list completely and drops expired deliveries.
        while ((dd = (DeliveryDesc) messages.remove()) != null)
        {
            if (dd.expired())
                continue;
                
            list.addElement(dd.getMessageDesc());
        }

        // Now, add the messages back to the destination.
        QueueDesc qd = (QueueDesc) _destDesc;
        // Unacknowledged and undelivered messages go back to the queue as one batch.
        qd.add(list);
    }

    // Add a list of deferred messages to heldMsgs.
    public synchronized void addMessages(DeliveryDesc[] messages)
        throws JMSException
    {
        // Cannot be in started state for DeferredMessageList.
        if (getState() == STARTED)
            throw new JMSException("internal error - consumer already started");

        // The consumer must be stopped: while started, _heldMsgs is null.
        for (int i = 0, l = messages.length; i < l; i++)
            _heldMsgs.add(messages[i]);
    }
    
    // Add a message to the consumer.
    public void addMessage(DeliveryDesc dd, MessageStore mqms)
        throws JMSException
    {
        // When a listener is set, its lock is taken before this consumer's lock.
        if (null == _messageListener)
            internalAddMessage(mqms, dd);
        else
        {
            synchronized (_messageListener)
            {
                internalAddMessage(mqms, dd);
            }
        }
    }

    // Add the message number to the selector ACK list.
    void selectorAck(MessageDesc md)
    {
        // Only persistent messages seen while the consumer is stopped
        // are recorded.
        if (!md.isPersistent() || _messages != null)
            return;
            
        // Each number is recorded once per call, and the list is only emptied by the 250-entry
        // flush in internalAddMessage.
        _selectorAcks.add(new LongEntry(md.getNumber()));
    }
    
    // Add a message to the consumer.
    private synchronized void internalAddMessage(MessageStore mqms,
        DeliveryDesc dd)
        throws JMSException
    {
        // The list is chosen before the state checks, but it is only used for messages that are
        // not delayed.
        OrderedList messages = (_messages == null) ? _heldMsgs : _messages;

        // The consumer is destroyed, and we still have a message somehow.
        // If this is a queue, add the message back into the destination.
        if (getState() == DESTROYED && _isQueue)
        {
            QueueDesc qd = (QueueDesc) _destDesc;
            qd.addMessage(dd.getMessageDesc());
            return;
        }

        // If delayed message, add to delay queue.
        if (dd.getMessageDelay() > 0)
        {
            // Delayed messages skip the consumer's list. The delay queue calls addMessage again
            // later with the delay cleared and a null store. setDelayQueue must have been called
            // before any delayed message arrives.
            _delayed.add(dd);
            return;
        }

        // Add the message into the ordered list.
        messages.add(dd);

        // Invoke message listener is appropriate - ie, if the consumer
        // is started.  If the message is placed in heldMsgs, it will
        // be delivered to the listener when the session/consumer is
        // started.
        if (_isAsync && _messages != null)
            _messageListener.onMessage(dd.getMessageDesc());

        // If topic and durable, check if we need to clean out the
        // selector ACK list.  This is only done while the consumer
        // is stopped and the list has reached 250 entries.
        if (!_isQueue && _isDurable && _isAsync && _messages == null &&
            _selectorAcks.size() >= 250)
        {
            // All recorded numbers are drained, taking the first entry each time. The array is
            // sized to the whole list, at least 250 entries.
            long acks[] = new long[_selectorAcks.size()];
            LongEntry le;

            for (int j = 0; j < acks.length; j++)
            {
                le = (LongEntry) _selectorAcks.next();
                _selectorAcks.remove(le);
                acks[j] = le.value();
            }

            // On the delay-queue path mqms is null, so the drained numbers are discarded without
            // being passed to the store.
            if (mqms != null)
                mqms.ackTopicMessages(_number, acks);
        }

        // Someone waiting to be notified of an incoming message?
        // Don't care to discriminate.
        if (_numWaiters > 0)
            notifyAll();
    }

    // Get the next message for the consumer.
    // Waits for either let's say infinite amount of time or timeout
    // whichever is earlier.
    public DeliveryDesc getMessage(long timeout)
    {
        // With maxMesgs of 1 the byte limit never matters, because the loop ends after one message
        // anyway.
        DeliveryList dl = getMessages(timeout, 1, 0, null, null);

        return (dl != null && dl.size() > 0 ? dl.elementAt(0) : null);
    }

    // Get the next message(s) for the consumer.
    // Waits for either let's say infinite amount of time or timeout
    // whichever is earlier.
    public synchronized DeliveryList getMessages(long timeout, int maxMesgs,
        int maxBytes, IntHolder msgsRemaining, DeliveryList dl)
    {
        // If receiving is disabled, dl is returned untouched, and it may be null.
        if (!_destDesc.receiveEnabled())
            return (dl);

        // If not started, blow off this request.
        if (getState() != STARTED && timeout == NO_WAIT)
            return (dl);

        // If consumer not started, this function will wait until
        // timeout for the consumer to start.
        // If it does anyway never start, bail out.
        _stateMc.waitForState(STARTED, timeout);
        if (getState() != STARTED)
            return (dl);

        // The default list is sized to maxMesgs. A size of 0 grows to INITIAL_SIZE on the first
        // add.
        if (dl == null)
            dl = new DeliveryList(maxMesgs);

        // Set an expiry time to bound wait.
        long waitMax = 0;

        // For example, a timeout of Long.MAX_VALUE wraps waitMax negative, and the wait then
        // becomes unbounded (timeout 0).
        if (timeout > 0)
        {
            // But are we going to overflow?
            waitMax = System.currentTimeMillis() + timeout;

            // If so, wait without a bound.
            if (waitMax < 0)
                timeout = 0;
        }

        // Loop until messages are available or the timeout runs out.
        while (true)
        {
            int numBytes = 0;

            // The consumer may have been stopped while waiting.
            if (_messages == null)
                break;

            // Place a limit on the number of messages to be removed.
            for (int i = 0, l = Math.min(_messages.size(), maxMesgs);
                i < l; i++)
            {
                DeliveryDesc dd = removeMessage();

                // If the message is expired, proceed to the next message.
                if (dd == null)
                    continue;

                // The message that pushes the total past maxBytes is still included. With maxBytes
                // 1000 and two 600-byte messages, both are returned (total 1200).
                dl.addElement(dd);

                // If we have been stuffing too much down the pipe already,
                // bail.
                if ((numBytes += dd.getMessageDesc().getMessageBytes().length)
                    > maxBytes)
                    break;
            }

            // Return msgs remaining.
            if (msgsRemaining != null)
                msgsRemaining.value = _messages.size();

            // If we have atleast one message to send across the pipe, leave.
            if ((timeout == NO_WAIT) || dl.size() > 0)
                break;

            try
            {
                _numWaiters++;
                // wait releases this monitor so internalAddMessage can add a message and call
                // notifyAll. Object.wait(0) waits without a bound.
                wait(timeout);
            }
            // Interrupted: just do the same loop again.
            catch (InterruptedException e)
            {
            }
            finally
            {
                // The count is decremented in finally, so an interrupted wait still lowers it.
                _numWaiters--;
            }

            // A timeout of 0 waits without a bound, so look for
            // messages again.
            if (timeout <= 0)
                continue;

            // Calculate time remaining to wait.
            timeout = waitMax - System.currentTimeMillis();

            // The wait time has run out.
            if (timeout <= 0)
                break;
        }

        return (dl);
    }

    // Get the next message ready for delivery.
    private DeliveryDesc removeMessage()
    {
        // The caller bounds its loop by the list size, so the list is not empty here. An expired
        // message is removed and dropped without ever being recorded for an ack.
        DeliveryDesc dd = (DeliveryDesc) _messages.remove();

        // If the message has expired, leave.
        if (dd.expired())
            return (null);

        // Add this message to the pending ack list.
        // We must be waiting for some kind of ack, else, we wouldn't
        // know if the message made it or not, the broker, then, has
        // to either assume it made it, or assume it didn't in which
        // case you want the broker to deliver a duplicate or lose it
        // entirely.
        if (_ackExpected)
            _pendingAcks.add(dd);

        return (dd);
    }

    // Get a pending ack described by the message number.
    private DeliveryDesc getPendingAck(long mn)
        throws JMSException
    {
        int size = _pendingAcks.size();
        DeliveryDesc dd;
        // The search starts at the header and compares message numbers, returning the first match.
        ListEntry le = _pendingAcks;

        for (int i = 0; i < size; i++)
        {
            dd = (DeliveryDesc) (le = le.next());

            if (dd.getMessageNumber() == mn)
                return (dd);
        }

        // Got an ACK when there is no pending ACK, that's a bad sign.
        throw new JMQJMSException("unexpected ACK for " + mn);
    }

    // Remove from the list of pending acks.
    public void removePendingAck(DeliveryDesc ack)
    {
        _pendingAcks.remove(ack);
    }

    // Handle ACKs for messages.
    public void handleAcknowledgements(MessageStore mqms,
        DeliveryList deferredAcks, long[] id)
        throws JMSException
    {
        // Ids equal to IGNORE_MESG (-1) are skipped. Non-persistent ids are overwritten with -1 in
        // the caller's array, so the store only sees persistent numbers. If an id is unknown, an
        // exception is thrown after the earlier ids have already been removed from _pendingAcks.
        int i = 0;
        int l = id.length;
        boolean doCommit = false;

        synchronized (this)
        {
            // Check each ack.
            while (i < l)
            {
                if (id[i] == IGNORE_MESG)
                {
                    i++;
                    continue;
                }
                
                // Get the pending ack description.
                DeliveryDesc ack = getPendingAck(id[i]);

                // If this ack was deferred, get it now.
                // Else, nuke it because it is now being committed.
                if (deferredAcks != null)
                    deferredAcks.addElement(ack);
                else
                {
                    _pendingAcks.remove(ack);

                    // Do we need a commit?
                    if (ack.isPersistent())
                        doCommit = true;
                    else
                        id[i] = IGNORE_MESG;
                }

                i++;
            }
        }

        // If we are not deferring acks,  clean the message out of store.
        if (doCommit && deferredAcks == null)
        {
            // For queues, the message is removed from the store; for
            // topics, the ack is recorded for this consumer.
            if (_isQueue)
                mqms.removeQueueMsgs(id);
            else
                mqms.ackTopicMessages(_number, id);
        }

        return;
    }

    // Get the smallest message number among the undelivered messages
    // and the messages waiting for acks.
    public synchronized long smallestPending()
    {
        // If both lists are empty, Long.MAX_VALUE is returned.
        long smallest = Long.MAX_VALUE;
        long id;
        OrderedList messages = (_messages == null) ? _heldMsgs : _messages;
        ListEntry le = messages;

        for (int i = 0, l = messages.size(); i < l; i++)
        {
            le = le.next();
            if ((id = ((DeliveryDesc) le).getMessageNumber()) < smallest)
            {
                smallest = id;
            }
        }

        le = _pendingAcks;

        for (int i = 0, l = _pendingAcks.size(); i < l; i++)
        {
            le = le.next();
            if ((id = ((DeliveryDesc) le).getMessageNumber()) < smallest)
            {
                smallest = id;
            }
        }

        return (smallest);
    }

    // Get the number of messages in the consumer.
    public synchronized int msgCount()
    {
        OrderedList messages = (_messages == null) ? _heldMsgs : _messages;

        return (messages.size() + _pendingAcks.size());
    }

    // Get the number of messages waiting to be sent
    // to client. This does not include the number of 
    // messages waiting on a client acknowledgement
    public synchronized int pendingMsgCount()
    {
        OrderedList messages = (_messages == null) ? _heldMsgs : _messages;

        return (messages.size());
    }

    // Get the number of pending acks.
    public synchronized int pendingAckCount()
    {
        return (_pendingAcks.size());
    }

    // Get the number of bytes in the consumer's messages, including
    // those waiting for acks.
    public synchronized int msgSize()
    {
        int size = 0;

        OrderedList messages = (_messages == null) ? _heldMsgs : _messages;
        ListEntry le = messages;

        for (int i = 0, l = messages.size(); i < l; i++)
        {
            le = le.next();
            size += ((DeliveryDesc) le).getMessage().getBytes().length;
        }

        le = _pendingAcks;

        for (int i = 0, l = _pendingAcks.size(); i < l; i++)
        {
            le = le.next();
            size += ((DeliveryDesc) le).getMessage().getBytes().length;
        }

        return (size);
    }

    // Dump this entry.
    public void dumpEntry()
    {
        super.dumpEntry();
        System.out.println("number = " + _number);
    }

    // Get the identifying informatiion for a consumer.
    public String toString()
    {
        OrderedList messages = (_messages == null) ? _heldMsgs : _messages;

        return ((_isTransacted ? "transacted " : "") +
            (_isQueue ? "queue" : "topic") +
            " consumer #" + _number + "; selector='" + _selectorStr
            + "'; #msgs=" + messages.size() + "; #acks=" +
            _pendingAcks.size());
    }

    // All consumers compare equal.
    public int compareTo(ListEntry consObj)
    {
    	 // Every pair of consumers compares as equal, so ordering by compareTo never reorders
    	 // consumers.
    	 return 0;
    }
} // End of class ConsumerDesc
