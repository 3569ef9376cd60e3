/*
 * Marshals a sequence of wide strings to and from CORBA streams and Any values. read and write
 * share one layout: a long count, then one wstring per element. insert and extract carry that
 * layout through an Any. type builds an alias TypeCode named StringSeq over an unbounded wstring
 * sequence, under the repository id from id. The TypeCode is built once under a lock on the
 * TypeCode class object and then served from a volatile field.
 */
package com.syrorio.jms.core;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class StringSeqHelper
{
    private static final ORB _orb() {
        return ORB.init();
    }
    
    public static String[] read(final InputStream inputStream) {
        // The count comes first on the wire. A negative count cannot be a length, so it fails with
        // MARSHAL before any element is read; a count of 0 yields an empty array.
        final int capacity = inputStream.read_long();
        if (capacity < 0) {
            throw new MARSHAL();
        }
        final List list = new ArrayList();
        for (int i = 0; i < capacity; ++i) {
            list.add(inputStream.read_wstring());
        }
        return (String[]) list.toArray(new String[list.size()]);
    }
    
    /**
     * Writes array.length as a long and then each element as a wstring, which is exactly the
     * layout read expects. A null array throws NullPointerException before anything is written.
     */
    public static void write(final OutputStream outputStream, final String[] array) {
        final int length = array.length;
        outputStream.write_long(length);
        for (int i = 0; i < length; ++i) {
            outputStream.write_wstring(array[i]);
        }
    }
    
    private static volatile TypeCode _type;
    static Class typeCodeClass;
    
    public static TypeCode type() {
        Class typeCodeClass = null;
        // Fast path: once _type is set, the volatile read returns it without taking the lock.
        if (StringSeqHelper._type == null) {
            if (StringSeqHelper.typeCodeClass == null) {
                typeCodeClass = classForName("org.omg.CORBA.TypeCode");
                StringSeqHelper.typeCodeClass = typeCodeClass;
            }
            else {
                typeCodeClass = StringSeqHelper.typeCodeClass;
            }
            // The second check under the lock means a thread that waited behind the builder
            // returns the finished TypeCode instead of building another one.
            synchronized (typeCodeClass) {
                if (StringSeqHelper._type == null) {
                    // A bound of 0 makes the sequence unbounded.
                    final TypeCode code = _orb().create_sequence_tc(0, _orb().get_primitive_tc(TCKind.tk_wstring));
                    StringSeqHelper._type = _orb().create_alias_tc(id(), "StringSeq", code);
                }
            }
        }
        return StringSeqHelper._type;
    }
    
    /**
     * The Any's type is set first and the array is written into a stream created by the Any. The
     * Any then reads the value back from that stream's input side, so it ends up holding both the
     * StringSeq TypeCode and the marshalled data.
     */
    public static void insert(final Any any, final String[] array) {
        final OutputStream sout = any.create_output_stream();
        any.type(type());
        write(sout, array);
        any.read_value(sout.create_input_stream(), type());
    }
    
    /**
     * Decodes the Any's contents using the count-then-wstrings layout of read.
     */
    public static String[] extract(final Any any) {
        return read(any.create_input_stream());
    }
    
    public static String id() {
        return "IDL:com/syrorio/jms/core/StringSeq:1.0";
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so type needs no
     * checked-exception handling.
     */
    static Class classForName(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cfne) {
            throw new NoClassDefFoundError(cfne.getMessage());
        }
    }
}
