/*
 * CORBA helper for MessageClient object references. read unmarshals a reference and narrows it,
 * while write marshals it as a plain object reference. insert and extract carry references through
 * an Any. type() lazily builds an interface TypeCode under the shared TypeCode-class lock, and
 * narrow yields a typed client stub.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.TypeCode;

public final class MessageClientHelper {
    private static volatile TypeCode _type;
    private static final org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }
    public static com.syrorio.jms.core.MessageClient read(org.omg.CORBA.portable.InputStream _ip) {
        // Narrowing the unmarshalled reference means a reference that is not a MessageClient fails
        // with BAD_PARAM at read time.
        return narrow(_ip.read_Object());
    }
    public static void write(org.omg.CORBA.portable.OutputStream _op, com.syrorio.jms.core.MessageClient _value) {
        _op.write_Object(_value);
    }
    static Class typeCodeClass;
    public static TypeCode type() {
        if (_type == null) {
            Class clz;
            if (typeCodeClass == null) {
                clz = loadClass("org.omg.CORBA.TypeCode");
                typeCodeClass = clz;
            } else {
                clz = typeCodeClass;
            }
            synchronized (clz) {
                if (_type == null) {
                    // This interface TypeCode holds only the repository id and the name
                    // MessageClient.
                    _type = _orb().create_interface_tc(id(), "MessageClient");
                }
            }
        }
        return _type;
    }
    public static void insert(org.omg.CORBA.Any any, com.syrorio.jms.core.MessageClient _value) {
        org.omg.CORBA.portable.OutputStream _op = any.create_output_stream();
        any.type(type());
        write(_op, _value);
        any.read_value(_op.create_input_stream(), type());
    }
    public static com.syrorio.jms.core.MessageClient extract(org.omg.CORBA.Any any) {
        return read(any.create_input_stream());
    }
    public static String id() {
        return "IDL:com/syrorio/jms/core/MessageClient:1.0";
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class clientStubClass;
    /**
     * Loaded during class initialization, so a missing stub class stops this helper from
     * initializing at all.
     */
    private static Class _stubClass =
    clientStubClass == null ? (clientStubClass = loadClass("com.syrorio.jms.core._MessageClientStub")) : clientStubClass;
    /**
     * Returns null for null and passes an existing client stub through. Any other object must pass
     * the remote _is_a check for the client id, or BAD_PARAM is thrown.
     */
    public static MessageClient narrow(org.omg.CORBA.Object _obj) {
        if (_obj == null)
            return null;
        else if (_obj.getClass() == _stubClass)
            return (MessageClient) _obj;
        else if (!_obj._is_a(id()))
            throw new org.omg.CORBA.BAD_PARAM();
        com.syrorio.jms.core._MessageClientStub stub = null;
        try {
            stub = (com.syrorio.jms.core._MessageClientStub) _stubClass.newInstance ();
        } catch (Exception ex) {
            // Instantiation errors are reported as CORBA UNKNOWN with the original exception text.
            throw new org.omg.CORBA.UNKNOWN(ex.toString());
        }
        // The stub reuses the source object's delegate, so calls go to the same remote client over
        // the same ORB binding.
        stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) _obj)._get_delegate());
        return (MessageClient) stub;
    }
}
