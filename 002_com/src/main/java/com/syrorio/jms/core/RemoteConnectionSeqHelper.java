package com.syrorio.jms.core;

/**
 * A sequence of connection references.
 */
public final class RemoteConnectionSeqHelper {

    private static volatile org.omg.CORBA.TypeCode _type;

    private static final org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    /**
     * Read a RemoteConnection[] from the stream.
     */
    public static com.syrorio.jms.core.RemoteConnection[] read(org.omg.CORBA.portable.InputStream is) {
	com.syrorio.jms.core.RemoteConnection[] value;

	// A sequence is a 32-bit count followed by that many RemoteConnection references. An empty
	// array is just a zero count.
	int size0 = is.read_long();
	value = new com.syrorio.jms.core.RemoteConnection[size0];
	for (int i0 = 0; i0 < size0; i0++) {
		value[i0] = com.syrorio.jms.core.RemoteConnectionHelper.read(is);
	}

	return value;
    }

    /**
     * Write the RemoteConnection[] to the stream.
     */
    public static void write(org.omg.CORBA.portable.OutputStream os, com.syrorio.jms.core.RemoteConnection[] value) {

	// value must be non-null. Each element is written as an object reference.
	os.write_long(value.length);
	for (int i0 = 0; i0 < value.length; i0++) {
		com.syrorio.jms.core.RemoteConnectionHelper.write(os, value[i0]);
	}

    }

    /**
     * extract a RemoteConnection[] from the Any
     */
    public static com.syrorio.jms.core.RemoteConnection[] extract(org.omg.CORBA.Any a) {
        return read(a.create_input_stream());
    }

    /**
     * Insert a RemoteConnection[] into the Any.
     */
    public static void insert(org.omg.CORBA.Any a, com.syrorio.jms.core.RemoteConnection[] value) {
        org.omg.CORBA.portable.OutputStream os = a.create_output_stream();
	a.type(type());
	write(os, value);
        a.read_value(os.create_input_stream(), type());
    }

    /**
     * Get the TypeCode for RemoteConnection[].
     */
    public static org.omg.CORBA.TypeCode type() {
        // Lazily built and cached, with the null check repeated under a lock on the TypeCode
        // class. There is no recursion guard here. The alias names an unbounded sequence (bound 0)
        // of the RemoteConnection interface type.
        if(_type == null) {
	    Class clz = (typeCodeClass == null
			  ? (typeCodeClass = loadClass("org.omg.CORBA.TypeCode"))
			  : typeCodeClass);
	    synchronized(clz) {
	      if(_type == null) {
                org.omg.CORBA.TypeCode _tmp0 = null;
		_tmp0 = _orb().create_sequence_tc(0, com.syrorio.jms.core.RemoteConnectionHelper.type());
		_type = _orb().create_alias_tc(id(), "RemoteConnectionSeq", _tmp0);
	      }
	    }
	}
	return _type;
    }

    /**
     * Get the repository ID for RemoteConnection[].
     *
     * @return  the string "IDL:com/syrorio/jms/core/RemoteConnectionSeq:1.0"
     */
    public static String id() {
	return "IDL:com/syrorio/jms/core/RemoteConnectionSeq:1.0";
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
