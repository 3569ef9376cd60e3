/*
 * Marshals ConsumerInfo arrays as a CORBA sequence and describes them with an alias TypeCode named
 * ConsumerInfoSeq. Each element is handed to ConsumerInfoHelper, so the element layout is defined
 * there and this class adds only the leading count.
 */
package com.syrorio.jms.core;

/**
 * A sequence of consumer information instances.
 */
public final class ConsumerInfoSeqHelper {

    private static volatile org.omg.CORBA.TypeCode _type;

    private static final org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    /**
     * Read a ConsumerInfo[] from the stream.
     */
    public static com.syrorio.jms.core.ConsumerInfo[] read(org.omg.CORBA.portable.InputStream is) {
	com.syrorio.jms.core.ConsumerInfo[] value;

	// An empty array is written and read as a single zero count; three consumers give a count of 3
	// followed by three ConsumerInfo records.
	int size0 = is.read_long();
	value = new com.syrorio.jms.core.ConsumerInfo[size0];
	for (int i0 = 0; i0 < size0; i0++) {
		value[i0] = com.syrorio.jms.core.ConsumerInfoHelper.read(is);
	}

	return value;
    }

    /**
     * Write the ConsumerInfo[] to the stream.
     */
    public static void write(org.omg.CORBA.portable.OutputStream os, com.syrorio.jms.core.ConsumerInfo[] value) {

	os.write_long(value.length);
	for (int i0 = 0; i0 < value.length; i0++) {
		com.syrorio.jms.core.ConsumerInfoHelper.write(os, value[i0]);
	}

    }

    /**
     * extract a ConsumerInfo[] from the Any
     */
    public static com.syrorio.jms.core.ConsumerInfo[] extract(org.omg.CORBA.Any a) {
        return read(a.create_input_stream());
    }

    /**
     * Insert a ConsumerInfo[] into the Any.
     */
    public static void insert(org.omg.CORBA.Any a, com.syrorio.jms.core.ConsumerInfo[] value) {
        // The array is written to a scratch stream and then copied into the Any along with the
        // alias TypeCode.
        org.omg.CORBA.portable.OutputStream os = a.create_output_stream();
	a.type(type());
	write(os, value);
        a.read_value(os.create_input_stream(), type());
    }

    /**
     * Get the TypeCode for ConsumerInfo[].
     */
    public static org.omg.CORBA.TypeCode type() {
        if(_type == null) {
	    Class clz = (typeCodeClass == null
			  ? (typeCodeClass = loadClass("org.omg.CORBA.TypeCode"))
			  : typeCodeClass);
	    // No _active guard is used: the alias wraps an unbounded sequence (bound 0), and
	    // ConsumerInfoHelper.type() takes the same TypeCode class lock, which the holding thread
	    // can reenter.
	    synchronized(clz) {
	      if(_type == null) {
                org.omg.CORBA.TypeCode _tmp0 = null;
		_tmp0 = _orb().create_sequence_tc(0, com.syrorio.jms.core.ConsumerInfoHelper.type());
		_type = _orb().create_alias_tc(id(), "ConsumerInfoSeq", _tmp0);
	      }
	    }
	}
	return _type;
    }

    /**
     * Get the repository ID for ConsumerInfo[].
     *
     * @return  the string "IDL:com/syrorio/jms/core/ConsumerInfoSeq:1.0"
     */
    public static String id() {
	return "IDL:com/syrorio/jms/core/ConsumerInfoSeq:1.0";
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
