package com.syrorio.jms.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public final class JMQFileMessage
    extends JMQBytesMessage
    implements com.syrorio.jms.api.JMQFileMessage {
    private String _name;

    /**
     * Creates a writeable, empty FileMessage.
     */
    public JMQFileMessage() {
        super();
    }

    public JMQFileMessage(byte[] decode) {
        super(decode);
    }

   /**
     * Sets the file of this file message.
     *
     * @param name the file to be set
     */
    public void setFile(String name) throws JMSException {
        setFile(new File(name));
    }

    /**
     * Sets the file of this file message.
     *
     * @param file the file to be set
     */
    public void setFile(File file) throws JMSException {
        if (_readable)
            throw new MessageNotWriteableException("message not writable");
        clearBody();

        try {
            FileInputStream stream = new FileInputStream(file);
            byte[] bytes;
            try {
                bytes = new byte[stream.available()];
                stream.read(bytes);
            } finally {
                stream.close();
            }
            writeInt(bytes.length);
            writeUTF(file.getCanonicalPath());
            writeBytes(bytes);
        } catch (IOException e) {
            clearBody();

            JMSException jmse = new JMSException("I/O exception");
            jmse.setLinkedException(e);
            throw jmse;
        }
    }

    /**
     * Sets the files of this file message.
     *
     * @param names the files to be set
     */
    public void setFiles(String names[]) throws JMSException {
        File files[] = new File[names.length];
        for (int i = 0; i < names.length; i++)
            files[i] = new File(names[i]);
        setFiles(files);
    }

    /**
     * Sets the files of this file message.
     *
     * @param files the files to be set
     */
    public void setFiles(File files[]) throws JMSException {
        if (_readable)
            throw new MessageNotWriteableException("message not writable");
        clearBody();

        try {
            for (int i = 0; i < files.length; i++) {
                FileInputStream stream = new FileInputStream(files[i]);
                byte[] bytes;
                try {
                    bytes = new byte[stream.available()];
                    stream.read(bytes);
                } finally {
                    stream.close();
                }
                writeInt(bytes.length);
                writeUTF(files[i].getCanonicalPath());
                writeBytes(bytes);
            }
        } catch (IOException e) {
            clearBody();

            JMSException jmse = new JMSException("I/O exception");
            jmse.setLinkedException(e);
            throw jmse;
        }
    }

    /**
     * Returns the file of this file message.
     *
     * @return the bytes
     */
    public byte[] getFile() throws JMSException {
        int length = readInt();
        if (length < 0)
            throw new JMSException("fatal error reading file; " +
                "invalid length " + length);
        _name = readUTF();
        byte[] bytes = new byte[length];
        int count = readBytes(bytes);
        if (count != bytes.length)
            throw new JMSException("fatal error reading file; " +
                "only " + count + " bytes available in stream");
        return bytes;
    }

    /**
     * Returns the files of this file message.
     *
     * @return the bytes
     */
    public byte[][] getFiles() throws JMSException {
        ArrayList list = new ArrayList();
        try {
            while (true)
                list.add(getFile());
        } catch (MessageEOFException e) {
            byte[][] bigByte = new byte[list.size()][];
            for (int i = 0; i < bigByte.length; i++)
                bigByte[i] = (byte[]) list.get(i);
            return bigByte;
        }
    }

    public String getName() throws JMSException {
        if (_writeable)
            throw new MessageNotReadableException("message not readable");
        return _name;
    }

    public void save(File file) throws JMSException {
        try {
            byte[] bytes = getFile();
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(bytes);
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            clearBody();

            JMSException jmse = new JMSException("I/O exception");
            jmse.setLinkedException(e);
            throw jmse;
        }
    }

    public void save(String name) throws JMSException {
        save(new File(name));
    }

     /**
     * Clears this file message body.  This effect of this call is identical
     * to <CODE>JMQBytesMessage.clearBody()</CODE>.
     *
     * @throw JMSException  if JMS fails to clear message due to some internal
     *                      error.
     *
     * @see javax.jms.JMSException
     * @see com.syrorio.jms.core.JMQBytesMessage#clearBody()
     *
     */
    public void
    clearBody()
        throws JMSException {

        super.clearBody();
    }
    /**
     * Returns the message type (payload type) for this message.
     */
    public byte getMessageType() {
        return 9;
    }

    /**
     * Returns a string representation of the message content and property set.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Novell exteNd Messaging Platform JMS file message, ");
        buffer.append("props=");
        buffer.append(_properties.toString());
        if (_writeable) {
            buffer.append(" (writeable) with ");
            buffer.append(_josBytes.getCursor());
        } else if (_readable) {
            buffer.append(" (readable) with ");
            if (_jisBytes == null)
                buffer.append("0");
            else
                buffer.append(_jisBytes.size());
        }
        buffer.append(" bytes");
        return buffer.toString();
    }


}
