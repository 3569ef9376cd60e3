package com.syrorio.jms.core;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * jbroker-jms StreamMessage implementation.
 */
public final class JMQStreamMessage
        extends JMQMessage
        implements StreamMessage
{

    /**
     * Result of the last readBytes call; -1 means a new byte array is to be read
     */
    protected int _readBytesReturnValue = -1;

    /**
     * The stream to read primitives from
     */
    protected JMQInputStream _jisStream;

    /**
     * The stream to write primitives to
     */
    protected JMQOutputStream _josStream;

    /**
     * Constructor for new message.
     */
    public JMQStreamMessage()
            throws JMSException
    {
        // A new message starts writable with a 512-byte buffer. _jisStream stays null until
        // reset().
        _josStream = new JMQOutputStream(new byte[512]);
    }

    /**
     * Constructor for a received message.
     */
    public JMQStreamMessage(byte[] delivery)
            throws JMSException
    {
        // A received message has no output stream; readBody supplies _jisStream.
        super(delivery);
    }

    /**
     * Gets the input stream for reading primitives.
     */
    private final JMQInputStream getIS()
            throws JMSException
    {
        // Reading is refused while the message is still in write mode.
        if (_writeable)
        {
            throw new MessageNotReadableException("message not readable");
        }

        // A readable message with no input stream is reported as end of body rather than failing
        // on null.
        if (_jisStream == null)
        {
            throw new MessageEOFException("message is empty");
        }

        return _jisStream;
    }

    /**
     * Gets the output stream for writing primitives.
     */
    private final JMQOutputStream getOS()
            throws JMSException
    {
        if (_readable)
        {
            throw new MessageNotWriteableException("message not writable");
        }

        return _josStream;
    }

    /**
     * Writes type code into the stream.
     */
    private final void writeTC(byte tc)
            throws JMSException
    {
        // Every field is a one-byte type code followed by its value: 1 boolean, 2 byte, 3 byte
        // array, 4 char, 5 double, 6 float, 7 int, 8 long, 9 short, 10 string, 11 null.
        getOS().writeByte(tc);
    }

    /**
     * Reads type code from stream. Requires specific type code.
     */
    private final void readTC(byte tc)
            throws JMSException
    {
        // The type byte is consumed even on mismatch. The cursor is not rewound here.
        if (getIS().readByte() != tc)
        {
            throw new MessageFormatException("unmatched typecode");
        }
    }

    /**
     * Reads type code from stream. Does not require specific type code.
     */
    private final byte readTC()
            throws JMSException
    {
        // read the byte type code
        byte tc = getIS().readByte();

        // ensure tc is a valid
        if (JMQProperties.invalidTC(tc))
        {
            // Only codes that pass JMQProperties.invalidTC reach the typed readers and readObject.
            throw new MessageFormatException("bad typecode " + tc);
        }

        return tc;
    }

    /**
     * Reads a boolean value from the stream message.
     */
    public boolean readBoolean()
            throws JMSException
    {
        // save location in case we need to reset
        int location = getIS().getCursor();

        // readTC consumes the type byte, so each reader saves the cursor first. A failed
        // conversion then rewinds and the same field can be read again with another method.
        byte tc = readTC();

        // if boolean
        if (tc == 1)
            return _jisStream.readBoolean();
        // if string
        else if (tc == 10)
            return (Boolean.valueOf(_jisStream.readString())).booleanValue();

        // tell the calling method this read will not work
        _jisStream.setCursor(location);
        // Every other code, null (11) included, rewinds to the type byte.
        throw new MessageFormatException("can't read boolean from stream");
    }

    /**
     * Reads a byte value from the stream message.
     */
    public byte readByte()
            throws JMSException
    {
        // save location in case we need to reset
        int location = getIS().getCursor();

        byte tc = readTC();

        // if byte
        if (tc == 2)
            return _jisStream.readByte();
            // if string
        else if (tc == 10)
        {
            try
            {
                // A string that does not parse rewinds and rethrows NumberFormatException, so
                // readString can still read the field.
                return (Byte.valueOf(_jisStream.readString())).byteValue();
            }
            catch (NumberFormatException ex)
            {
                _jisStream.setCursor(location);
                // tell the calling method this read will not work
                throw ex;
            }
        }

        // tell the calling method this read will not work
        _jisStream.setCursor(location);
        throw new MessageFormatException("can't read byte from stream");
    }

    /**
     * Reads a short value from the stream message.
     */
    public short readShort()
            throws JMSException
    {
        // save location in case we need to reset
        int location = getIS().getCursor();

        // Only narrower stored types widen to short: byte, short, or a string that parses. Int and
        // long fields are refused.
        byte tc = readTC();

        // if byte
        if (tc == 2)
            return (short) _jisStream.readByte();
            // if short
        else if (tc == 9)
            return _jisStream.readShort();
        else if (tc == 10)
        {

            try
            {
                return (Short.valueOf(_jisStream.readString())).shortValue();
            }
            catch (NumberFormatException ex)
            {
                _jisStream.setCursor(location);
                // tell the calling method this read will not work
                throw ex;
            }
        }

        // tell the calling method this read will not work
        _jisStream.setCursor(location);
        throw new MessageFormatException("can't read short from stream");
    }

    /**
     * Reads a char value from the stream message.
     */
    public char readChar()
            throws JMSException
    {
        // save location in case we need to reset
        int location = getIS().getCursor();

        // retrieve the type code
        byte tc = readTC();

        // if they requested a char and the type code is
        // also char, then proceed. Otherwise, throw the
        // message format exception
        if (tc == 4)
            return _jisStream.readChar();
        else if (tc == 10)
        {
            // A string field whose leading int is zero rewinds and throws NullPointerException.
            // Any other string field ends in MessageFormatException below.
            if (_jisStream.readInt() == 0)
            {
                _jisStream.setCursor(location);
                // tell the calling method this read will not work
                throw new NullPointerException();
            }
        }
        else if (tc == 11)
        {
            // Reading a null field as char throws NullPointerException, not
            // MessageFormatException.
            _jisStream.setCursor(location);
            throw new NullPointerException();
        }

        // tell the calling method this read will not work
        _jisStream.setCursor(location);
        throw new MessageFormatException("can't read char from stream");
    }

    /**
     * Reads a int value from the stream message.
     */
    public int readInt()
            throws JMSException
    {
        // save location in case we need to reset
        int location = getIS().getCursor();

        // Accepts byte, short, int or a parseable string. Long, float and double fields are
        // refused.
        byte tc = readTC();

        // if byte
        if (tc == 2)
            return (new Integer(_jisStream.readByte())).intValue();
            // if short
        else if (tc == 9)
            return (new Integer(_jisStream.readShort())).intValue();
            // if int
        else if (tc == 7)
            return _jisStream.readInt();
        else if (tc == 10)
        {
            try
            {
                return (Integer.valueOf(_jisStream.readString())).intValue();
            }
            catch (NumberFormatException ex)
            {
                _jisStream.setCursor(location);
                // tell the calling method this read will not work
                throw ex;
            }
        }

        // tell the calling method this read will not work
        _jisStream.setCursor(location);
        throw new MessageFormatException("can't read int from stream");
    }

    /**
     * Reads a long value from the stream message.
     */
    public long readLong()
            throws JMSException
    {
        // save location in case we need to reset
        int location = getIS().getCursor();

        // Accepts every integer code (byte, short, int, long) and a parseable string. Float and
        // double are refused.
        byte tc = readTC();

        // if byte
        if (tc == 2)
            return (new Long(_jisStream.readByte())).longValue();
            // if short
        else if (tc == 9)
            return (new Long(_jisStream.readShort())).longValue();
            // if int
        else if (tc == 7)
            return (new Long(_jisStream.readInt())).longValue();
            // if long
        else if (tc == 8)
            return _jisStream.readLong();
        else if (tc == 10)
        {
            try
            {

                return (Long.valueOf(_jisStream.readString())).longValue();
            }
            catch (NumberFormatException ex)
            {

                _jisStream.setCursor(location);
                // tell the calling method this read will not work
                throw ex;
            }
        }

        // tell the calling method this read will not work
        _jisStream.setCursor(location);
        throw new MessageFormatException("can't read long from stream");
    }

    /**
     * Reads a float value from the stream message.
     */
    public float readFloat()
            throws JMSException
    {
        // save location in case we need to reset
        int location = getIS().getCursor();

        // Only a float or a parseable string converts. Integer codes are refused even though they
        // would fit.
        byte tc = readTC();

        // if float
        if (tc == 6)
            return _jisStream.readFloat();
        else if (tc == 10)
        {
            try
            {

                return (Float.valueOf(_jisStream.readString())).floatValue();
            }
            catch (NumberFormatException ex)
            {
                _jisStream.setCursor(location);
                // tell the calling method this read will not work
                throw ex;
            }
        }

        // tell the calling method this read will not work
        _jisStream.setCursor(location);
        throw new MessageFormatException("can't read float from stream");
    }

    /**
     * Reads a double value from the stream message.
     */
    public double readDouble()
            throws JMSException
    {
        // save location in case we need to reset
        int location = getIS().getCursor();

        // Float widens to double; integer codes are refused.
        byte tc = readTC();

        // if float
        if (tc == 6)
            return (new Float(_jisStream.readFloat())).doubleValue();
            // if double
        else if (tc == 5)
            return _jisStream.readDouble();
        else if (tc == 10)
        {
            try
            {

                return (Double.valueOf(_jisStream.readString())).doubleValue();
            }
            catch (NumberFormatException ex)
            {
                _jisStream.setCursor(location);
                // tell the calling method this read will not work
                throw ex;
            }
        }

        // tell the calling method this read will not work
        _jisStream.setCursor(location);
        throw new MessageFormatException("can't read double from stream");
    }

    /**
     * Reads a String value from the stream message.
     */
    public String readString()
            throws JMSException
    {
        // save location in case we need to reset
        int location = getIS().getCursor();

        // retrieve the type code
        byte tc = readTC();

        // Every scalar converts to text and null (11) returns null. Only a byte array (3) falls
        // through to the exception.
        if (tc == 1)
            return (new Boolean(_jisStream.readBoolean())).toString();
        else if (tc == 2)
            return (new Byte(_jisStream.readByte())).toString();
        else if (tc == 9)
            return Short.toString(_jisStream.readShort());
        else if (tc == 4)
            return (new Character(_jisStream.readChar())).toString();
        else if (tc == 7)
            return Integer.toString(_jisStream.readInt());
        else if (tc == 8)
            return Long.toString(_jisStream.readLong());
        else if (tc == 6)
            return Float.toString(_jisStream.readFloat());
        else if (tc == 5)
            return Double.toString(_jisStream.readDouble());
        else if (tc == 10)
            return _jisStream.readString();
        else if (tc == 11)
            return null;

        // tell the calling method this read will not work
        _jisStream.setCursor(location);
        throw new MessageFormatException("can't convert byte[] to string");
    }

    /**
     * Reads a byte array from the stream message.
     */
    public int readBytes(byte[] buffer)
            throws JMSException
    {
        // check to see if this is a new read
        if (_readBytesReturnValue == -1)
            readTC((byte) 3);

        // read the bytes
        _readBytesReturnValue = _jisStream.readBytes(buffer);

        // return the number of bytes read
        return _readBytesReturnValue;
    }

    /**
     * Reads a Java object from the stream message.
     */
    public Object readObject()
            throws JMSException
    {
        // read the typecode
        switch (readTC())
        {

            // Each case returns the wrapper type that matches the code written by the write
            // methods.
            case 1:
                return (new Boolean(_jisStream.readBoolean()));
            case 2:
                return (new Byte(_jisStream.readByte()));
            case 3:
                return _jisStream.readBytes();
            case 4:
                return (new Character(_jisStream.readChar()));
            case 5:
                return (new Double(_jisStream.readDouble()));
            case 6:
                return (new Float(_jisStream.readFloat()));
            case 7:
                return (new Integer(_jisStream.readInt()));
            case 8:
                return (new Long(_jisStream.readLong()));
            case 9:
                return (new Short(_jisStream.readShort()));
            case 10:
                return _jisStream.readString();
            case 11:
                // A null field has no value bytes, so nothing more is read.
                return null;

            // this should be unreachable
            default:
                throw new JMSException("not reachable");
        }
    }

    /**
     * Writes a boolean to the stream message.
     */
    public void writeBoolean(boolean value)
            throws JMSException
    {
        // The type code always precedes the value. The readers depend on this order.
        writeTC((byte) 1);
        _josStream.writeBoolean(value);
    }

    /**
     * Writes a byte to the stream message.
     */
    public void writeByte(byte value)
            throws JMSException
    {
        writeTC((byte) 2);
        _josStream.writeByte(value);
    }

    /**
     * Writes a short to the stream message.
     */
    public void writeShort(short value)
            throws JMSException
    {
        writeTC((byte) 9);
        _josStream.writeShort(value);
    }

    /**
     * Writes a char to the stream message.
     */
    public void writeChar(char value)
            throws JMSException
    {
        writeTC((byte) 4);
        _josStream.writeChar(value);
    }

    /**
     * Writes an int to the stream message.
     */
    public void writeInt(int value)
            throws JMSException
    {
        writeTC((byte) 7);
        _josStream.writeInt(value);
    }

    /**
     * Writes a long to the stream message.
     */
    public void writeLong(long value)
            throws JMSException
    {
        writeTC((byte) 8);
        _josStream.writeLong(value);
    }

    /**
     * Writes a float to the stream message.
     */
    public void writeFloat(float value)
            throws JMSException
    {
        writeTC((byte) 6);
        _josStream.writeFloat(value);
    }

    /**
     * Writes a double to the stream message.
     */
    public void writeDouble(double value)
            throws JMSException
    {
        writeTC((byte) 5);
        _josStream.writeDouble(value);
    }

    /**
     * Writes a String to the stream message.
     */
    public void writeString(String value)
            throws JMSException
    {
        writeTC((byte) 10);
        _josStream.writeString(value);
    }

    /**
     * Writes an array of bytes to the stream message.
     */
    public void writeBytes(byte[] value)
            throws JMSException
    {
        // A null array fails on value.length before any type code is written.
        writeBytes(value, 0, value.length);
    }

    /**
     * Writes an array of bytes to the stream message.
     */
    public void writeBytes(byte[] value, int offset, int length)
            throws JMSException
    {
        // Only the slice from offset, of the given length, is stored as the byte-array field.
        writeTC((byte) 3);
        _josStream.writeBytes(value, offset, length);
    }

    /**
     * Writes a Java object to the stream message.
     */
    public void writeObject(Object obj)
            throws JMSException
    {
        // retrieve the type code
        byte tc;
        // if null, use the null type code
        if (obj == null)
            tc = 11;
        else
            // retrieve the type code based on object class
            tc = JMQProperties.getTypeCode(obj.getClass());

        // throw exception if not good
        if (tc == -1)
        {
            // Unsupported classes are rejected before anything is written, so no stray type code
            // is left in the stream.
            throw new MessageFormatException("illegal object type");
        }

        // write the typecode
        writeTC(tc);

        // write the object
        if (obj != null)
            _josStream.writeObject(obj);
    }

    /**
     * Called to enable reading of a message's values.
     */
    public void reset()
            throws JMSException
    {
        // The first reset wraps the bytes written so far in an input stream. Later calls only
        // rewind that stream to the start.
        setReadable();

        if (_jisStream == null)
            _jisStream = _josStream.createInputStream();
        else
            getIS().reset();
    }

    /**
     * Resets the body of this message.
     */
    public void clearBody()
            throws JMSException
    {
        // The old content is dropped and a fresh 512-byte buffer is allocated. The message returns
        // to write mode.
        _jisStream = null;
        _josStream = new JMQOutputStream(new byte[512]);
        setWriteable();
    }

    /**
     * Returns the JMS Type of this message.
     */
    public byte getMessageType()
    {
        return 5;
    }

    /**
     * Writes the bytes that compose the body of the message.
     */
    public void writeBody(JMQOutputStream out)
            throws JMSException
    {
        // if user wants it compressed
        if (getBooleanProperty("JMS_jbmq_Compress"))
        {
            // Only the first getCursor() bytes of the buffer are content; the buffer itself may be
            // larger.
            byte[] content = _josStream.getBuffer();
            byte[] compressed = compress(content, 0, _josStream.getCursor());

            // The compressed body is one byte-array field, which readBody reads back with
            // readBytes when the same property is set.
            out.writeBytes(compressed);
        }
        // not compressed
        else
        {
            out.write(_josStream);
        }
    }

    /**
     * Reads the bytes that compose the body of the message.
     */
    public void readBody(JMQInputStream in)
            throws JMSException
    {
        // The uncompressed body is read in place from the delivery buffer. For example, _bodyStart
        // 40 and _bodySize 12 give bytes 40 to 51.
        _jisStream = new JMQInputStream(_buffer, _bodyStart, _bodyStart
                + _bodySize);

        // if the body was compressed
        if (getBooleanProperty("JMS_jbmq_Compress"))
        {
            // When compressed, the in-place stream is replaced by one over the decompressed bytes.
            byte[] compressed = in.readBytes();
            byte[] decompressed = decompress(compressed);
            _jisStream = new JMQInputStream(decompressed);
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

        buffer.append("Novell exteNd Messaging Platform JMS stream message, props=");
        buffer.append(_properties.toString());

        // In write mode the count is bytes written so far. In read mode it is the input stream
        // size, or 0 when there is none.
        if (_writeable)
        {
            buffer.append(" (writeable) with ");
            buffer.append(_josStream.getCursor());
        }

        else if (_readable)
        {
            buffer.append(" (readable) with ");

            if (_jisStream == null)
                buffer.append("0");
            else
                buffer.append(_jisStream.size());
        }

        buffer.append(" bytes");

        return buffer.toString();
    }
}
