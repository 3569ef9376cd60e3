/*
 * Marshals arrays of SubscriberInfo as a length-prefixed sequence: a long count, then each element
 * in SubscriberInfoHelper's two-wstring layout. For two subscribers, the stream holds the count 2
 * followed by four wide strings. type wraps an unbounded sequence TypeCode of
 * SubscriberInfoHelper.type in an alias named SubscriberInfoSeq. That alias is built once under a
 * lock on the TypeCode class and cached in a volatile field. insert and extract move whole arrays
 * through an Any.
 */
package com.syrorio.jms.core;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class SubscriberInfoSeqHelper
{
    private static final ORB _orb() {
        return ORB.init();
    }
    
    public static SubscriberInfo[] read(final InputStream inputStream) {
        // A negative count is rejected with MARSHAL before any element is decoded; 0 gives an
        // empty array.
        final int capacity = inputStream.read_long();
        if (capacity < 0) {
            throw new MARSHAL();
        }
        final List list = new ArrayList();
        for (int i = 0; i < capacity; ++i) {
            list.add(SubscriberInfoHelper.read(inputStream));
        }
        return (SubscriberInfo[]) list.toArray(new SubscriberInfo[list.size()]);
    }
    
    /**
     * A null array throws NullPointerException at once. A null element throws inside
     * SubscriberInfoHelper.write, and the elements before it stay in the stream.
     */
    public static void write(final OutputStream outputStream, final SubscriberInfo[] array) {
        final int length = array.length;
        outputStream.write_long(length);
        for (int i = 0; i < length; ++i) {
            SubscriberInfoHelper.write(outputStream, array[i]);
        }
    }
    
    private static volatile TypeCode _type;
    static Class typeCodeClass;
    
    public static TypeCode type() {
        Class typeCodeClass = null;
        if (SubscriberInfoSeqHelper._type == null) {
            if (SubscriberInfoSeqHelper.typeCodeClass == null) {
                typeCodeClass = classForName("org.omg.CORBA.TypeCode");
                SubscriberInfoSeqHelper.typeCodeClass = typeCodeClass;
            }
            else {
                typeCodeClass = SubscriberInfoSeqHelper.typeCodeClass;
            }
            synchronized (typeCodeClass) {
                if (SubscriberInfoSeqHelper._type == null) {
                    // Building the element TypeCode enters SubscriberInfoHelper's lock on the same
                    // TypeCode class object while this one is held. The lock is reentrant, so the
                    // nesting does not block.
                    final TypeCode code = _orb().create_sequence_tc(0, SubscriberInfoHelper.type());
                    SubscriberInfoSeqHelper._type = _orb().create_alias_tc(id(), "SubscriberInfoSeq", code);
                }
            }
        }
        return SubscriberInfoSeqHelper._type;
    }
    
    /**
     * Type is set before the value is read back, matching the other helpers' insert order.
     */
    public static void insert(final Any any, final SubscriberInfo[] array) {
        final OutputStream sout = any.create_output_stream();
        any.type(type());
        write(sout, array);
        any.read_value(sout.create_input_stream(), type());
    }
    
    public static SubscriberInfo[] extract(final Any any) {
        return read(any.create_input_stream());
    }
    
    /**
     * Repository id used both for the alias TypeCode and by callers identifying this type.
     */
    public static String id() {
        return "IDL:com/syrorio/jms/core/SubscriberInfoSeq:1.0";
    }
    
    static Class classForName(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cfne) {
            throw new NoClassDefFoundError(cfne.getMessage());
        }
    }
}
