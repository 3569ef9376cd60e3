package com.syrorio.jms.core;

/**
 * Encapsulates the configuration of a broker's router: target brokers
 * and routed topics.
 */
public final class RouterInfoHelper {

    private static volatile org.omg.CORBA.TypeCode _type;

    private static boolean _active;

    private static final org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    /**
     * Read a RouterInfo from the stream.
     */
    public static com.syrorio.jms.core.RouterInfo read(org.omg.CORBA.portable.InputStream is) {
	// Reads fields in the order write emits them: the target count and HostPort entries, then the
	// topic count and wide strings. Changing either side alone breaks the wire format.
	com.syrorio.jms.core.RouterInfo value = new com.syrorio.jms.core.RouterInfo();

	int _targets_len0 = is.read_long();
	value.targets = new com.syrorio.jms.core.HostPort[_targets_len0];
	for (int _i0 = 0; _i0 < _targets_len0; _i0++) {
		value.targets[_i0] = com.syrorio.jms.core.HostPortHelper.read(is);
	}

	int _topics_len0 = is.read_long();
	value.topics = new String[_topics_len0];
	for (int _i0 = 0; _i0 < _topics_len0; _i0++) {
		value.topics[_i0] = is.read_wstring();
	}

	return value;

    }

    /**
     * Write the RouterInfo to the stream.
     */
    public static void write(org.omg.CORBA.portable.OutputStream os, com.syrorio.jms.core.RouterInfo value) {

	// Both arrays must be non-null. An empty array is written as a zero count.
	os.write_long(value.targets.length);
	for (int _i0 = 0; _i0 < value.targets.length; _i0++) {
		com.syrorio.jms.core.HostPortHelper.write(os, value.targets[_i0]);
	}

	os.write_long(value.topics.length);
	for (int _i0 = 0; _i0 < value.topics.length; _i0++) {
		os.write_wstring(value.topics[_i0]);
	}

    }

    /**
     * extract a RouterInfo from the Any
     */
    public static com.syrorio.jms.core.RouterInfo extract(org.omg.CORBA.Any a) {
        return read(a.create_input_stream());
    }

    /**
     * Insert a RouterInfo into the Any.
     */
    public static void insert(org.omg.CORBA.Any a, com.syrorio.jms.core.RouterInfo value) {
        org.omg.CORBA.portable.OutputStream os = a.create_output_stream();
	// The Any gets its type first; the value is then written and read back into it under that
	// type.
	a.type(type());
	write(os, value);
        a.read_value(os.create_input_stream(), type());
    }

    /**
     * Get the TypeCode for RouterInfo.
     */
    public static org.omg.CORBA.TypeCode type() {
        // Built once and cached. The null check is repeated under a lock on the TypeCode class so
        // concurrent callers build it only once.
        if(_type == null) {
	    Class clz = (typeCodeClass == null
			  ? (typeCodeClass = loadClass("org.omg.CORBA.TypeCode"))
			  : typeCodeClass);
	    synchronized(clz) {
	      if(_type == null) {
		// _active is set while the struct type is being built. A re-entrant call gets a recursive
		// reference by repository ID instead of recursing without end.
		if(_active) {
		    return _orb().create_recursive_tc(id());

		} else {
		    _active = true;
                    org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember[2];
                    org.omg.CORBA.TypeCode _tcOf_members0 = null;
		    // A sequence bound of 0 means unbounded.
		    _tcOf_members0 = _orb().create_sequence_tc(0, com.syrorio.jms.core.HostPortHelper.type());
		    _members0[0] = new org.omg.CORBA.StructMember(
					  "targets",
					  _tcOf_members0,
					  null);
		    _tcOf_members0 = _orb().create_sequence_tc(0, _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_wstring));
		    _members0[1] = new org.omg.CORBA.StructMember(
					  "topics",
					  _tcOf_members0,
					  null);
		    _type = _orb().create_struct_tc(id(), "RouterInfo", _members0);
		    _active = false;
		}
	      }
	    }
	}
	return _type;
    }

    /**
     * Get the repository ID for RouterInfo.
     *
     * @return  the string "IDL:com/syrorio/jms/core/RouterInfo:1.0"
     */
    public static String id() {
	return "IDL:com/syrorio/jms/core/RouterInfo:1.0";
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
