package com.syrorio.jms.core;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * Novell exteNd Messaging Platform JMS bytes message.
 * <p>
 * The JMS BytesMessage class represents a message whose body contains a stream of uninterpreted
 * bytes. The data in a bytes message is not typed based.
 * <p>
 * That is, it does not contain any internal type information like other JMS/JDBC data types.
 * Consequently, when writing a value to a bytes message, the system automatically converts the
 * value to a uninterpreted byte array.
 */
public class JMQBytesMessage extends JMQMessage implements BytesMessage {

    protected JMQInputStream _jisBytes;

    protected JMQOutputStream _josBytes;

    // Constructors
    public JMQBytesMessage() {
        // Writing starts in a fresh 512-byte buffer. The byte[] constructor leaves both streams
        // unset until readBody runs.
        _josBytes = new BytesOutputStream(new byte[512]);
    } // JMQBytesMessage()

    public JMQBytesMessage(byte[] message) {
        super(message);
    } // JMQBytesMessage()

    // JMS BytesMessage methods
    public long getBodyLength() throws JMSException {
        // A message in write mode has no readable length, even though getIS() makes the same
        // check.
        if (_writeable) {
            throw new MessageNotReadableException("message not readable");
        }
        return getIS().size();
    } // getBodyLength()

    /**
     * Read mode is required, and a message with no input stream reports EOF instead of returning
     * null.
     */
    private final JMQInputStream getIS() throws JMSException {
        if (_writeable) {
            throw new MessageNotReadableException("message not readable");
        }
        if (_jisBytes == null) {
            throw new MessageEOFException("message is empty");
        }
        return _jisBytes;
    } // getIS()

    /**
     * Fails only in read mode, so writes pass while the message is writeable.
     */
    private final JMQOutputStream getOS() throws JMSException {
        if (_readable) {
            throw new MessageNotWriteableException("message not writable");
        }
        return _josBytes;
    } // getOS()

    public boolean readBoolean() throws JMSException {
        return getIS().readBoolean();
    } // readBoolean()

    public byte readByte() throws JMSException {
        return getIS().readByte();
    } // readByte()

    public int readUnsignedByte() throws JMSException {
        return getIS().readUnsignedByte();
    } // readUnsignedByte()

    public short readShort() throws JMSException {
        return getIS().readShort();
    } // readShort()

    public int readUnsignedShort() throws JMSException {
        return getIS().readUnsignedShort();
    } // readUnsignedShort()

    public char readChar() throws JMSException {
        return getIS().readChar();
    } // readChar()

    public int readInt() throws JMSException {
        return getIS().readInt();
    } // readInt()

    public long readLong() throws JMSException {
        return getIS().readLong();
    } // readLong()

    public float readFloat() throws JMSException {
        return getIS().readFloat();
    } // readFloat()

    public double readDouble() throws JMSException {
        return getIS().readDouble();
    } // readDouble()

    public String readUTF() throws JMSException {
        return getIS().readUTF();
    } // readUTF()

    public int readBytes(byte[] msgBytes) throws JMSException {
        return readBytes(msgBytes, msgBytes.length);
    } // readBytes()

    /**
     * At most maxLength bytes are copied into the start of msgBytes. The result is -1 once the
     * body is used up.
     */
    public int readBytes(byte[] msgBytes, int maxLength) throws JMSException {
        return getIS().readBytes(msgBytes, maxLength);
    } // readBytes()

    public void writeBoolean(boolean b) throws JMSException {
        getOS().writeBoolean(b);
    } // writeBoolean()

    public void writeByte(byte b) throws JMSException {
        getOS().writeByte(b);
    } // writeByte()

    public void writeShort(short s) throws JMSException {
        getOS().writeShort(s);
    } // writeShort()

    public void writeChar(char c) throws JMSException {
        getOS().writeChar(c);
    } // writeChar()

    public void writeInt(int i) throws JMSException {
        getOS().writeInt(i);
    } // writeInt()

    public void writeLong(long l) throws JMSException {
        getOS().writeLong(l);
    } // writeLong()

    public void writeFloat(float f) throws JMSException {
        getOS().writeFloat(f);
    } // writeFloat()

    public void writeDouble(double d) throws JMSException {
        getOS().writeDouble(d);
    } // writeDouble()

    public void writeUTF(String s) throws JMSException {
        getOS().writeUTF(s);
    } // writeUTF()

    public void writeBytes(byte[] msgBytes) throws JMSException {
        writeBytes(msgBytes, 0, msgBytes.length);
    } // writeBytes()

    /**
     * Raw bytes only: no length prefix, since readBytes reads until the body ends.
     */
    public void writeBytes(byte[] msgBytes, int offset, int length) throws JMSException {
        getOS().writeBytesNoLength(msgBytes, offset, length);
    } // writeBytes()

    public void writeObject(Object obj) throws JMSException {
        getOS().writeObject(obj);
    } // writeObject()

    /**
     * The first reset wraps the bytes written so far. Later resets rewind the existing input
     * stream without re-reading the output buffer.
     */
    public void reset() throws JMSException {
        setReadable();
        if (_jisBytes == null) {
            _jisBytes = _josBytes.createInputStream();
        }
        else {
            getIS().reset();
        }
    } // reset()

    /**
     * Drops the reader and starts a new 512-byte buffer, so bytes written earlier are gone.
     */
    public void clearBody() throws JMSException {
        _jisBytes = null;
        _josBytes = new BytesOutputStream(new byte[512]);
        setWriteable();
    } // clearBody()

    public byte getMessageType() {
        return 6;
    } // getMessageType()

    public void writeBody(JMQOutputStream os) throws JMSException {
        // The compress flag is a message property, so readBody sees the same setting and undoes
        // it.
        if (getBooleanProperty("JMS_jbmq_Compress")) {
            // Only bytes up to the cursor are compressed, not the unused tail of the buffer.
            byte[] bytes = compress(_josBytes.getBuffer(), 0, _josBytes.getCursor());
            os.writeBytes(bytes);
        }
        else {
            // write the body uncompressed
            os.write(_josBytes);
        }
    } // writeBody()

    public void readBody(JMQInputStream is) throws JMSException {
        // Limits the stream to the body region; for example bodyStart 40 and bodySize 100 give the
        // range 40 to 140.
        is.reset(_bodyStart, _bodySize + _bodyStart);
        if (getBooleanProperty("JMS_jbmq_Compress")) {
            byte[] bytes = decompress(is.readBytes());
            _jisBytes = new BytesInputStream(bytes);
        }
        else {
            // The new stream shares the caller's buffer and cursor; nothing is copied.
            _jisBytes = new BytesInputStream(is);
        }
        _buffer = null; // gc hints
    } // readBody()

    // -- inner class

    static final class BytesInputStream extends JMQInputStream {

        BytesInputStream(final byte[] buffer, final int size) {
            _buffer = buffer;
            _cursor = 0;
            _origin = 0;
            _size = size;
        } // BytesInputStream()

        BytesInputStream(final byte[] buffer) {
            this(buffer, buffer.length);
        } // BytesInputStream()

        /**
         * Takes over the other stream's buffer, cursor, origin and size by reference.
         */
        BytesInputStream(JMQInputStream is) {
            _size = is._size;
            _cursor = is._cursor;
            _buffer = is._buffer;
            _origin = is._origin;
        } // BytesInputStream()

        /**
         * Reads a string written by a JMQOutputStream.
         * 
         * @return the string
         * @exception JMSException
         *                something wrong when reading
         */
        public String readString() throws JMSException {
            return readUTF();
        } // readString()

        /**
         * Reads bytes out of the JMQInputStream into a user provided buffer.
         * 
         * @param msgBytes
         *            the buffer to read into
         * @param length
         *            maximum number of bytes to read
         * @return the number of bytes read, or -1 if no bytes are left
         * @exception JMSException
         *                something wrong when reading
         */
        public int readBytes(final byte[] msgBytes, int length) throws JMSException {
            // Clamped to what is left: size 10, cursor 7 and a request for 5 copy 3 bytes. A
            // request for 0 also returns -1.
            length = Math.min(length, _size - _cursor);
            if (length == 0)
                return -1;
            reserve(length);
            System.arraycopy(_buffer, _cursor, msgBytes, 0, length);
            _cursor += length;
            return length;
        } // readBytes()

    } // end of class BytesInputStream

    static final class BytesOutputStream extends JMQOutputStream {

        BytesOutputStream(final byte[] buffer) {
            super(buffer);
        } // BytesOutputStream()

        /**
         * Readable size is the write cursor, so only bytes written so far are visible, over the
         * same buffer.
         */
        JMQInputStream createInputStream() {
            return new BytesInputStream(_buffer, _cursor);
        } // createInputStream()

        /**
         * @param msgBytes
         *            The bytes to write into the stream.
         */
        public void writeBytes(byte[] msgBytes) {
            writeBytes(msgBytes, 0, msgBytes.length);
        } // writeBytes()

        /**
         * Writes the contents of a user provided byte buffer into the JMQOutputStream.
         * 
         * @param msgBytes
         *            a byte buffer to be written.
         * @param offset
         *            start position in the buffer.
         * @param length
         *            number of bytes to write.
         */
        public void writeBytes(byte[] msgBytes, int offset, int length) {
            // Grows the buffer if needed before copying, so the arraycopy stays in bounds.
            reserve(length);
            System.arraycopy(msgBytes, offset, _buffer, _cursor, length);
            _cursor += length;
        } // writeBytes()

        /**
         * Writes a string in UTF format.
         */
        public void writeString(String value) throws JMSException {
            writeUTF(value);
        } // writeString()

    } // end of class BytesOutputStream

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Novell exteNd Messaging Platform JMS bytes message, props=");
        buf.append(_properties.toString());
        // Writeable messages report the write cursor; readable ones report the input size, or 0
        // when no input stream exists yet.
        if (_writeable) {
            buf.append(" (writeable) with ");
            buf.append(_josBytes.getCursor());
        }
        else
            if (_readable) {
                buf.append(" (readable) with ");
                if (_jisBytes == null)
                    buf.append("0");
                else
                    buf.append(_jisBytes.size());
            }
        buf.append(" bytes");
        return buf.toString();
    } // toString()

} // end of class JMQBytesMessage
