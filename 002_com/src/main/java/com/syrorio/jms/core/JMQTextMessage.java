package com.syrorio.jms.core;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

/**
 * jbroker-jms TextMessage implementation.
 */
public final class JMQTextMessage
        extends JMQMessage
        implements TextMessage
{

    /**
     * The text of this message
     */
    private String _text;

    /**
     * Constructor for new message.
     */
    public JMQTextMessage()
    {

    }

    /**
     * Constructor for a received message.
     */
    public JMQTextMessage(byte[] delivery)
    {

        // The text stays null until readBody fills it.
        super(delivery);
    }

    /**
     * Constructor for new message.
     */
    public JMQTextMessage(String text)
            throws JMSException
    {

        // Runs while the message is not yet readable, so the write check passes.
        setText(text);
    }

    /**
     * Sets the string containing this message's data.
     */
    public void setText(String text)
            throws JMSException
    {

        // Writing is blocked only once the message is readable; clearBody makes it writable again.
        if (_readable)
            throw new MessageNotWriteableException("message not writable");

        _text = text;
    }

    /**
     * Gets the string containing this message's data.
     */
    public String getText()
            throws JMSException
    {

        // Null for a new message without text and after clearBody.
        return _text;
    }

    /**
     * Resets the body of this message.
     */
    public void clearBody() throws JMSException
    {

        _text = null;
        setWriteable();
    }

    /**
     * Returns the JMS Type of this message.
     */
    public byte getMessageType()
    {

        return 3;
    }

    /**
     * Writes the bytes that compose the body of the message.
     */
    public void writeBody(JMQOutputStream out)
            throws JMSException
    {
        // if the compressed flag is set, then compress
        if (getBooleanProperty("JMS_jbmq_Compress"))
        {
            // Null text throws JMSException here. The uncompressed path hands null to writeString
            // instead.
            byte[] compressed = compress(_text);
            out.writeBytes(compressed);
        }
        else
        {
            out.writeString(_text);
        }
    }

    /**
     * Reads the bytes that compose the body of the message.
     */
    public void readBody(JMQInputStream in)
            throws JMSException
    {
        // if the compressed flag is set, then decompress the body
        if (getBooleanProperty("JMS_jbmq_Compress"))
        {
            byte[] compressed = in.readBytes();
            byte[] decompressed = decompress(compressed);
            // new String(byte[]) uses the platform default charset, as string.getBytes() in
            // compress does. Text round-trips only when both ends share that default.
            _text = (new String(decompressed));
        }
        else
        {
            _text = in.readString();
        }

        // clear internal read buffer to free up some memory.
        _buffer = null;
    }

    /**
     * Returns a string representation of this message.
     */
    public String toString()
    {

        StringBuffer buffer = new StringBuffer();

        buffer.append("Novell exteNd Messaging Platform JMS text message, props=");
        buffer.append(_properties.toString());

        if (_writeable)
        {
            buffer.append(" (writeable) ");
        }
        else if (_readable)
        {
            buffer.append(" (readable) ");
        }

        buffer.append("'");
        // Null text prints as 'null'.
        buffer.append(_text);
        buffer.append("'");

        return buffer.toString();
    }

    /**
     * Compresses the body of a text message.
     */
    public static byte[] compress(String string) throws JMSException
    {
        // check for null string
        if (string == null)
        {
            throw new JMSException("can't compress null string");
        }

        // compress the string as if it was a byte array
        return compress(string.getBytes());
    }
}
