/*
 * Moves Mode values through CORBA. write sends the int code as an IDL long, and read turns it back
 * into the shared constant. insert and extract wrap that same path in an Any. The enum TypeCode is
 * built once, lazily, with a double check on the volatile field under a lock on the TypeCode class
 * object.
 */
package com.syrorio.jms.core;

/**
 * Helper class for : Mode
 */
public final class ModeHelper {

    private static final org.omg.CORBA.ORB _orb () {
	return org.omg.CORBA.ORB.init();
    }
    public static void insert (org.omg.CORBA.Any _a, Mode _s) {
	org.omg.CORBA.portable.OutputStream _out = _a.create_output_stream ();
	_a.type (type ());
	write (_out, _s);
	// Reading the written stream back loads the value into the Any together with its type.
	_a.read_value (_out.create_input_stream (), type ());
    }
    public static Mode extract (org.omg.CORBA.Any _a) {
	return read (_a.create_input_stream ());
    }
    private static volatile org.omg.CORBA.TypeCode _type;
    public static org.omg.CORBA.TypeCode type () {
	// The unlocked check skips the lock once the TypeCode is built, and the check inside the lock
	// keeps two threads from both creating it.
	if (_type == null) {
		Class cls = typeCodeClass==null?
	    (typeCodeClass = loadClass("org.omg.CORBA.TypeCode")):
	    typeCodeClass;
	    synchronized (cls) {
		if (_type == null) {
			// The order of the names matters: index 0 is CLIENT_PULL and index 1 is SERVER_PUSH,
			// matching Mode's int codes.
			_type = _orb().create_enum_tc(id(),"Mode",new String[]{"CLIENT_PULL","SERVER_PUSH"});
		}
	    }
	}
	return _type;
    }
    public static String id () {
	return "IDL:com/syrorio/jms/core/Mode:1.0";
    }

    public static void write (org.omg.CORBA.portable.OutputStream _out, Mode _s) {
	// Marshalled as its int code with write_long.
	_out.write_long (_s.value ());
    }
    public static Mode read (org.omg.CORBA.portable.InputStream _in) {
	// Codes other than 0 and 1 raise BAD_PARAM through from_int.
	return Mode.from_int (_in.read_long ());
    }
    static Class typeCodeClass;

    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException err) {
	    // A missing class surfaces as an Error, not a checked exception.
	    throw new NoClassDefFoundError(err.getMessage());
	}
    }
}
