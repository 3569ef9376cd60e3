/*
 * Marshals NamingContext references for CORBA: write and read use write_Object and read_Object,
 * read narrows the result, insert and extract route it through an Any, and type lazily builds an
 * interface type code.
 */
package com.syrorio.jbroker.api.naming;

/**
 * Helper class for : NamingContext
 *
 */
public final class NamingContextHelper {

    private static final org.omg.CORBA.ORB _orb () {
	return org.omg.CORBA.ORB.init();
    }
    public static void insert (final org.omg.CORBA.Any _a, final NamingContext _s) {
	org.omg.CORBA.portable.OutputStream _out = _a.create_output_stream ();
	_a.type (type ());
	write (_out,_s);
	_a.read_value (_out.create_input_stream (),type ());
    }
    public static NamingContext extract (final org.omg.CORBA.Any _a) {
	return read (_a.create_input_stream ());
    }
    private static volatile org.omg.CORBA.TypeCode _type;
    public static org.omg.CORBA.TypeCode type () {
	if (_type == null) {
		Class cls = typeCodeClass==null?
	    (typeCodeClass = loadClass("org.omg.CORBA.TypeCode")):
	    typeCodeClass;
	    synchronized (cls) {
		if (_type == null) {
			_type = ((org.omg.CORBA.ORB) _orb()).create_interface_tc(id(),"NamingContext");
		}
	    }
	}
	return _type;
    }
    public static String id () {
	return "IDL:com/syrorio/jbroker/api/naming/NamingContext:1.0";
    }

    public static void write (final org.omg.CORBA.portable.OutputStream _out, final NamingContext _s) {
	_out.write_Object (_s);
    }
    public static NamingContext read (final org.omg.CORBA.portable.InputStream _in) {
	return narrow (_in.read_Object ());
    }
    /**
     * Null stays null and an object already of the exact stub class is cast directly; otherwise
     * the object must answer _is_a for this id, or BAD_PARAM is thrown.
     */
    public static NamingContext narrow (org.omg.CORBA.Object _obj) {
	if (_obj == null) {
	    return null;
	} else if (_obj.getClass () == _stubClass) {
	    return (NamingContext) _obj;
	} else if (! _obj._is_a (id ())) {
	    throw new org.omg.CORBA.BAD_PARAM ();
	}
	// A new stub is created by reflection and given the source object's delegate, so both share
	// the same underlying reference; reflection failures become UNKNOWN.
	_NamingContextStub _stub = null;
	try {
	    _stub = (_NamingContextStub) _stubClass.newInstance ();
	} catch (Exception _e) {
	    throw new org.omg.CORBA.UNKNOWN (_e.toString ());
	}
	_stub._set_delegate (((org.omg.CORBA.portable.ObjectImpl) _obj)._get_delegate ());
	return (NamingContext) _stub;
    }
    /**
     * Runs during class initialization before namingContextStubClass is declared, but that field
     * has no initializer, so it is still null here and loadClass sets it; a missing stub class
     * raises NoClassDefFoundError.
     */
    private static Class _stubClass = NamingContextHelper.namingContextStubClass==null ? (NamingContextHelper.namingContextStubClass = loadClass("com.syrorio.jbroker.api.naming._NamingContextStub")) : NamingContextHelper.namingContextStubClass;
    static Class typeCodeClass;
    static Class namingContextStubClass;

 static Class loadClass(String className) {
	    try {
		return Class.forName(className);
	    } catch (ClassNotFoundException err) {
		throw new NoClassDefFoundError(err.getMessage());
	    }
	}
}
