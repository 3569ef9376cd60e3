/*
 * Marshals AccessPolicy for CORBA by writing its seven Access fields in a fixed order through
 * AccessHelper and reading them back in the same order into a new struct. insert and extract route
 * the struct through an Any, and type lazily builds a struct type code whose members reuse the
 * Access enum type code. All type codes come from the no-argument ORB.init() singleton.
 */
package com.syrorio.jbroker.api.naming;

/**
 * Helper class for : AccessPolicy
 *
 */
public final class AccessPolicyHelper {

    private static final org.omg.CORBA.ORB _orb () {
	return org.omg.CORBA.ORB.init();
    }
    public static void insert (
	org.omg.CORBA.Any _a,
	AccessPolicy _s) {
	org.omg.CORBA.portable.OutputStream _out = _a.create_output_stream ();
	_a.type (type ());
	write (_out,_s);
	_a.read_value (_out.create_input_stream (),type ());
    }
    public static AccessPolicy extract (final org.omg.CORBA.Any _a) {
	return read (_a.create_input_stream ());
    }
    private static volatile org.omg.CORBA.TypeCode _type;
    private static boolean _active;
    public static org.omg.CORBA.TypeCode type () {
	if (_type == null) {
		Class cls = typeCodeClass==null?
	    (typeCodeClass = loadClass("org.omg.CORBA.TypeCode")):
	    typeCodeClass;
	    // Synchronized locks are reentrant, so the nested AccessHelper.type calls below can take
	    // the same TypeCode class lock without deadlock.
	    synchronized (cls) {
		if (_type == null) {
			// Other threads wait at the lock, so a true flag here means this thread has re-entered
			// type during the build below, and it gets a recursive placeholder instead of looping.
			if (AccessPolicyHelper._active) {
				return ((org.omg.CORBA.ORB) _orb()).create_recursive_tc(id());
			}
			AccessPolicyHelper._active = true;
			// Member order must match the write and read order, from read_binding to add_context,
			// since the type code describes the same stream layout.
			org.omg.CORBA.StructMember[] _members = new org.omg.CORBA.StructMember[7];
			org.omg.CORBA.TypeCode _tcOf_members = null;
			_tcOf_members = com.syrorio.jbroker.api.naming.AccessHelper.type ();
			_members[0] = new org.omg.CORBA.StructMember(
				"read_binding",
				_tcOf_members,
				null);
			_tcOf_members = com.syrorio.jbroker.api.naming.AccessHelper.type ();
			_members[1] = new org.omg.CORBA.StructMember(
				"write_binding",
				_tcOf_members,
				null);
			_tcOf_members = com.syrorio.jbroker.api.naming.AccessHelper.type ();
			_members[2] = new org.omg.CORBA.StructMember(
				"delete_binding",
				_tcOf_members,
				null);
			_tcOf_members = com.syrorio.jbroker.api.naming.AccessHelper.type ();
			_members[3] = new org.omg.CORBA.StructMember(
				"add_binding",
				_tcOf_members,
				null);
			_tcOf_members = com.syrorio.jbroker.api.naming.AccessHelper.type ();
			_members[4] = new org.omg.CORBA.StructMember(
				"create_context",
				_tcOf_members,
				null);
			_tcOf_members = com.syrorio.jbroker.api.naming.AccessHelper.type ();
			_members[5] = new org.omg.CORBA.StructMember(
				"delete_context",
				_tcOf_members,
				null);
			_tcOf_members = com.syrorio.jbroker.api.naming.AccessHelper.type ();
			_members[6] = new org.omg.CORBA.StructMember(
				"add_context",
				_tcOf_members,
				null);
			_type = ((org.omg.CORBA.ORB) _orb()).create_struct_tc(
				AccessPolicyHelper.id (),
				"AccessPolicy",
				_members);
			 _active = false;
		}
	    }
	}
	return _type;
    }
    public static void write (
	final org.omg.CORBA.portable.OutputStream _out, 
	final AccessPolicy _s) {
	// Each field becomes one long, so ALL, NONE and then five REALM values go out as 0, 1, 2, 2,
	// 2, 2, 2; a null field throws NullPointerException.
	com.syrorio.jbroker.api.naming.AccessHelper.write (_out,_s.read_binding);
	com.syrorio.jbroker.api.naming.AccessHelper.write (_out,_s.write_binding);
	com.syrorio.jbroker.api.naming.AccessHelper.write (_out,_s.delete_binding);
	com.syrorio.jbroker.api.naming.AccessHelper.write (_out,_s.add_binding);
	com.syrorio.jbroker.api.naming.AccessHelper.write (_out,_s.create_context);
	com.syrorio.jbroker.api.naming.AccessHelper.write (_out,_s.delete_context);
	com.syrorio.jbroker.api.naming.AccessHelper.write (_out,_s.add_context);
    }
    /**
     * Reads exactly seven longs; any one outside 0 to 2 makes AccessHelper.read throw BAD_PARAM,
     * and no partial struct is returned.
     */
    public static AccessPolicy read (final org.omg.CORBA.portable.InputStream _in) {
	AccessPolicy _r = new AccessPolicy ();
	_r.read_binding = AccessHelper.read (_in);
	_r.write_binding = AccessHelper.read (_in);
	_r.delete_binding = AccessHelper.read (_in);
	_r.add_binding = AccessHelper.read (_in);
	_r.create_context = AccessHelper.read (_in);
	_r.delete_context = AccessHelper.read (_in);
	_r.add_context = AccessHelper.read (_in);
	return _r;
    }
    public static String id () {
	return "IDL:com/syrorio/jbroker/api/naming/AccessPolicy:1.0";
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
