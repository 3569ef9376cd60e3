package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.selector.SelectorParser;
import com.syrorio.jms.selector.ast.ASTNode;
import com.syrorio.jms.selector.ast.SelectorException;
import com.syrorio.jms.util.ListEntry;

import java.util.Iterator;
import java.util.TreeSet;

import javax.jms.JMSException;

/**
 * This class contains information about a queue
 */
public final class QueueDesc extends DestinationDesc
{
    /**
     * Messages no consumer has taken. forward and addConsumer replace this list rather than edit
     * it.
     */
    private MessageList _messages = new MessageList();


    public QueueDesc(String name, long number, 
        java.util.Properties props)
        throws javax.jms.JMSException
    {
        this(name, number, false, props);
    }

    public QueueDesc(String name, long number, boolean isTemp, 
        java.util.Properties props)
        throws javax.jms.JMSException
    {
        super(name, 0, number, isTemp, props);
    }

    public synchronized void addMessage(MessageDesc msgDesc)
        throws javax.jms.JMSException
    {
        // add this message to our set of messages
        _messages.addElement(msgDesc);

        forward();
    }

    /**
     * Callers hold this queue's lock. Each pending message, in list order, goes to at most one
     * consumer, trying up to numCons consumers. Messages no consumer takes stay pending.
     */
    private void forward()
         throws javax.jms.JMSException
    {

       if (_consumers.isEmpty()) {
            return;
        }

        MessageList pending = new MessageList();
        int numCons = _consumers.size();
        int numMsgs = _messages.size();

        for (int x = 0; x < numMsgs; x++) {
            MessageDesc msgDesc = _messages.elementAt(x);
            int y;

            // try to find a consumer that can take
            // this message and then we'll stop looking
            for (y = 0; y < numCons; y++) {
                ConsumerDesc consumer = (ConsumerDesc) _consumers.next();

                // Only consumers in state 1 whose selector matches take a message.
                if (consumer.getState() == 1 &&
                    consumer.selectorMatches(msgDesc)) {
                    DeliveryDesc dest = new DeliveryDesc(consumer, msgDesc);

                    if (!isTemporary() && msgDesc.isPersistent()) {
                       dest.setPersistent();
                    }
                    consumer.addMessage(dest, null);
                    break;
                }
            }

            // if there are no appropriate consumers
            // put the message onto the pending list
            if (y == numCons) {
                pending.addElement(msgDesc);
            }
        }

        // replace pending messages
        _messages = pending;

    }

    public synchronized void start()
         throws javax.jms.JMSException
    {
       if(_messages.size() == 0)
           return;
   
        // Nothing to forward when the queue is empty.
        forward();
    }

    // delivers a message to a matching consumer or keeps it pending
    public void handleMessage(MessageDesc msgDesc,
        DeliveryList delList, boolean validate, MessageStore store)
        throws javax.jms.JMSException
    {
        // hand the message to the first ready consumer
        // whose selector matches

        DeliveryDesc dest = null;
        // Fetched outside the lock; this may page the message in.
        JMQMessage msg = msgDesc.getMessage();

        if (validate) {
            // Validation runs before this lock is taken; validateMessage takes it on its own.
            validateMessage(msg);
        }

        synchronized(this) {
            if (!_consumers.isEmpty()) {
                ConsumerDesc first, consumer;

                // The search starts at the next consumer and stops after one full round back to
                // first.
                consumer = first = (ConsumerDesc) _consumers.next();

                do {
                    if ((consumer.getState() == 1) &&
                        consumer.selectorMatches(msgDesc)) {
                        dest = new DeliveryDesc(consumer, msgDesc);
                        break;
                    }
                    consumer = (ConsumerDesc) _consumers.next();
                }
                while (consumer != first);
            }

            // A receive only adds the delivery to delList. With no matching consumer the message
            // is neither queued nor delivered here.
            if (delList != null) { // a receive
                if (dest != null) {
                    if (persistMessage(msgDesc)) {
                            dest.setPersistent();
                     }
                    delList.addElement(dest);
                }
            } else { // a send
                if (dest == null) {
                    _messages.addElement(msgDesc);
                } else { // add to consumer
                    dest.getConsumerDesc().addMessage(dest, store);
                }
            }
        }

        // Storing happens after the lock is released and only for sends.
        if(persistMessage(msgDesc) && delList == null) {

            if (dest != null) {
                dest.setPersistent();
            }

            // store the message
            if (store != null) {
                // Persistent sends with a store must pass a QueueMessageDesc, or the cast fails.
                store.insertQueueMsg((QueueMessageDesc)msgDesc);
            }
        }
    }

    // persist persistent messages of non-temporary queues
    public boolean persistMessage(MessageDesc msgDesc)
    {
        // Messages on a temporary queue are never persisted.
        return !isTemporary() && msgDesc.isPersistent();
    }


    /**
     * Smallest message number held by any consumer or pending on the queue; Long.MAX_VALUE when
     * there is none.
     */
    public synchronized long smallestPending()
    {
        long lowest = Long.MAX_VALUE;

        // check each consumer for pending messages
        if (!_consumers.isEmpty()) {
            ListEntry entry = _consumers.first();

            do {
                ConsumerDesc consumer = (ConsumerDesc) entry;
                long msgNo = consumer.smallestPending();

                if (msgNo < lowest) {
                    lowest = msgNo;
                }
                entry = consumer.next();
            } while (entry != _consumers);
        }

        // check for pending messages associated with this queue
        int size = _messages.size();

        for (int x = 0; x < size; x++) {
            long msgNo = _messages.elementAt(x).getNumber();

            if (msgNo < lowest) {
                lowest = msgNo;
            }
        }

        return lowest;
    }

    // returns size of all pending messages
    long msgSize()
    {
        // Each element may be paged in to read its length.
        long size = 0;

        // check for pending messages associated with this queue
        int num_messages = _messages.size();

        for (int x = 0; x < num_messages; x++) {
            size = size + _messages.elementAt(x).getMessage().getBytes().length;
        }
        return (size);
    }

    public synchronized void destroy()
        throws javax.jms.JMSException
    {
        // Only the pending list is dropped; consumers keep what they hold.
        _messages.removeAllElements();
    }


    // adding a new consumer forwards the pending, unexpired
    // messages that satisfy this consumer's selector to it
    // and then registers the consumer
    public synchronized void addConsumer(ConsumerDesc consumer)
        throws javax.jms.JMSException
    {
        // lock the connection and the consumer while
        // pending messages are handed over
        synchronized(consumer.getConnection()) {
            synchronized(consumer) {

                // hand every pending message that matches this
                // consumer's selector to it
                MessageList pending = new MessageList();
                int num_messages = _messages.size();

                long current_time = System.currentTimeMillis();

                for (int x = 0; x < num_messages; x++) {
                    MessageDesc msgDesc = _messages.elementAt(x);
                    long expires = msgDesc.getExpiry();

                    // skip expired messages
                    if (expires == 0 ||
                        current_time <= expires) {

                        // check that the selector matches
                        if (consumer.selectorMatches(msgDesc)) {
                            DeliveryDesc delDesc;
            
                            delDesc = new DeliveryDesc(consumer, msgDesc);

                            if (!isTemporary() && msgDesc.isPersistent()) {
                                delDesc.setPersistent();
                            }

                            // Pending messages go to the new consumer without the state check that
                            // forward makes.
                            consumer.addMessage(delDesc, null);
                        }
                        else {
                            // selector didn't match, put this message back 
                            // onto messages
                            pending.addElement(msgDesc);
                        }
                    }
                }
                _messages = pending;
            }
        }

        // Registered after the handover, still under the queue lock, so a concurrent send cannot
        // reach the consumer between the two.
        super.addConsumer(consumer);
    }

    /**
     * Return an array of pending messages within this queue that
     * match the supplied selector.
     *
     * @returns Array of 0 or more MessageDesc objects.
     */
    public MessageDesc[] getMessageList(String selector)
        throws javax.jms.JMSException
    {
        ASTNode astTree = null;

        int i = 0;

        try {
            // A null or empty selector selects every pending message.
            if ((null != selector)
                && (selector.length() > 0)) {
                astTree = SelectorParser.parse(selector);
            }
        }
        catch(final SelectorException e) {
            throw new JMSException(e.getMessage());
        }

        // Sort messages
        TreeSet msgSet = new TreeSet();

        // The selector is parsed before the lock is taken.
        synchronized (this) {

            final int msgCount = _messages.size();

            for (i = 0; i < msgCount; i++) {
                MessageDesc msgDesc = _messages.elementAt(i);

                if (null != astTree) {
                    JMQMessage testMessage = msgDesc.getMessage();
                    testMessage.readProperties(null);
                    try {
                        if (astTree.eval(testMessage).getBoolean() == true) {
                            msgSet.add(msgDesc);
                        }
                    }
                    catch(final SelectorException se) {
                        // Ignore exception and don't add
                    }
               }
               else {
                   msgSet.add(msgDesc);
               }
            }
        }

        // Built outside the lock from the sorted snapshot.
        MessageDesc[] messages = new MessageDesc[msgSet.size()];

        i = 0;

        Iterator msgIter = msgSet.iterator();
        while (msgIter.hasNext() == true) {
            messages[i++] = (MessageDesc) msgIter.next();
        }

        return (messages);
    }

    /**
     * Appends in list order, then forwards the whole pending list.
     */
    public synchronized void add(MessageList msgs) 
       throws javax.jms.JMSException 
    {
        int size = msgs.size();

        for(int x = 0; x < size; x++) {
    	    MessageDesc msgDesc = msgs.elementAt(x);
    	    _messages.addElement(msgDesc);
        }
        forward();	
    }
}
