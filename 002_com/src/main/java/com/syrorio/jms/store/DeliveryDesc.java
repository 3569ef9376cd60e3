package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.util.ListEntry;
import com.syrorio.jms.util.ListEntryImpl;

/**
 * This class represents messages delivered to consumers. It is the
 * container for <code>MessageDesc</code> that really represents a
 * message. <code>MessageDesc</code> objects can be associated with
 * a number of consumers, while each <code>DeliveryDesc</code> is
 * associated with exactly one consumer.
 */
public final class DeliveryDesc
    extends ListEntryImpl
{
    // Non-final instance variables
    private ConsumerDesc _consumer;
    /**
     * The consumer and message can be rebound through their setters after construction.
     */
    private MessageDesc _message;
    /**
     * The persistent and XA flags belong to this delivery, not to the shared MessageDesc.
     */
    private boolean _persistent;
    private boolean _xa;

    // Final class constants
    private static final boolean _debug = false;

    // Constructors
    public DeliveryDesc(ConsumerDesc condesc, MessageDesc msgdesc)
    {
        _consumer = condesc;
        _message = msgdesc;
    }

    // Accessors
    // Get the message for this entry.
    public MessageDesc getMessageDesc()
    {
        return (_message);
    }

    // Get the JMS message for this entry.
    public JMQMessage getMessage()
    {
        // The message accessors require a non-null MessageDesc, which the DelayList sentinel head
        // does not have.
        return (_message.getMessage());
    }

    // Set the message for this entry.
    public void setMessageDesc(MessageDesc md)
    {
        _message = md;
    }

    // Get the consumer for which this message is targeted.
    public ConsumerDesc getConsumerDesc()
    {
        return (_consumer);
    }

    // Set the consumer for which this message is targeted.
    public void setConsumerDesc(ConsumerDesc cd)
    {
        _consumer = cd;
    }

    // Get the number for the message in this entry.
    public long getMessageNumber()
    {
        return (_message.getNumber());
    }

    // Get the timestamp when this message was entered in the system.
    // It is used to hold off processing a message that may have a delay.
    public long getMessageTimestamp()
    {
        return (_message.getTimestamp());
    }
    
    // Get the delay before which this message should be held back, if any.
    public long getMessageDelay()
    {
        return (_message.getDelay());
    }

    // Get the consumer number for the consumer for which this message
    // is targeted.
    public long getConsumerNumber()
    {
        return (_consumer.getNumber());
    }

    // Set the persistence flag for the message this entry points to.
    public void setPersistent()
    {
        _persistent = true;
    }

    // Get the persistence flag for the message this entry points to.
    public boolean isPersistent()
    {
        return (_persistent);
    }

    // Set the XA flag for the message this entry points to.
    public void setXA()
    {
        _xa = true;
    }

    // Clear the XA flag for the message this entry points to.
    public void clearXA()
    {
        _xa = false;
    }

    // Get the XA flag for the message this entry points to.
    public boolean isXA()
    {
        return (_xa);
    }

    // Compare with another DeliveryDesc.
    public int compareTo(ListEntry e)
    {
        // The result is negated, so lists of deliveries sort in the reverse of the MessageDesc
        // order.
        return (- _message.compareTo(((DeliveryDesc) e)._message));
    }

    // Check whether this message has expired.
    public boolean expired()
    {
        long expires = _message.getExpiry();
        // An expiry of 0 means the message never expires. Otherwise it is expired only after that
        // instant: with expiry 5000, it is live at 5000 and expired at 5001.
        return ((0 == expires) ? false : System.currentTimeMillis() > expires);
    }

    // toString
    public String toString()
    {
        return (_message + "/" + _consumer);
    }
} // End of class DeliveryDesc
