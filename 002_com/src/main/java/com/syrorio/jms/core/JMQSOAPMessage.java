/*
 * Carries a SOAP message as a byte body. setMessage writes a header count, then each MIME header's
 * name and value as length-prefixed UTF-16, then the SOAP message's own serialized form into _os.
 * writeBody sends _os, compressed when the JMS_jbmq_Compress property is true. readBody fills both
 * _is and _os from received bytes. getMessage parses _is back into headers and hands the rest of
 * the stream to a default MessageFactory. A sender must call setMessage before the body is
 * written, and a receiver gets a body only after readBody.
 */
package com.syrorio.jms.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * The JMQ JMS implementation of com.syrorio.jms.api.JMQSOAPMessage.
 *
 */
public final class JMQSOAPMessage extends JMQMessage
	implements com.syrorio.jms.api.JMQSOAPMessage
{
	/**
	 * Holds the received body. getMessage resets it afterwards, so each call parses again from the
	 * start.
	 */
	protected InputStream _is;
	/**
	 * Holds the encoded body that writeBody sends. readBody refills it so a received message can
	 * be sent on unchanged.
	 */
	protected ByteArrayOutputStream _os;

	public JMQSOAPMessage() {
	}

	public JMQSOAPMessage(byte[] content) {
		super(content);
	}

	/**
	 * Sets the <code>SOAPMessage</code> object of the message.
	 * @param msg A <code>SOAPMessage</code> object
	 * @exception JMSException 	if JMS fails to set SOAPMessage
	 *                         	due to some internal error.
	 * @exception MessageNotWriteableException if message in read-only mode.
	 */
	public void setMessage(SOAPMessage msg) throws JMSException {
		if (_readable) {
			throw new MessageNotWriteableException("message not writable");
		}

		// Reusing the buffer after reset() means a second setMessage replaces the earlier body
		// rather than appending to it.
		if (_os == null) {
			_os = new ByteArrayOutputStream();
		} else {
			_os.reset();
		}

		try {
			MimeHeaders mh = msg.getMimeHeaders();
			// The headers are collected first because their count has to be written before any of
			// them.
			ArrayList al = new ArrayList();

			for (Iterator i=mh.getAllHeaders(); i.hasNext(); ) {
				al.add(i.next());
			}

			int size = al.size();
			writeInt(_os, size);
			for (int i=0; i<size; i++) {
				MimeHeader h = (MimeHeader)al.get(i);
				writeString(_os, h.getName());
				writeString(_os, h.getValue());
			}
			// The SOAP part has no length prefix. It runs to the end of the body, which is why
			// getMessage passes the remaining stream to the factory.
			msg.writeTo(_os);
		} catch (SOAPException e) {
			JMSException e2 = new JMSException("failed to write SOAP message");
			e2.setLinkedException (e);
			throw e2;
		} catch (java.io.IOException e) {
			JMSException e2 = new JMSException("failed to write SOAP message");
			e2.setLinkedException (e);
			throw e2;
		}
	}

	/**
	 * Gets the <code>SOAPMessage</code> object of the <code>SOAPMessage</code>.
	 *
	 * @return the SOAPMessage.
	 * @exception JMSException If JMS fails to return SOAMessage
	 *			   due to some internal error.
	 */
	public SOAPMessage getMessage() throws JMSException {
		SOAPMessage soapMsg = null;
		MessageFactory factory = null;

		// A message still being built cannot be read, even though _os already holds its bytes.
		if (_writeable) {
			throw new MessageNotReadableException("message not readable");
		}

		// _is is null before any readBody and after clearBody.
		if (_is == null) {
			throw new MessageEOFException("message is empty");
		}

		try {
			int size = readInt(_is);
			MimeHeaders mh = new MimeHeaders ();
			for (int i=0; i<size; i++) {
				String name = readString(_is);
				String value = readString(_is);
				mh.addHeader (name, value);
			}

			factory = MessageFactory.newInstance ();
			soapMsg = factory.createMessage (mh, _is);
		} catch (SOAPException e) {
			JMSException e2 = new JMSException("failed to read SOAP message");
			e2.setLinkedException (e);
			throw e2;
		} catch (java.io.IOException e) {
			JMSException e2 = new JMSException("failed to read SOAP message");
			e2.setLinkedException (e);
			throw e2;
		} finally {
			try {
				// This runs on success and on failure alike, rewinding the ByteArrayInputStream to
				// its start for the next call.
				_is.reset();
			} catch (IOException e) {
				JMSException e2 = new JMSException ("failed to read SOAP message");
				e2.setLinkedException (e);
				throw e2;
			}
		}
		return soapMsg;
	}


	public void clearBody() throws JMSException {
		// Dropping _is makes getMessage report an empty message until a new body is read, and
		// setWriteable lets setMessage be called again.
		_is = null;
		setWriteable();
	}

	public byte getMessageType() {
		return 8;
	}

	public void writeBody(JMQOutputStream os) throws JMSException {
		// With no setMessage call, an empty body is written.
		byte body[] = (_os == null) ? new byte[0] : _os.toByteArray();
		// readBody checks the same property, so sender and receiver must see the same setting for
		// the bytes to decode.
		if (getBooleanProperty("JMS_jbmq_Compress")) {
			os.writeBytes(compress(body));
		} else {
			os.writeBytes(body);
		}
	}

	public void readBody(JMQInputStream is) throws JMSException {
		byte buf[];

		if (getBooleanProperty("JMS_jbmq_Compress")) {
			buf = decompress(is.readBytes());
		} else {
			buf = is.readBytes();
		}

		_buffer = null;
		_is = new ByteArrayInputStream (buf);
		_os = new ByteArrayOutputStream();
		// Copying the received bytes into _os lets writeBody resend exactly what arrived.
		_os.write(buf, 0, buf.length);
	}

	/**
	 * Writes the int big-endian in four bytes, for example 258 becomes 00 00 01 02.
	 */
	private static void writeInt (OutputStream os, int i) throws IOException {
		byte l[] = new byte[4];
		l[0] = (byte)((i >>> 24) & 0xff);
		l[1] = (byte)((i >>> 16) & 0xff);
		l[2] = (byte)((i >>> 8) & 0xff);
		l[3] = (byte)(i & 0xff);
		os.write (l);
	}

	private static int readInt (InputStream is) throws IOException {
		byte l[] = new byte[4];
		is.read (l);
		// Each mask removes the sign extension of a byte when it is widened, so 00 00 01 02 reads
		// back as 258.
		int i = (int) (((int)l[0] << 24) & 0xff000000) |
				(int) (((int)l[1] << 16) & 0xff0000) |
				(int) (((int)l[2] << 8) & 0xff00) |
				(int) (l[3] & 0xff);
		return i;
	}

	/**
	 * A null string is written as length 0. Otherwise the stored length is chars+1, followed by
	 * two big-endian bytes per char and two zero bytes. For example "ab" becomes 00 00 00 03, 00
	 * 61, 00 62, 00 00.
	 */
	private static void writeString (OutputStream os, String s) throws IOException {
		if (s == null) {
			writeInt (os, 0);
			return;
		}

		int length = s.length ();
		writeInt (os, length+1);
		byte arr[] = new byte [(length + 1) * 2];
		int pos = 0;
		for (int i=0; i<length; i++) {
			short c = (short) s.charAt (i);
			arr[pos++] = (byte)((c >>> 8) & 0xff);
			arr[pos++] = (byte)(c & 0xff);
		}
		arr[pos++] = (byte) 0;
		arr[pos++] = (byte) 0;
		os.write (arr);
	}

	private static String readString (InputStream is) throws IOException {
		int length = readInt (is);
		// A zero length gives null, while an empty string was written as length 1 and reads back
		// as "", so the two stay distinct.
		if (length == 0) {
			return null;
		}

		// The two terminator bytes are read along with the chars, which keeps the stream aligned
		// for the next field.
		byte arr[] = new byte[length*2];
		is.read (arr);
		int pos = 0;
		char cArr[] = new char [length - 1];	// we don't read string terminated marker
		for (int i=0; i<cArr.length; i++) {
			char c = (char) (((int)arr[pos++]<<8 & 0xff00) | (int)(arr[pos++]&0xff));
			cArr[i] = c;
		}
		return new String (cArr);
	}


	public String toString() {
		StringBuffer	buf = new StringBuffer();

		buf.append("Novell exteNd Messaging Platform JMS SOAP message, props=");
		buf.append(_properties.toString());

		// A message with neither flag set gets no state suffix.
		if (_writeable) {
			buf.append(" (writeable)");
		} else if (_readable) {
			buf.append(" (readable)");
		}
		return buf.toString();
	}
}
