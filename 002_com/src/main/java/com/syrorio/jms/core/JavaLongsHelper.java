/*
 * CORBA helper for the IDL alias JavaLongs, an unbounded sequence of long long mapped to long[].
 * On the wire the array is a 32-bit element count followed by one 64-bit value per element. insert
 * and extract move arrays into and out of an Any, and type() builds the alias-of-sequence TypeCode
 * once.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.TypeCode;

public final class JavaLongsHelper {
    private static volatile TypeCode _type;
    private static final org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }
    public static long[] read(org.omg.CORBA.portable.InputStream _ip) {
        // The count comes first; a negative count from the stream makes the array allocation below
        // throw NegativeArraySizeException.
        int _len0 = _ip.read_long();
        long[] _array = new long[_len0];
        for (int _o1 = 0;_o1 < _array.length; ++_o1)
            _array[_o1] = _ip.read_longlong();
        return _array;
    }
    public static void write(org.omg.CORBA.portable.OutputStream _op, long[] _value) {
        final int _len0 = _value.length;
        // For {5, 7} this writes the count 2, then the values 5 and 7 as two 64-bit longs.
        _op.write_long(_len0);
        for (int _i0 = 0;_i0 < _len0; ++_i0) {
            _op.write_longlong(_value[_i0]);
        }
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
                    TypeCode _memType = _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong);
                    // A bound of 0 marks the sequence as unbounded, so any array length fits the
                    // type.
                    _memType = _orb().create_sequence_tc(0, _memType);
                    _type = (TypeCode) _orb().create_alias_tc(id(), "JavaLongs", _memType);
                }
            }
        }
        return _type;
    }
    public static void insert(org.omg.CORBA.Any any, long[] _value) {
        org.omg.CORBA.portable.OutputStream _op = any.create_output_stream();
        any.type(type());
        write(_op, _value);
        // The Any reads back the freshly written bytes, so later changes to the source array do
        // not reach it.
        any.read_value(_op.create_input_stream(), type());
    }
    public static long[] extract(org.omg.CORBA.Any any) {
        return read(any.create_input_stream());
    }
    public static String id() {
        return "IDL:com/syrorio/jms/core/JavaLongs:1.0";
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
