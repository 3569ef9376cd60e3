/*
 * Marshals the Access enum for CORBA: write and read carry it as one long holding its value,
 * insert and extract move it through an Any, and type lazily builds an enum type code whose three
 * labels follow the value order.
 */
package com.syrorio.jbroker.api.naming;

/**
 * Helper class for : Access
 *
 */
public final class AccessHelper {

    private static final org.omg.CORBA.ORB _orb () {
	return org.omg.CORBA.ORB.init();
    }
    public static void insert (org.omg.CORBA.Any _a, Access _s) {
	org.omg.CORBA.portable.OutputStream _out = _a.create_output_stream ();
	_a.type (type ());
	write (_out, _s);
	_a.read_value (_out.create_input_stream (), type ());
    }
    public static Access extract (org.omg.CORBA.Any _a) {
	return read (_a.create_input_stream ());
    }
    /**
     * Built once under double-checked locking; the volatile field lets the unlocked first check
     * see a fully created type code.
     */
    private static volatile org.omg.CORBA.TypeCode _type;
    public static org.omg.CORBA.TypeCode type () {
	if (_type == null) {
		Class cls = typeCodeClass==null?
	    (typeCodeClass = loadClass("org.omg.CORBA.TypeCode")):
	    typeCodeClass;
	    synchronized (cls) {
		if (_type == null) {
			_type = ((org.omg.CORBA.ORB) _orb()).create_enum_tc(id(),"Access",new String[]{"ALL","NONE","REALM"});
		}
	    }
	}
	return _type;
    }
    public static String id () {
	return "IDL:com/syrorio/jbroker/api/naming/Access:1.0";
    }

    public static void write (org.omg.CORBA.portable.OutputStream _out, Access _s) {
	_out.write_long (_s.value ());
    }
    public static Access read (org.omg.CORBA.portable.InputStream _in) {
	// An unknown wire value, such as 3, makes from_int throw BAD_PARAM.
	return Access.from_int (_in.read_long ());
    }
    static Class typeCodeClass;

 static Class loadClass(String className) {
	    try {
		return Class.forName(className);
	    } catch (ClassNotFoundException err) {
		throw new NoClassDefFoundError(err.getMessage());
	    }
	}
}
