/*
 * CORBA helper for the IDL alias MessageEnvelope, an unbounded sequence of EnvelopMember mapped to
 * an array. The array is marshalled as a 32-bit count followed by each member. Each member is
 * encoded by EnvelopMemberHelper, which this helper also calls to build its own TypeCode. insert
 * and extract move envelopes into and out of an Any.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.TypeCode;

public final class MessageEnvelopeHelper {
    private static volatile TypeCode _type;
    private static final org.omg.CORBA.ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }
    public static com.syrorio.jms.core.EnvelopMember[] read(org.omg.CORBA.portable.InputStream _ip) {
        // A negative count read from the stream makes the array allocation throw
        // NegativeArraySizeException before any member is read.
        int _len0 = _ip.read_long();
        com.syrorio.jms.core.EnvelopMember[] _array = new com.syrorio.jms.core.EnvelopMember[_len0];
        for (int _o1 = 0;_o1 < _array.length; ++_o1)
            _array[_o1] = com.syrorio.jms.core.EnvelopMemberHelper.read(_ip);
        return _array;
    }
    public static void write(org.omg.CORBA.portable.OutputStream _op, com.syrorio.jms.core.EnvelopMember[] _value) {
        final int _len0 = _value.length;
        _op.write_long(_len0);
        for (int _i0 = 0;_i0 < _len0; ++_i0) {
            // Members are written in array order, and read rebuilds them in the same order; a
            // two-member envelope is the count 2 followed by the two encoded members.
            com.syrorio.jms.core.EnvelopMemberHelper.write(_op, _value[_i0]);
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
                    // The member TypeCode is built or fetched first, so it is wrapped as an
                    // unbounded sequence and then aliased.
                    TypeCode _memType = com.syrorio.jms.core.EnvelopMemberHelper.type();
                    _memType = _orb().create_sequence_tc(0, _memType);
                    _type = (TypeCode) _orb().create_alias_tc(id(), "MessageEnvelope", _memType);
                }
            }
        }
        return _type;
    }
    public static void insert(org.omg.CORBA.Any any, com.syrorio.jms.core.EnvelopMember[] _value) {
        org.omg.CORBA.portable.OutputStream _op = any.create_output_stream();
        any.type(type());
        write(_op, _value);
        // The Any reads back the just-written bytes, so it keeps its own encoded copy of the
        // envelope.
        any.read_value(_op.create_input_stream(), type());
    }
    public static com.syrorio.jms.core.EnvelopMember[] extract(org.omg.CORBA.Any any) {
        return read(any.create_input_stream());
    }
    public static String id() {
        return "IDL:com/syrorio/jms/core/MessageEnvelope:1.0";
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
