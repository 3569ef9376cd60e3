/*
 * Marshals arrays of Property as a CORBA sequence. write emits a 32-bit count and then each
 * element through PropertyHelper, and read rebuilds the array in that same order. type builds an
 * alias TypeCode over an unbounded sequence of the Property struct TypeCode on first use and
 * caches it in a volatile field. insert and extract move an array into and out of an Any using
 * that type and the same stream format.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the sequence type Properties.
 */
public final class PropertiesHelper {

    private static volatile TypeCode _type;

    private static final ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    public PropertiesHelper() {
    }

    /**
     * Writes the element count as a 32-bit long, then each Property in order; an empty array
     * writes only the count 0.
     */
    public static void write(final OutputStream out, final Property[] s) {
        int len = s.length;
        out.write_long(len);
        for (int i = 0; i < len; i++) {
            PropertyHelper.write(out, s[i]);
        }
    }

    public static Property[] read(final InputStream in) {
        // The count read first sizes the array, so a zero count returns an empty array without
        // reading any elements.
        int len = in.read_long();
        Property[] s = new Property[len];
        for (int i = 0; i < len; i++) {
            s[i] = PropertyHelper.read(in);
        }

        return s;
    } // read()

    public static TypeCode type() {
        Class theClass = null;
        if (_type == null) {
            Class class1 = typeCodeClass;
            if (class1 == null) {
                theClass = classForName("org.omg.CORBA.TypeCode");
                class1 = typeCodeClass = theClass;
            }
            // The null check is repeated under a lock on the TypeCode class, so concurrent first
            // callers build the type only once and later callers skip the lock.
            synchronized (class1) {
                if (_type == null) {
                    TypeCode comp = PropertyHelper.type();

                    comp = _orb().create_sequence_tc(0, comp); // A sequence with no bound.

                    _type = _orb().create_alias_tc(PropertiesHelper.id(), "Properties",
                            comp);
                }
            }
        }
        return _type;
    } // type()

    public static void insert(final Any a, final Property[] s) {
        final OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, s);
        // The Any is given its type before the value is written, and the written bytes are then
        // read back into the Any under that same type.
        a.read_value(out.create_input_stream(), type());
    }

    public static Property[] extract(final Any a) {
        final InputStream in = a.create_input_stream();

        return read(in);
    } // extract()

    public static String id() {
        return "IDL:com/syrorio/jms/core/Properties:1.0";
    } // id()

    static Class typeCodeClass;

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {

            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    } // classForName()

} // end of class PropertiesHelper
