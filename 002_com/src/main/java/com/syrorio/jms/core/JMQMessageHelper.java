package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQDestination;
import com.syrorio.jms.naming.JMQObjectFactory;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Static helper to IO JMQMessage (and helper to provide TypeCode, "type()",
 * "insert()" and "extract()").
 * 
 * @see JMQMessage
 * @see JMQMessageList
 * @see JMQMessageProducer
 */
public final class JMQMessageHelper {
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Read a message from given ORB {@code InputStream}.
	 * 
	 * @param stream
	 *            {@code InputStream}
	 * 
	 * @return a highly-optimized message
	 * @throws JMSException
	 *             error reading message
	 */
	public static JMQMessage read(InputStream stream) throws JMSException {
		return JMQMessage.read((com.syrorio.jbroker.orb.InputStream) stream, false);
	}

	/**
	 * Write a message to given ORB {@code OutputStream}.
	 * 
	 * @param stream
	 *            {@code OutputStream}
	 * @param messages
	 *            Message
	 * @throws JMSException
	 *             error writing
	 */
	public static void write(OutputStream stream, JMQMessage messages)
			throws JMSException {
		JMQMessage.write((com.syrorio.jbroker.orb.OutputStream) stream, messages);
	}

	/**
	 * Return {@code Any}-compatible TypeCode.
	 * 
	 * @return TypeCode
	 */
	public static TypeCode type() {
		// FIXME: implement for Any use
		throw new NO_IMPLEMENT();
	}

	/**
	 * Insert message into {@code Any}.
	 * 
	 * @param any
	 *            Any
	 * @param message
	 *            message
	 * @see #type()
	 */
	public static void insert(Any any, JMQMessage message) {
		// FIXME: implement for Any use
		throw new NO_IMPLEMENT();
	}

	/**
	 * Extract message from {@code Any}.
	 * 
	 * @param any
	 *            Any
	 * @return Message
	 * @see #type()
	 */
	public static JMQMessage extract(Any any) {
		// FIXME: implement for Any use
		throw new NO_IMPLEMENT();
	}

	/**
	 * Return RepositoryID.
	 * 
	 * @return repository ID
	 */
	public static String id() {
		// FIXME: implement for Any use
		throw new NO_IMPLEMENT();
	}

	/**
	 * Convert generic message into a high-optimized native message.
	 * 
	 * @param message
	 *            generic message
	 * 
	 * @return native message
	 * @throws JMSException
	 *             unable to convert message
	 */
	public static JMQMessage toNative(Message message) throws JMSException {
		try {
			// check if already a native message
			return (JMQMessage) message;
		} catch (ClassCastException e) {
			// OK, handle foreign message
			return handleForeignMessage(message);
		} // all other exceptions are naturally passed-on
	}

	public static JMQMessage handleForeignMessage(Message message)
			throws JMSException {
		if (message instanceof BytesMessage)
			return toBytesMessage((BytesMessage) message);
		else if (message instanceof MapMessage)
			return toMapMessage((MapMessage) message);
		else if (message instanceof ObjectMessage)
			return toObjectMessage((ObjectMessage) message);
		else if (message instanceof StreamMessage)
			return toStreamMessage((StreamMessage) message);
		else if (message instanceof TextMessage)
			return toTextMessage((TextMessage) message);
		else
			// generic message
			return toMessage(message);
	} // handleForeignMessage()

	private static void processProperties(JMQMessage target, Message source)
			throws JMSException
	// process header fields and custom properties
	{
		String s;
		Destination dest;
		Enumeration e;

		if (null != (s = source.getJMSCorrelationID()))
			target.setJMSCorrelationID(s);

		target.setJMSDeliveryMode(source.getJMSDeliveryMode());
		target.setJMSDestination(JMQDestination.toNative(source
				.getJMSDestination()));
		target.setJMSExpiration(source.getJMSExpiration());
		target.setJMSMessageID(source.getJMSMessageID());
		target.setJMSPriority(source.getJMSPriority());
		target.setJMSRedelivered(source.getJMSRedelivered());

		if (null != (dest = source.getJMSReplyTo()))
			target.setJMSReplyTo(JMQDestination.toNative(dest));

		target.setJMSTimestamp(source.getJMSTimestamp());
		if (null != (s = source.getJMSType()))
			target.setJMSType(s);

		e = source.getPropertyNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// copy only user properties (skip JMSX and JMS_ properties)
			if (!name.startsWith("JMSX") && !name.startsWith("JMS_"))
				target.setObjectProperty(name, source.getObjectProperty(name));
		} // iterate properties
	} // processProperties()

	private static JMQMessage toBytesMessage(BytesMessage message)
			throws JMSException {
		JMQBytesMessage bm = new JMQBytesMessage();
		processProperties(bm, message);

		byte buffer[] = new byte[BUFFER_SIZE];
		int count = 0;

		message.reset();
		while (-1 != (count = message.readBytes(buffer, BUFFER_SIZE)))
			bm.writeBytes(buffer, 0, count);
		bm.reset();

		return bm;
	} // toBytesMessage()

	private static JMQMessage toMapMessage(MapMessage message)
			throws JMSException {
		JMQMapMessage mm = new JMQMapMessage();
		processProperties(mm, message);

		for (Enumeration e = message.getMapNames(); e.hasMoreElements();) {
			Object name = e.nextElement();
			Object value = message.getObject((String) name);
			mm.setObject((String) name, value);
		} // process name/value pairs
		mm.setReadable();

		return mm;
	} // toMapMessage()

	private static JMQMessage toObjectMessage(ObjectMessage message)
			throws JMSException {
		JMQObjectMessage om = new JMQObjectMessage();
		om.setORB(JMQObjectFactory.getORB());
		processProperties(om, message);

		om.setObject(message.getObject());
		om.setReadable();

		return om;
	} // toObjectMessage()

	private static JMQMessage toStreamMessage(StreamMessage message)
			throws JMSException {
		JMQStreamMessage sm = new JMQStreamMessage();
		processProperties(sm, message);

		Object o = null;
		message.reset();

		while (true) {
			try {
				o = message.readObject();
				sm.writeObject(o);
			} catch (MessageEOFException e) {
				break;
			}
		} // read until EOF
		sm.reset();

		return sm;
	} // toStreamMessage()

	private static JMQMessage toTextMessage(TextMessage message)
			throws JMSException {
		JMQTextMessage tm = new JMQTextMessage();
		processProperties(tm, message);

		tm.setText(message.getText());
		tm.setReadable();

		return tm;
	} // toTextMessage()

	private static JMQMessage toMessage(Message message) throws JMSException {
		JMQMessage m = new JMQMessage();
		processProperties(m, message);

		return m;
	} // toMessage()
} // class JMQMessageHelper
