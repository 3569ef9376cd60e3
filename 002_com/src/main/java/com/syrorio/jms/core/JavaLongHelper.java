/*
 * CORBA helper for the IDL alias JavaLong, an alias of long long. It reads and writes a Java long
 * as one 64-bit value on portable streams and moves it into and out of an Any. The alias TypeCode
 * is built once, on the first call to type().
 */
package com.syrorio.jms.core;

import org.omg.CORBA.TypeCode;

public final class JavaLongHelper {
    /**
     * Cached alias TypeCode; volatile so the double-checked build in type() hands other threads a
     * fully built instance.
     */
    private static volatile TypeCode _type;
    private static final org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }
    public static long read(org.omg.CORBA.portable.InputStream _ip) {
        return _ip.read_longlong();
    }
    public static void write(org.omg.CORBA.portable.OutputStream _op, long _value) {
        _op.write_longlong(_value);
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
            // Every helper here locks the TypeCode class object, so they share one monitor. The
            // second null check stops a thread that waited on the lock from building the TypeCode
            // again.
            synchronized (clz) {
                if (_type == null) {
                    TypeCode _memType = _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong);
                    _type = (TypeCode) _orb().create_alias_tc(id(), "JavaLong", _memType);
                }
            }
        }
        return _type;
    }
    public static void insert(org.omg.CORBA.Any any, long _value) {
        org.omg.CORBA.portable.OutputStream _op = any.create_output_stream();
        any.type(type());
        write(_op, _value);
        // The value is written to a scratch stream and the Any then reads it back under the alias
        // TypeCode, so the Any ends up holding both the encoded value and its type.
        any.read_value(_op.create_input_stream(), type());
    }
    public static long extract(org.omg.CORBA.Any any) {
        return read(any.create_input_stream());
    }
    public static String id() {
        return "IDL:com/syrorio/jms/core/JavaLong:1.0";
    }

    /**
     * A missing class is turned into NoClassDefFoundError, an unchecked Error, so type() needs no
     * checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
