/*
 * Describes one message held by the broker: its number, priority, arrival timestamp, expiry,
 * delivery delay, persistence, acknowledgment flag, stored flag, source connection and body. One
 * constructor wraps a newly received message and stamps it with its number and timestamp. The
 * other builds a descriptor already marked as stored, from raw fields and optional bytes. Both
 * register with the MessageCache, which may later drop the body through pageOut; getMessage then
 * reloads the body from the store through the cache. The static factories choose the queue or
 * topic subclass, and finalize deregisters from the cache.
 */
package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core.RemoteConnection;

public class MessageDesc implements Comparable
{
    protected final long _msgNo;
    protected final long _expiry;
    protected final MessageCache _cache;

    // delay time used for delivery
    protected long _delay;

    // flag indicating acknowledgment is needed
    protected boolean _ackRequired;

    /**
     * True once the body is in the store; it is set by the second constructor and by pageOut.
     */
    protected boolean _stored;
    protected boolean _persistent;

    protected RemoteConnection _connection;
    final long _timestamp;
    final int _priority;
    /**
     * Null while the cache has paged the body out; getMessage reloads it.
     */
    JMQMessage _message;
    private final static boolean _debug = true;

    public MessageDesc(long msgNo, JMQMessage message,
        RemoteConnection conn, MessageCache cache)
    {
        final byte[] data = message.getBytes();

        _msgNo = msgNo;
        _priority = message.getPriority();
        _timestamp = System.currentTimeMillis();
        _expiry = message.getExpiry();
        _ackRequired = false;
        _delay = message.getDelay();
        _persistent = 
            message.getDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT;

        message.setMessageNumber(_msgNo);
        // The number is also written into the byte array from getBytes, so the serialized form
        // matches the object.
        JMQMessage.setMessageNumber(data, _msgNo);
        // The message carries the broker's arrival time, replacing any timestamp it came with.
        message.setTimestamp(_timestamp);
        _connection = conn;
        _cache = cache;
        _message = message;
        // Registration comes after every field is set. Subclasses override isQueueMessage, and it
        // is called before their constructors run, so it must not depend on subclass fields.
        _cache.addMessage(isQueueMessage(), this);
    }

    public MessageDesc(long msgNo, int priority, long timestamp,
        long expiry, long delay, boolean persistent, long destId, 
        byte[] msg, MessageCache cache)
    {
        _msgNo = msgNo;
        _priority = priority;
        _timestamp = timestamp;
        _expiry = expiry;
        _delay = delay;
        _persistent = persistent;
        _ackRequired = false;
        _cache = cache;
        _stored = true;
        // With null bytes the body starts out absent. When the cache has a budget, the
        // registration below reads the length through getMessage, which loads the body from the
        // store.
        if (msg != null) {
            try {
                _message = JMQMessage.getMessage(msg, false);
            }
            catch(javax.jms.JMSException ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex.getMessage());
            }
        }
        _cache.addMessage(isQueueMessage(), this);
    }

    public boolean isQueueMessage()
    {
        return false;
    }
    
    public void setConnection(RemoteConnection conn)
    {
        _connection = conn;
    }

    public RemoteConnection getConnection()
    {
        return _connection;
    }

    public final int compareTo(Object obj)
    {
        int diff;

        // Higher priority sorts first, then the lower message number. Example: priority 9 against
        // 4 gives 4 - 9 = -5, so the priority-9 message comes first. Equal priorities with numbers
        // 10 and 12 give -1, which places 10 first. Only the same priority and number give 0.
        diff = ((MessageDesc) obj)._priority - _priority;

        if (diff == 0) {
            long numDiff = _msgNo - ((MessageDesc) obj)._msgNo;

            if (numDiff != 0) {
                diff = numDiff < 0 ? -1 : 1;
            }
        }


        return diff;

    }

    /**
     * Builds its text from the body, so it can trigger a reload from the store.
     */
    public String toString()
    {
        return 
            "{" + _msgNo + "," +
            getMessage().getDestination().getName() + "," +
            getMessage().getType() + "}";
    }

    public final long getTimestamp()
    {
        return _timestamp;
    }

    public final int getPriority()
    {
        return _priority;
    }

    public final long getNumber()
    {
        return _msgNo;
    }

    public final boolean isPersistent()
    {
        return _persistent;
    }
    
    public final void setPersistent(boolean persistent)
    {
        _persistent = persistent;
    }

    public final boolean isStored()
    {
        return _stored;
    }

    public final void setStored(boolean stored)
    {
        _stored = stored;
    }

    /**
     * Like getDestinationId and toString, this goes through getMessage and may reload a body that
     * was paged out.
     */
    public final byte[] getMessageBytes()
    {
        return getMessage().getBytes();
    }

    public final long getDestinationId()
    {
        return getMessage().getDestinationId();
    }

    public final long getExpiry()
    {
        return _expiry;
    }

    public final long getDelay()
    {
        return _delay;
    }

    public final void setDelay(long delay)
    {
        _delay = delay;
    }

    public final boolean isAckRequired()
    {
        return _ackRequired;
    }

    public final void setAckRequired()
    {
        _ackRequired = true;
    }

    public final JMQMessage getMessage()
    {
        // cache may have reclaimed the memory
        // so it will need to be brought back
        if (_message == null) {
            // A failed reload is rethrown unchecked, so callers of the accessors above need no
            // throws clause.
            try {
                _message = _cache.getMessage(isQueueMessage(), _msgNo);
            }
            catch(javax.jms.JMSException ex) {
                throw new RuntimeException(ex.getMessage());
            }
        }

        return (_message);
    }

    /**
     * MessageCache calls this for entries already stored or just committed. Marking the entry
     * stored means a later page-out pass only drops the body again instead of rewriting it.
     */
    void pageOut()
    {
        _message = null;
        _stored = true;
    }

    // when this is garbage collected, make sure
    // it removes itself from the cache
    protected void finalize()
       throws Throwable
    {
        // Deregistration changes usage only if the cache still tracks this message number.
        _cache.removeMessage(isQueueMessage(), this);
    }

    /**
     * The queue flag picks QueueMessageDesc, otherwise TopicMessageDesc; either constructor
     * registers the new descriptor with the cache.
     */
    public static final MessageDesc createMessageDesc(boolean queue, 
                                   long msgNo, JMQMessage msg, 
                                   RemoteConnection conn,
                                   MessageCache cache)
    {
        MessageDesc msgDesc;

        if (queue) {
           msgDesc = new QueueMessageDesc(msgNo, msg, conn, cache);
        }
        else {
            msgDesc = new TopicMessageDesc(msgNo, msg, conn, cache);
        }

        return (msgDesc);
    }

    public static final MessageDesc createMessageDesc(boolean queue,
                                       long msgNo, int priority, 
                                       long timestamp,
                                       long expiry, long delay, 
                                       boolean persistent, 
                                       long destId,
                                       byte[] msg, 
                                       RemoteConnection conn,
                                       MessageCache cache)
    {
        MessageDesc msgDesc;

        if (queue) {
           msgDesc = new QueueMessageDesc(msgNo, priority, timestamp, expiry, 
                                          delay, persistent,
                                          destId, msg, cache);
        }
        else {
            msgDesc = new TopicMessageDesc(msgNo, priority, timestamp, expiry, 
                                           delay, persistent, destId,
                                           msg, cache);
        }

        // The constructors used here take no connection, so it is attached after construction and
        // cache registration.
        msgDesc.setConnection(conn);

        return (msgDesc);
    }
}
