/*
 * Marshals ConsumerInfo values to and from CORBA streams and Any containers, and builds a struct
 * TypeCode with seven members. The wire form is the fields in declaration order with no length
 * prefix or tag, so read, write and the TypeCode member list must always agree field for field.
 * insert and extract reuse read and write, and type() builds its TypeCode once and caches it.
 */
package com.syrorio.jms.core;

/**
 * <p>Contains details about a consumer.
 */
public final class ConsumerInfoHelper {

    private static volatile org.omg.CORBA.TypeCode _type;

    private static boolean _active;

    /**
     * ORB.init() with no arguments returns the singleton ORB, which is used only to create
     * TypeCodes.
     */
    private static final org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    /**
     * Read a ConsumerInfo from the stream.
     */
    public static com.syrorio.jms.core.ConsumerInfo read(org.omg.CORBA.portable.InputStream is) {
	com.syrorio.jms.core.ConsumerInfo value = new com.syrorio.jms.core.ConsumerInfo();

	// The order is number, name, selector, destination, isTransacted, numberMsgs, numberAcks;
	// reordering either read or write alone would shift every later field on the wire.
	value.number = is.read_longlong();

	value.name = is.read_wstring();

	value.selector = is.read_wstring();

	value.destination = is.read_wstring();

	value.isTransacted = is.read_boolean();

	value.numberMsgs = is.read_longlong();

	value.numberAcks = is.read_longlong();

	return value;

    }

    /**
     * Write the ConsumerInfo to the stream.
     */
    public static void write(org.omg.CORBA.portable.OutputStream os, com.syrorio.jms.core.ConsumerInfo value) {

	os.write_longlong(value.number);

	os.write_wstring(value.name);

	os.write_wstring(value.selector);

	os.write_wstring(value.destination);

	os.write_boolean(value.isTransacted);

	// Java long and CORBA longlong are both 64 bits, so the counters cross the wire without losing
	// range.
	os.write_longlong(value.numberMsgs);

	os.write_longlong(value.numberAcks);

    }

    /**
     * extract a ConsumerInfo from the Any
     */
    public static com.syrorio.jms.core.ConsumerInfo extract(org.omg.CORBA.Any a) {
        return read(a.create_input_stream());
    }

    /**
     * Insert a ConsumerInfo into the Any.
     */
    public static void insert(org.omg.CORBA.Any a, com.syrorio.jms.core.ConsumerInfo value) {
        // The value goes to a scratch stream first, then read_value copies it into the Any
        // together with the TypeCode.
        org.omg.CORBA.portable.OutputStream os = a.create_output_stream();
	a.type(type());
	write(os, value);
        a.read_value(os.create_input_stream(), type());
    }

    /**
     * Get the TypeCode for ConsumerInfo.
     */
    public static org.omg.CORBA.TypeCode type() {
        if(_type == null) {
	    Class clz = (typeCodeClass == null
			  ? (typeCodeClass = loadClass("org.omg.CORBA.TypeCode"))
			  : typeCodeClass);
	    // The lock is the org.omg.CORBA.TypeCode class object, which the other helpers here also
	    // lock on, so TypeCode builds are serialized; the second null check stops a waiting thread
	    // from building it again.
	    synchronized(clz) {
	      if(_type == null) {
		if(_active) {
		    return _orb().create_recursive_tc(id());

		} else {
		    _active = true;
                    // Seven members, listed in the same order as the fields that read and write
                    // handle.
                    org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember[7];
                    org.omg.CORBA.TypeCode _tcOf_members0 = null;
		    _tcOf_members0 = _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong);
		    _members0[0] = new org.omg.CORBA.StructMember(
					  "number",
					  _tcOf_members0,
					  null);
		    _members0[1] = new org.omg.CORBA.StructMember(
					  "name",
					  _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_wstring),
					  null);
		    _members0[2] = new org.omg.CORBA.StructMember(
					  "selector",
					  _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_wstring),
					  null);
		    _members0[3] = new org.omg.CORBA.StructMember(
					  "destination",
					  _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_wstring),
					  null);
		    _members0[4] = new org.omg.CORBA.StructMember(
					  "isTransacted",
					  _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean),
					  null);
		    _members0[5] = new org.omg.CORBA.StructMember(
					  "numberMsgs",
					  _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong),
					  null);
		    _members0[6] = new org.omg.CORBA.StructMember(
					  "numberAcks",
					  _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong),
					  null);
		    _type = _orb().create_struct_tc(id(), "ConsumerInfo", _members0);
		    _active = false;
		}
	      }
	    }
	}
	return _type;
    }

    /**
     * Get the repository ID for ConsumerInfo.
     *
     * @return  the string "IDL:com/syrorio/jms/core/ConsumerInfo:1.0"
     */
    public static String id() {
	return "IDL:com/syrorio/jms/core/ConsumerInfo:1.0";
    }

    static Class typeCodeClass = null;

    static Class loadClass(String className) {
        try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
