/*
 * Marshals EnvelopMember values to and from CORBA streams and Any containers, and builds their
 * struct TypeCode. The wire layout is the consumer number as a longlong, then a count-prefixed
 * sequence of messages encoded by JMQMessageHelper. Because JMQMessageHelper can throw the checked
 * JMSException, read and write convert it into an unchecked CORBA MARSHAL, which matches the
 * stream helper signatures. insert and extract reuse read and write.
 */
package com.syrorio.jms.core;

/**
 * Marshals a batch of messages for one consumer.
 */
public final class EnvelopMemberHelper {

    private static volatile org.omg.CORBA.TypeCode _type;

    private static boolean _active;

    private static final org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    /**
     * Read a EnvelopMember from the stream.
     */
    public static com.syrorio.jms.core.EnvelopMember read(org.omg.CORBA.portable.InputStream is)  throws org.omg.CORBA.MARSHAL, org.omg.CORBA.BAD_PARAM, org.omg.CORBA.INTERNAL 
    {
	com.syrorio.jms.core.EnvelopMember value = new com.syrorio.jms.core.EnvelopMember();

	value.consumerNum = is.read_longlong();

	// For consumer 7 with two messages the stream holds 7, then 2, then two message encodings.
	int _messages_len0 = is.read_long();
	value.messages = new com.syrorio.jms.core.JMQMessage[_messages_len0];
	for (int _i0 = 0; _i0 < _messages_len0; _i0++) {
		// A failure on any message abandons the partly filled array; the MARSHAL carries only the
		// JMSException's message text.
		try {
			value.messages[_i0] = com.syrorio.jms.core.JMQMessageHelper.read(is);
		} catch (javax.jms.JMSException e) {
			throw new org.omg.CORBA.MARSHAL(e.getMessage());
		}
	}

	return value;

    }

    /**
     * Write the EnvelopMember to the stream.
     */
    public static void write(org.omg.CORBA.portable.OutputStream os, com.syrorio.jms.core.EnvelopMember value)  throws org.omg.CORBA.MARSHAL, org.omg.CORBA.BAD_PARAM, org.omg.CORBA.INTERNAL 
    {

	os.write_longlong(value.consumerNum);

	// messages must be non-null; if encoding fails partway, the stream already holds the count and
	// the earlier messages.
	os.write_long(value.messages.length);
	for (int _i0 = 0; _i0 < value.messages.length; _i0++) {
		try {
			com.syrorio.jms.core.JMQMessageHelper.write(os, value.messages[_i0]);
		} catch (javax.jms.JMSException e) {
			throw new org.omg.CORBA.MARSHAL(e.getMessage());
		}
	}

    }

    /**
     * extract a EnvelopMember from the Any
     */
    public static com.syrorio.jms.core.EnvelopMember extract(org.omg.CORBA.Any a) {
        return read(a.create_input_stream());
    }

    /**
     * Insert a EnvelopMember into the Any.
     */
    public static void insert(org.omg.CORBA.Any a, com.syrorio.jms.core.EnvelopMember value) {
        // The value is written to a scratch stream, then read_value copies it into the Any with
        // its TypeCode.
        org.omg.CORBA.portable.OutputStream os = a.create_output_stream();
	a.type(type());
	write(os, value);
        a.read_value(os.create_input_stream(), type());
    }

    /**
     * Get the TypeCode for EnvelopMember.
     */
    public static org.omg.CORBA.TypeCode type() {
        if(_type == null) {
	    Class clz = (typeCodeClass == null
			  ? (typeCodeClass = loadClass("org.omg.CORBA.TypeCode"))
			  : typeCodeClass);
	    synchronized(clz) {
	      if(_type == null) {
		// While this thread is building the TypeCode, a reentrant call returns a recursive
		// TypeCode that refers to the type by repository ID.
		if(_active) {
		    return _orb().create_recursive_tc(id());

		} else {
		    _active = true;
                    org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember[2];
                    org.omg.CORBA.TypeCode _tcOf_members0 = null;
		    _tcOf_members0 = _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong);
		    _members0[0] = new org.omg.CORBA.StructMember(
					  "consumerNum",
					  _tcOf_members0,
					  null);
		    _tcOf_members0 = _orb().create_sequence_tc(0, com.syrorio.jms.core.JMQMessageHelper.type());
		    _members0[1] = new org.omg.CORBA.StructMember(
					  "messages",
					  _tcOf_members0,
					  null);
		    _type = _orb().create_struct_tc(id(), "EnvelopMember", _members0);
		    _active = false;
		}
	      }
	    }
	}
	return _type;
    }

    /**
     * Get the repository ID for EnvelopMember.
     *
     * @return  the string "IDL:com/syrorio/jms/core/EnvelopMember:1.0"
     */
    public static String id() {
	return "IDL:com/syrorio/jms/core/EnvelopMember:1.0";
    }

    static Class typeCodeClass = null;

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so type() needs no
     * throws clause.
     */
    static Class loadClass(String className) {
        try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
