package com.syrorio.jms.core;

import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class to write and read client-runtime session acknowledgment
 * object. These objects are used in bulk acknowledgement method calls
 * to the server.
 *
 */
public final class JMQSessionAcksHelper {
	public static JMQSessionAcks read(InputStream in) {
		return JMQSessionAcks.read(in);
	}

	public static void write(OutputStream out, JMQSessionAcks t) {
		t.write(out);
	}

	public static TypeCode type() {
		throw new INTERNAL();
	}

	public static void insert(Any any, JMQSessionAcks t) {
		throw new INTERNAL();
	}

	public static JMQSessionAcks extract(Any any) {
		throw new INTERNAL();
	}

	public static String id() {
		throw new INTERNAL();
	}
}
