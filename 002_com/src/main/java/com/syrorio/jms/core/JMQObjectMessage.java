/*
 * Carries a Serializable object as a JMS message body, held as ORB-serialized bytes rather than as
 * the live object. setObject serializes into _bytes and _length, and getObject decodes an object
 * from them on each call. writeBody and readBody move the bytes to and from the wire, compressing
 * them when the JMS_jbmq_Compress property is true.
 */
package com.syrorio.jms.core;

import com.syrorio.jbroker.GIOP.InputStreamImpl;
import com.syrorio.jbroker.GIOP.OutputStreamImpl;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

/**
 * JMS object message implementation.
 */
public final class JMQObjectMessage extends JMQMessage
										implements ObjectMessage
{
	/**
	 * Serialized body; the array may be longer than the data, so only the first _length bytes are
	 * valid.
	 */
	private byte			_bytes[];
	private int				_length;
	private static final boolean _debug = false;


	/** no-argument constructor */
	public JMQObjectMessage()
	{
		super();
	}	// constructor()

	/**
	 * Create a highly-optimized instance from given bytes.
	 *
	 * @param	bytes			message bytes
	 */
	public JMQObjectMessage(byte bytes[])
	{
		super(bytes);
	}	// constructor()

	/**
	 * Create object message with given Serializable {@code object}.
	 *
	 * @param	object			Serializable object
	 * @see						#setObject(Serializable)
	 * @throws	JMSException	serialization error
	 */
	public JMQObjectMessage(Serializable object)
		throws JMSException
	{
		super();
		setObject(object);
	}

	public void setObject(Serializable object)
		throws JMSException
	{
		// Once the message is readable the body is frozen; clearBody makes it writable again.
		if (_readable)
			throw new MessageNotWriteableException("message not writable");

		try {
			// write Serializable object into byte array
			OutputStreamImpl stream = new OutputStreamImpl(_orb);
			stream.write_value(object);

			// The stream's own buffer is kept without copying, and get_offset gives how much of it
			// was written.
			_bytes = stream.getBytesNoCopy();
			_length = stream.get_offset();
		} catch (Exception e) {
			JMSException ex = new JMSException("unable to serialize object");
			ex.setLinkedException(e);
			throw ex;
		}	// handle exception
	}	// setObject()

	public Serializable getObject()
		throws JMSException
	{
		try {
			// A null body yields null; otherwise the stored bytes are decoded afresh on every
			// call.
			return (_bytes == null) ? null :
				(new InputStreamImpl(_orb, _bytes, _length)).read_value();
		} catch (Exception e) {
			JMSException ex = new JMSException("unable to de-serialize object");
			ex.setLinkedException(e);
			throw ex;
		}	// handle exception
	}	// getObject()

	public void clearBody()
		throws JMSException
	{
		_bytes = null;
		setWriteable();
	}	// clearBody()

	public byte getMessageType()
	{
		return 4;
	}	// getMessageType()

	public void writeBody(JMQOutputStream stream)
		throws JMSException
	{
		// With compression on and no body yet, setObject(null) serializes a null so there are
		// bytes to compress.
		if (getBooleanProperty("JMS_jbmq_Compress")) {
            // force serialize to compress
			if (_bytes == null) {
				setObject(null);
            }

			stream.writeBytes(compress(_bytes, 0, _length));
		} else {
			stream.writeBytes(_bytes, 0, _length);
        }
	}	// writeBody()

	public void readBody(JMQInputStream stream)
		throws JMSException
	{
		// The compress property must match how the body was written; after reading, the whole
		// array is the body, so _length equals its length.
		if (getBooleanProperty("JMS_jbmq_Compress"))
			_bytes = decompress(stream.readBytes());
		else
			_bytes = stream.readBytes();
		_length = (_bytes == null) ? 0 : _bytes.length;
		_buffer = null;
	}	// readBody()

	public String toString() {
		final StringBuffer result = new StringBuffer();
		result.append("Acme Broker JMS object message, props=");
		result.append(_properties.toString());
		if (_writeable) {
			result.append(" (writeable) ");
		} else if (_readable) {
			result.append(" (readable) ");
		}

		if (_bytes != null) {
			result.append("serialized to ");
			result.append(_length);
			result.append(" bytes");
		} else {
			result.append("null");
		}
		return result.toString();
	}
}	// class JMQObjectMessage
