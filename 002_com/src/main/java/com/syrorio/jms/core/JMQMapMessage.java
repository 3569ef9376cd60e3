package com.syrorio.jms.core;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageNotWriteableException;

/**
 * A MapMessage contains key-value pairs where the key is
 * a string and the value is a primitive type or a string.
 */
public final class JMQMapMessage
    extends JMQMessage
    implements MapMessage
{

    /**
     * Holds the map body, kept apart from the message properties in _properties. It starts empty,
     * readBody replaces it, and clearBody empties it.
     */
    private JMQProperties _props = new JMQProperties();

    /**
     * Starts with an empty map. A map read from bytes is only filled once readBody runs.
     */
    public JMQMapMessage() {}

    /**
     * Create a map message given raw bytes.
     *
     * @param buffer A buffer of bytes.
     */
    public JMQMapMessage(final byte[]       buffer) { super(buffer); }

    /**
     * Get the boolean value with the given name.
     *
     * @param name The name of the boolean value.
     *
     * @return The boolean value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public boolean getBoolean(final String name) throws JMSException { return _props.getBoolean(name); }

    /**
     * Get the byte value with the given name.
     *
     * @param name The name of the byte value.
     *
     * @return The byte value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public byte getByte(final String name) throws JMSException { return _props.getByte(name); }

    /**
     * Get the short value with the given name.
     *
     * @param name The name of the short value.
     *
     * @return The short value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public short getShort(final String name) throws JMSException { return _props.getShort(name); }

    /**
     * Get the char value with the given name.
     *
     * @param name The name of the char value.
     *
     * @return The char value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public char getChar(final String name) throws JMSException { return _props.getChar(name); }

    /**
     * Get the integer value with the given name.
     *
     * @param name The name of the integer value.
     *
     * @return The integer value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public int getInt(final String name) throws JMSException { return _props.getInt(name); }

    /**
     * Get the long value with the given name.
     *
     * @param name The name of the long value.
     *
     * @return The long value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public long getLong(final String name) throws JMSException { return _props.getLong(name); }

    /**
     * Get the float value with the given name.
     *
     * @param name The name of the float value.
     *
     * @return The float value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public float getFloat(final String name) throws JMSException { return _props.getFloat(name); }

    /**
     * Get the double value with the given name.
     *
     * @param name The name of the double value.
     *
     * @return The double value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public double getDouble(final String name) throws JMSException { return _props.getDouble(name); }

    /**
     * Get the string value with the given name.
     *
     * @param name The name of the string value.
     *
     * @return The string value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public String getString(final String name) throws JMSException { return _props.getString(name); }

    /**
     * Get the bytes value with the given name.
     *
     * @param name The name of the bytes value.
     *
     * @return The bytes value.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public byte[] getBytes(final String name) throws JMSException { return _props.getBytes(name); }

    /**
     * Return the Java object stored under this name.
     *
     * @param name The name of the object.
     *
     * @return The object.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public Object getObject(final String name) throws JMSException { return _props.getObject(name); }

    /**
     * Return an Enumeration of all the keys of all the keyword/value pairs
     * in this MapMessage.
     *
     * @return An Enumeration of all the keys of all the keyword/value pairs
     * in this MapMessage.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public Enumeration getMapNames() throws JMSException { return _props.getPropertyNames(); }

    /**
     * Helper routine to make sure that the Message is writeable.
     *
     * @throws MessageNotWriteableException   - The Message isn't writeable.
     * @throws JMSException                   - Something weird happened.
     */
    private void checkWritable() throws JMSException
    {

        // Writes are refused based on _readable rather than _writeable. Every setter calls this
        // before touching _props, so a refused write leaves the map unchanged. clearBody is the
        // path back to a writable message, since it calls setWriteable.
        if (_readable)

            throw new MessageNotWriteableException("message not writable");

    }

    /**
     * Set the given boolean value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setBoolean(final String name,
                           final boolean value) throws JMSException { checkWritable(); _props.setBoolean(name, value); }

    /**
     * Set the given byte value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setByte(final String name,
                        final byte value) throws JMSException { checkWritable(); _props.setByte(name, value); }

    /**
     * Set the given short value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setShort(final String name,
                         final short value) throws JMSException { checkWritable(); _props.setShort(name, value); }

    /**
     * Set the given char value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setChar(final String name,
                        final char value) throws JMSException { checkWritable(); _props.setChar(name, value); }

    /**
     * Set the given int value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setInt(final String name,
                       final int value) throws JMSException { checkWritable(); _props.setInt(name, value); }

    /**
     * Set the given long value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setLong(final String name,
                        final long value) throws JMSException { checkWritable(); _props.setLong(name, value); }

    /**
     * Set the given float value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setFloat(final String name,
                         final float value) throws JMSException { checkWritable(); _props.setFloat(name, value); }

    /**
     * Set the given double value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setDouble(final String name,
                          final double value) throws JMSException { checkWritable(); _props.setDouble(name, value); }

    /**
     * Set the given String value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setString(final String name,
                          final String value) throws JMSException { checkWritable(); _props.setString(name, value); }

    /**
     * Set the given bytes value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setBytes(final String name,
                         final byte[] value) throws JMSException { checkWritable(); _props.setBytes(name, value); }

    /**
     * Set the given bytes value from a part of an array.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     * @param offset The offset for which to start. Start at 0.
     * @param length The length of how many bytes.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setBytes(final String name,
                         final byte[] value,
                         final int offset,
                         final int length) throws JMSException { checkWritable(); _props.setBytes(name, value, offset, length); }

    /**
     * Set the given object value.
     *
     * @param name The name of the object.
     * @param value The value of the object.
     *
     * @throws JMSException                   - Something went wrong.
     * @throws MessageNotWriteableException   - The message only has read
     *                                          access.
     */
    public void setObject(final String name,
                          final Object value) throws JMSException { checkWritable(); _props.setObject(name, value); }

    /**
     * Does an object with this name exist?
     *
     * @param name The name of the object.
     *
     * @throws JMSException                   - Something went wrong.
     */
    public boolean itemExists(final String name) throws JMSException { return _props.getObject(name) != null; }

    /**
     * Clear the body of this message and change its mode to "write".
     *
     * @throws JMSException                   - Something went wrong.
     */
    public void clearBody() throws JMSException { _props.clearProperties(); setWriteable(); }

    /**
     * Type code of a map message.
     */
    public byte getMessageType() { return 2; }

    /**
     * Write the properties to the output stream, compressed if requested.
     *
     * @param os The output stream.
     */
    public void writeBody(final JMQOutputStream os) throws JMSException
    {

        // The same property decides the format in readBody. It must be set on the message before
        // the body is written, and present before the body is read. Otherwise the reader parses
        // compressed bytes as a plain map, or the reverse.
        if (getBooleanProperty("JMS_jbmq_Compress")) {

            // The map is serialized into a separate buffer first, because compression needs the
            // whole encoded map at once.
            final JMQOutputStream baos = new JMQOutputStream();
            _props.write(baos);
            // Passing getCursor() as the length limits compression to the bytes actually written,
            // not the whole backing buffer. The result goes out as one byte array, which readBody
            // takes back with a single readBytes call.
            os.writeBytes(compress(baos.getBuffer(), 0, baos.getCursor()));

        } else _props.write(os);

    }

    /**
     * Populate the properties from the body buffer.
     *
     * @param in The input stream.
     */
    public void readBody(final JMQInputStream in) throws JMSException
    {

        // A local reference lets the compressed case switch to a decompressed stream without
        // altering the caller's stream.
        JMQInputStream input = in;

        // Reads the whole compressed block in one call, matching the single writeBytes in
        // writeBody.
        if (getBooleanProperty("JMS_jbmq_Compress"))

            input = new JMQInputStream(decompress(input.readBytes()));

        // Replaces the map outright, so any entries present before the read are dropped rather
        // than merged.
        _props = JMQProperties.read(input);
        // From here on the body is reachable only through _props.
        _buffer = null; // not used for MapMessages

    }

    /**
     * toString().
     *
     * @return The message properties, its mode flags and the map contents.
     */
    public String toString()
    {

        final StringBuffer buf = new StringBuffer();
        buf.append("Sample Broker JMS file message, props=");
        // These are the message properties, not the map entries, which are appended after " map=".
        buf.append(_properties.toString());
        // The two flags are tested independently, so the output may show both, one or neither.
        if (_writeable) buf.append(" (writeable)");
        if (_readable) buf.append(" (readable)");
        buf.append(" map=");
        buf.append(_props);
        return buf.toString();

    }

}
