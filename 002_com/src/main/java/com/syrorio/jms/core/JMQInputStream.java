package com.syrorio.jms.core;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;

public class JMQInputStream {
    ///////////////////////////////////////////////////////////////////////////////
    //
    // Protected
    //
    ///////////////////////////////////////////////////////////////////////////////

    protected int _size;
    protected byte[] _buffer;
    protected int _origin;
    protected int _cursor;
    protected int  _remainingBytes = -1;

    private static final MessageEOFException _eof = new MessageEOFException("EOF");

    protected JMQInputStream() {
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Public
    //
    ///////////////////////////////////////////////////////////////////////////////

    public JMQInputStream(byte[] buffer) {
        this(buffer, 0);
    }

    public JMQInputStream(byte[] buffer, int origin) {
        this(buffer, origin, buffer.length);
    }

    public JMQInputStream(byte[] buffer, int origin, int size) {
        _buffer = buffer;
        reset(origin, size);
    }

    /**
     * Reset stream given a new origin and size.
     * @param origin new origin
     * @param size new size
     */
    public final void
    reset(int origin, int size) {
        _origin = origin;
        _cursor = origin;
        _size = size;
    }

    /**
     * Rewinds the stream at the origin position.
     */
    public final void
    reset() {
        _cursor = _origin;
    }

    /**
     * Returns the stream size.
     */
    public final int
    size() {
        return _size;
    }

    /**
     * Sets the cursor of the stream at an absolute position from the
     * beginning of the stream.
     */
    public final int
    setCursor(int cursor) {
        int previous = _cursor;
        _cursor = cursor;
        return previous;
    }

    public final int
    getCursor() {
        return _cursor;
    }

    /**
     * Checks if bytes are available to the current (or specified) cursor.
     *
     * @param buffer the buffer
     * @param cursor the cursor
     * @param n the number of bytes to check for
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public static final void
    reserve(byte[] buffer, int cursor, int n)
        throws MessageEOFException {
        if (n + cursor > buffer.length)
            throw _eof;
    }

    /**
     * Checks if bytes are available to the current cursor.
     *
     * @param n  the number of bytes to check for
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final void
    reserve(int n)
        throws MessageEOFException {
        if (n + _cursor > _size)
            throw _eof;
    }

    /**
     * Reads a byte from a specified cursor.  The cursor is unchanged.
     *
     * @param buffer the buffer
     * @param cursor the cursor
     * @return the byte as a java byte
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public static final byte
    readByte(byte[] buffer, int cursor)
        throws JMSException {
        if (cursor >= buffer.length)
            throw _eof;
        return buffer[cursor];
    }

    /**
     * Reads a byte at the cursor and increments the cursor.
     *
     * @return the byte as a java byte
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final byte
    readByte()
        throws JMSException {
        reserve(1);
        return _buffer[_cursor++];
    }

    /**
     * Reads an unsigned byte at the cursor and increments the cursor.
     *
     * @return the byte as a java integer
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final int
    readUnsignedByte()
        throws JMSException {
        byte value = readByte();
        return (value < 0) ? value + 256 : value;
    }

    /**
     * Reads a boolean at the cursor and increments the cursor.
     *
     * @return the boolean as a java boolean
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final boolean
    readBoolean()
        throws JMSException {
        return (readByte() != 0);
    }

    /**
     * Reads a char at the cursor and increments the cursor.
     *
     * @return the char as a java char
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final char
    readChar()
        throws JMSException {
        return (char) readShort();
    }

    /**
     * Reads a short at the cursor and increments the cursor.
     *
     * @return the short as a java short
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final short
    readShort()
        throws JMSException {
        reserve(2);
        return (short) ((_buffer[_cursor++] << 8 & 0xFF00) |
                        (_buffer[_cursor++] & 0xFF));
    }

    /**
     * Reads an unsigned short at the cursor and increments the cursor.
     *
     * @return the short as a java integer
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final int
    readUnsignedShort()
        throws JMSException {
        short value = readShort();
        return (value < 0) ? value + 65536 : value;
    }

   /**
     * Reads a int at a specified cursor.  The cursor is not incremented.
     *
     * @param buffer the buffer
     * @param cursor the cursor
     * @return the int as a java integer
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public static final int
    readInt(byte[] buffer, int cursor)
        throws JMSException {
        reserve(buffer, cursor, 4);
        return (buffer[cursor++] << 24 & 0xFF000000) |
               (buffer[cursor++] << 16 & 0x00FF0000) |
               (buffer[cursor++] <<  8 & 0x0000FF00) |
               (buffer[cursor++] & 0xFF);
 
    }

    /**
     * Reads a int at the cursor and increments the cursor.
     *
     * @return the int as a java integer
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final int
    readInt()
        throws JMSException {
        reserve(4);
        return (_buffer[_cursor++] << 24 & 0xFF000000) |
               (_buffer[_cursor++] << 16 & 0x00FF0000) |
               (_buffer[_cursor++] <<  8 & 0x0000FF00) |
               (_buffer[_cursor++] & 0xFF);
    }

    /**
     * Reads a long at a specified cursor.  The cursor is not incremented.
     *
     * @param buffer the buffer
     * @param cursor the cursor
     * @return the long as a java long
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public static final long
    readLong(byte[] buffer, int cursor)
        throws JMSException {
        return ((long) readInt(buffer, cursor) << 32) |
            (readInt(buffer, cursor + 4) & 0xFFFFFFFFL) ;
    }

    /**
     * Reads a long at the cursor and increments the cursor.
     *
     * @return the long as a java long
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final long
    readLong()
        throws JMSException {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL) ;
    }

    /**
     * Reads a float at the cursor and increments the cursor.
     *
     * @return the float as a java float
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final float
    readFloat()
        throws JMSException {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Reads a double at the cursor and increments the cursor.
     *
     * @return the double as a java double
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final double
    readDouble()
        throws JMSException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads a Java Unicode string at a specified cursor.  The cursor is not incremented.
     *
     * @param buffer the buffer
     * @param cursor the cursor
     * @return the string or null
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public static final String
    readString(byte[] buffer, int cursor)
        throws JMSException {
        int size = readInt(buffer, cursor);
        if (size == 0)
            return null;
        // the characters follow the 4-byte length
        cursor += 4;

        if (size < 0 || size > (buffer.length - cursor) / 2)
            throw _eof;
        reserve(buffer, cursor, 2 * size);
        char[] chars = new char[--size];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) ((buffer[cursor++] << 8 & 0xFF00) |
                               (buffer[cursor++] & 0xFF));
        cursor += 2;

        return new String(chars);
    }

    /**
     * Reads a Java Unicode string at a specified cursor. The cursor is unchanged.
     *
     * @param cursor          the cursor
     * @return the string or null
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final String
    readString(int cursor)
        throws JMSException {
        int mark = _cursor;
        _cursor = cursor;
        try {
            return readString();
        } finally {
            _cursor = mark;
        }
    }

    /**
     * Reads a Java Unicode string at the cursor and increments the cursor.
     *
     * @return the string or null
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public String
    readString()
        throws JMSException {
        int size = readInt();
        if (size == 0)
            return null;

        if (size < 0 || size > (_size - _cursor) / 2)
            throw _eof;
        reserve(2 * size);
        char[] chars = new char[--size];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) ((_buffer[_cursor++] << 8 & 0xFF00) |
                               (_buffer[_cursor++] & 0xFF));
        _cursor += 2;

        return new String(chars);
    }


    /**                                                                                                       
     * Reads bytes at the current cursor into an <code>byte[]</code> and increments the cursor.               
     *                                                                                                        
     * @param value     <code>byte</code> array to receive the bytes                                            
     * @param length    the number of bytes to read
     *                                                                                                        
     * @return the number of bytes that were read, or -1 if there are no remaining bytes.                      
     *                                                                                                         
     */                                                                                                       
    public int                                                                                                
    readBytes(byte[] value, int length)                                                                       
        throws JMSException {
        if (_remainingBytes == 0){
           _remainingBytes = -1;
           return _remainingBytes;
        } else if (_remainingBytes == -1) {
           _remainingBytes = readInt();
           if (_remainingBytes == -1) {
                return -1;
           }
        }

        if (length > _remainingBytes)
              length = _remainingBytes;
        if (length == 0)
              return 0;

        reserve(length);                                                                                      
        System.arraycopy(_buffer, _cursor, value, 0, length);                                                 
        _cursor += length;                                                                                    
        _remainingBytes -= length;
        return length;
    }
   
    /**                                                                                                       
     * Reads bytes at the current cursor into an <code>byte[]</code> and increments the cursor.
     * This method will continue to read bytes until the length of the message is reached
     * or the buffer is filled up.
     *                                                                                                        
     * @param value     <code>byte</code> array to receive the bytes                                            
     *                                                                                                        
     * @return the number of bytes that were read, or -1 if there are no remaining bytes.                                                                                                        
     */                                                                                                       
    public final int
    readBytes(byte[] value)
        throws JMSException {
        return readBytes(value,value.length);                                                                 
    }  

    /**
     * Reads bytes at a specified cursor. The cursor is unchanged.
     *
     * @param cursor          the cursor
     * @return the bytes or null
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final byte[]
    readBytes(int cursor)
        throws JMSException {
        int mark = _cursor;
        _cursor = cursor;
        try {
            return readBytes();
        } finally {
            _cursor = mark;
        }
    }

    /**
     * Reads bytes at the cursor and increments the cursor.
     *
     * @return the bytes or null
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final byte[]
    readBytes()
        throws JMSException { 
        int size = readInt();
        if (size == -1)
            return null;
        if (size < 0)
            throw _eof;

        reserve(size);
        byte[] bytes = new byte[size];
        System.arraycopy(_buffer, _cursor, bytes, 0, size);
        _cursor += size;
        return bytes;
    }

    /**
     * Reads a Java Unicode string.  The string encoding is UTF-8.  The cursor
     * must be positioned at the string.
     * @return the string
     * @throw MessageEOFException  if reaching the end of the stream
     */
    public final String
    readUTF()
        throws JMSException {
        int size = readUnsignedShort();
        reserve(size);
        char[] buffer = new char[size];

        int c, c2;
        int j = 0;
        for (int limit = _cursor + size; _cursor < limit; ) {
            c = _buffer[_cursor++] & 255;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx*/
                    buffer[j++] = (char) c;
                    break;
                case 12:
                case 13:
                    /* 110x xxxx   10xx xxxx*/
                    if (_cursor + 1 > limit)
                        throw new JMQJMSException(
                                "UTFDataFormatException");
                    c2 = _buffer[_cursor++];
                    if ((c2 & 192) != 128)
                        throw new JMQJMSException(
                                "UTFDataFormatException");
                    buffer[j++] = (char) ((c & 31) << 6 | c2 & 63);
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    if (_cursor + 2 > limit)
                        throw new JMQJMSException(
                                "UTFDataFormatException");
                    c2 = _buffer[_cursor++];
                    int c3 = _buffer[_cursor++];
                    if ((c2 & 192) != 128 || (c3 & 192) != 128)
                        throw new JMQJMSException(
                                "UTFDataFormatException");

                    buffer[j++] = (char) ((c & 15) << 12 | (c2 & 63) << 6 | (c3 & 63)
                            << 0);
                    break;
                default:
                    throw new JMQJMSException(
                            "UTFDataFormatException");
            }
        }

        return new String(buffer, 0, j);
    }
}
