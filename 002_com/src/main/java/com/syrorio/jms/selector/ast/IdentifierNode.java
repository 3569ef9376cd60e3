/*
 * Resolves a name once, at construction, either to a header slot or to a property lookup, and
 * fixes its static type the same way: known headers are STRING or NUMERIC, and any other name is
 * ANY. At evaluation it calls the matching JMQMessage getter, or reads the named property, and
 * wraps the result in a Value. A JMSException from the message becomes a SelectorException.
 */
package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

/**
 * An identifier: one of the header fields a selector may name, else a
 * message property (NULL when the message does not have it).
 */
public final class IdentifierNode extends ASTNode
{
    // Header fields, in the order of their numbers below
    private static final String[] HEADERS = {"JMSDeliveryMode", "JMSPriority",
        "JMSMessageID", "JMSTimestamp", "JMSCorrelationID", "JMSType"};
    /**
     * Parallel to HEADERS by index; JMSDeliveryMode is STRING because eval reports it as the text
     * PERSISTENT or NON_PERSISTENT.
     */
    private static final int[] TYPES = {STRING, NUMERIC, STRING, NUMERIC, STRING, STRING};

    private final String _name;
    private final int _header;      // index in HEADERS, -1 for a property

    public IdentifierNode(String name)
    {
        // super must run first, so the type comes from a static lookup on the name rather than
        // from _header.
        super(typeOf(name));
        _name = name;
        _header = headerOf(name);
    }

    public String getName()
    {
        return (_name);
    }

    /**
     * Matching is case-sensitive, so "jmspriority" is no header and is looked up as a property.
     */
    private static int headerOf(String name)
    {
        for (int i = 0; i < HEADERS.length; i++)
            if (HEADERS[i].equals(name))
                return (i);
        return (-1);
    }

    private static int typeOf(String name)
    {
        int i = headerOf(name);
        return (i < 0 ? ANY : TYPES[i]);
    }

    public Value eval(JMQMessage msg) throws SelectorException
    {
        try
        {
            // The case numbers are HEADERS indices, so the two must change together.
            switch (_header)
            {
                case 0:
                    // Any mode other than PERSISTENT reads as NON_PERSISTENT.
                    return (Value.valueOf(msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT
                                          ? "PERSISTENT" : "NON_PERSISTENT"));
                case 1:
                    return (Value.valueOf(Long.valueOf(msg.getJMSPriority())));
                case 2:
                    return (Value.valueOf(msg.getJMSMessageID()));
                case 3:
                    return (Value.valueOf(Long.valueOf(msg.getJMSTimestamp())));
                case 4:
                    return (Value.valueOf(msg.getJMSCorrelationID()));
                case 5:
                    return (Value.valueOf(msg.getJMSType()));
                default:
                    return (Value.valueOf(msg.getObjectProperty(_name)));
            }
        }
        catch (JMSException e)
        {
            // Only the message text is carried over, not the JMSException itself.
            throw new SelectorException(e.getMessage());
        }
    }
}
