/*
 * Common state and checks for a queue or topic destination: its name, numeric id, type code,
 * temporary flag, parsed configuration, ACL policy name and the circular list of consumers
 * attached to it. Each instance starts in the INITIAL state of its state machine, and its
 * properties are parsed during construction, so a malformed configuration makes the constructor
 * throw. Subclasses supply message handling, teardown and the byte size of the messages they hold.
 * validateMessage combines that size with per-consumer counts and sizes to refuse a message once a
 * configured limit is reached. Changes to the consumer list and the limit checks are synchronized
 * on the destination.
 */
package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQDestinationProperties;
import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.util.CircularList;
import com.syrorio.jms.util.ListEntry;
import com.syrorio.jms.util.StateMachine;

public abstract class DestinationDesc extends StateMachine
{
    
    // name of destination
    protected final String _name;

    // 64 bit destination id
    protected final long _number;

    // type of destination, 0 = queue, 1 = topic
    protected final int _type;

    // list of ConsumerDesc objects pointing at this destination
    protected final CircularList _consumers;

    // temporary destination flag
    protected final boolean _isTemp;

    // destination configuration
    protected JMQDestinationProperties _destProps;
    
    // name of ACL policy
    protected String _aclName;

    protected static final boolean _debug = false;

    // states for this object
    public static final int INITIAL = 0;   // intial state
    public static final int LOADING = 1; // message loading in progress
    public static final int LOADED = 2;  // msgs loaded, waiting for recovry

    /**
     * Constructor
     * 
     * @param name java.lang.String - name of the destination
     * @param number long - destination id
     * @param type int - destination type: queue or topic
     * @param isTemp boolean - temporary flag
     * @param props java.util.Properties - destination configuration
     * @throws javax.jms.JMSException
     */
    protected DestinationDesc(String name, int type,
        long number, boolean isTemp, java.util.Properties props)
        throws javax.jms.JMSException
    {
        super(DestinationDesc.INITIAL);

        _name = name;
        _type = type;
        _number = number;
        _consumers = new CircularList();
        _isTemp = isTemp;

        // Parsing comes last, so a JMSException from a bad configuration aborts construction. The
        // parsed object then backs sendEnabled, receiveEnabled, getMessageExpiration and
        // getProperties, which read it without a null check.
        setProperties(props);
    }

    public final boolean sendEnabled()
    {
        return _destProps.sendEnabled();
    }

    public final boolean receiveEnabled()
    {
        return _destProps.receiveEnabled();
    }

    public final long getMessageExpiration()
    {
        return _destProps.getMessageExpiration();
    }

    public final int getType()
    {
        return _type;
    }

    public final boolean isQueue()
    {
        // Only type code 0 counts as a queue; any other value is treated as a topic here.
        return _type == 0;
    }

    public final String getName()
    {
        return _name;
    }

    public final long getNumber()
    {
        return _number;
    }

    public final String getAclName()
    {
        return _aclName;
    }

    public final void setAclName(String aclName)
    {
        _aclName = aclName;
    }
    
    public final java.util.Properties getProperties()
    {
        return _destProps.getProperties();
    }

    public final void setProperties(java.util.Properties props)
        throws javax.jms.JMSException
    {
        // Replaces the whole configuration object at once; if parsing throws, the previous
        // configuration stays in place.
        _destProps = JMQDestinationProperties.parseProperties(props);
    }

    public final JMQDestinationProperties getDestinationProperties()
    {
        return _destProps;
    }

    public final boolean hasConsumers()
    {
        return !_consumers.isEmpty();
    }
    
    public synchronized int countConsumers()
    {
        return _consumers.size();
    }

    public synchronized void removeConsumer(ConsumerDesc consumer)
    {
        _consumers.remove(consumer);
    }

    /**
     * Takes the destination lock, then the connection's lock when the consumer has one. Code
     * synchronized on that connection therefore sees the back-link and the list insertion
     * together. A consumer without a connection is added under the destination lock alone.
     */
    public synchronized void addConsumer(ConsumerDesc consumer)
        throws javax.jms.JMSException
    {
        // make sure nobody is messing with the consumer's state
        if (consumer.getConnection() != null) {
            synchronized (consumer.getConnection()) {
                consumer.setDestination(this);
                _consumers.add(consumer);
            }
        }
        else {
            consumer.setDestination(this);
            _consumers.add(consumer);
        }
    }

    // no-op by default
    public void start()
        throws javax.jms.JMSException
    {
    }

    public final boolean isTemporary()
    {
        return _isTemp;
    }

    abstract public void handleMessage(MessageDesc msg,
        DeliveryList delList, boolean validate, MessageStore store)
        throws javax.jms.JMSException;


    abstract public void destroy()
        throws javax.jms.JMSException;

    abstract long msgSize();

    /**
     * Throws before a message is accepted when a limit is reached; a limit equal to
     * Integer.MAX_VALUE switches its check off. The checks run in order: unconsumed message count,
     * message size, then unconsumed bytes.
     */
    final synchronized void validateMessage(JMQMessage msg) throws
        javax.jms.JMSException
    {
        long max = _destProps.getMaxUnconsumedMessages();

        if(max != Integer.MAX_VALUE) {
            int consumed = 0;

            // The consumer list is circular, with the list object itself as the end marker: the
            // walk goes from first() through next() and stops when it arrives back at _consumers.
            if (!_consumers.isEmpty()) {
                ListEntry entry = _consumers.first();

                do {
                    ConsumerDesc consumer = (ConsumerDesc) entry;

                    consumed += consumer.msgCount();
                    entry = consumer.next();
                } while (entry != _consumers);
            }

            // Only messages held by consumers are counted here. Example: max 500 and two consumers
            // holding 300 and 200 give consumed 500, which reaches the limit, so the message is
            // refused with a retry value of 500 / 100 = 5.
            if (consumed >= max) {


                // we have hit the max message count for this dest
                int retry;

                retry = ((int) (max / 100));


                // The limit is reported as a CORBA IMP_LIMIT, which is a runtime exception, with
                // the retry value as its minor code and COMPLETED_NO.
                throw new org.omg.CORBA.IMP_LIMIT("dest full", 
                    retry, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
        }
	
        if(_destProps.getMaxMessageSize() != Integer.MAX_VALUE )
        {
            // The comparison is >=, so a message exactly as long as the maximum is also rejected;
            // with a maximum of 1024, a 1024-byte message fails.
            if(msg.getBytes().length >= _destProps.getMaxMessageSize())
            {
                throw new javax.jms.JMSException("message exceeds maximum size: " + 
                                        msg.getBytes().length);
            }

        }

        if(_destProps.getMaxUnconsumedBytes() != Integer.MAX_VALUE)
        {
            long bytes = 0;
            if (!_consumers.isEmpty()) {
                ListEntry entry = _consumers.first();

                do {
                    ConsumerDesc consumer = (ConsumerDesc) entry;
                    bytes += consumer.msgSize();
                    entry = consumer.next();
                } while (entry != _consumers);
            }
            // Adds the bytes held by consumers to the destination's own pending bytes from
            // msgSize; the incoming message's length is not added. Example: limit 10000, consumers
            // 6000 and destination 4000 give 10000, so the message is refused with retry 100.
            if(bytes + msgSize() >= _destProps.getMaxUnconsumedBytes())
            {
                int retry;

                retry = (int) (_destProps.getMaxUnconsumedBytes() / 100);

                throw new org.omg.CORBA.IMP_LIMIT("dest full", retry, org.omg.CORBA.CompletionStatus.COMPLETED_NO);

            }

        }
    }
}
