package com.syrorio.jms.core;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Static helper to IO JMQMessage arrays (and helper to provide TypeCode, "type()",
 * "insert()" and "extract()").
 *
 * @see JMQMessage
 * @see JMQMessageList
 * @see JMQMessageProducer
 */
public final class JMQMessagesHelper
{
	private static volatile TypeCode _type;

	private static final ORB _orb() {
		return ORB.init();
	}

	/**
	 * Read messages from given ORB {@code InputStream}.
	 *
	 * @param	stream			{@code InputStream}
	 *
	 * @return					array of messages
	 */
	public static JMQMessage[] read(InputStream stream) {
		try {
			int count = stream.read_long();
			if (count < 0)
				throw new MARSHAL("invalid message count: " + count);

			// grow with the messages actually read rather than trusting the count
			List<JMQMessage> result = new ArrayList<JMQMessage>();

			for (int i = 0; i < count; i++)
				result.add(JMQMessageHelper.read(stream));

			return result.toArray(new JMQMessage[result.size()]);
		} catch (JMSException e) {
			// rethrow the checked exception unchanged
			throw JMQMessagesHelper.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * Write messages to given ORB {@code OutputStream}.
	 *
	 * @param	stream			{@code OutputStream}
	 * @param	messages		array of message
	 */
	public static void write(OutputStream stream, JMQMessage messages[])
	{
		try {
			int count = messages.length;

			stream.write_long(count);
			for (int i = 0; i < count; i++) {
				JMQMessageHelper.write(stream, messages[i]);
			}
		} catch (JMSException e) {
			// rethrow the checked exception unchanged
			throw JMQMessagesHelper.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * Return {@code Any}-compatible TypeCode.
	 *
	 * @return					TypeCode
	 */
	public static TypeCode type()
	{
		if (_type == null) {
				// block to synchronize access to the simple static variable
				synchronized (typeCodeClass==null ? (typeCodeClass = classForName("org.omg.CORBA.TypeCode")) : typeCodeClass) {
					if (_type == null) {
						TypeCode _tmp = _orb().create_sequence_tc(0, JMQMessageHelper.type());

						_type = _orb().create_alias_tc(id(), "JMQMessages", _tmp);
					}	// double-check caching
				}	// synchronize on TypeCode class
		}	// optimize simple operation

		return _type;
	}

	/**
	 * Insert messages into {@code Any}.
	 *
	 * @param	any				Any
	 * @param	messages		array of messages
	 * @see						#type()
	 */
	public static void insert(Any any, JMQMessage messages[])
	{
		OutputStream result = any.create_output_stream();

		any.type(type());
		write(result, messages);
		any.read_value(result.create_input_stream(), type());
	}

	/**
	 * Extract messages from {@code Any}.
	 *
	 * @param	any				Any
	 * @return					array of messages
	 * @see						#type()
	 */
	public static JMQMessage[] extract(Any any)
	{
		return read(any.create_input_stream());
	}

	/**
	 * Return RepositoryID.
	 *
	 * @return					repository ID
	 */
	public static String id()
	{
		return "IDL:com/syrorio/jms/core/JMQMessages:1.0";
	}

	/*
	 * cached class used as the lock for creating the type code
	 */

	private static Class typeCodeClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
        }
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}	// class JMQMessagesHelper
