/*
 * Marshals a byte array as an unbounded CORBA octet sequence, under an alias TypeCode named
 * Identity. write and read move a length prefix followed by raw octets. insert and extract wrap
 * them for an Any. The TypeCode is built once and cached behind a double-checked lock.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class IdentityHelper {
    private static volatile TypeCode _type;

    private static final ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    public IdentityHelper() {
    }

    /**
     * Writes the count, then the octets in one bulk call. For example, 3 bytes become long 3
     * followed by those 3 octets. A null array throws NullPointerException.
     */
    public static void write(final OutputStream out, final byte[] s) {
        int len = s.length;
        out.write_long(len);
        out.write_octet_array(s, 0, len);
    }

    /**
     * Allocates exactly the prefixed count and fills it in one bulk read, so a count of 0 returns
     * an empty array.
     */
    public static byte[] read(final InputStream in) {
        int len = in.read_long();
        byte[] s = new byte[len];
        in.read_octet_array(s, 0, len);

        return s;
    } // read()

    /**
     * The element is the primitive octet TypeCode. Bound 0 makes the sequence unbounded, and the
     * alias adds the Identity repository id.
     */
    public static TypeCode type() {
        Class theClass = null;
        if (_type == null) {
            Class class1 = typeCodeClass;
            if (class1 == null) {
                theClass = classForName("org.omg.CORBA.TypeCode");
                class1 = typeCodeClass = theClass;
            }
            synchronized (class1) {
                if (_type == null) {
                    TypeCode comp = _orb().get_primitive_tc(TCKind.tk_octet);
                    comp = _orb().create_sequence_tc(0, comp); // A sequence with no bound.

                    _type = _orb().create_alias_tc(IdentityHelper.id(), "Identity", comp);
                }
            }
        }
        return _type;
    } // type()

    /**
     * Value bytes are written into the Any's own stream, then read back into it as its value.
     */
    public static void insert(final Any a, final byte[] s) {
        final OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, s);
        a.read_value(out.create_input_stream(), type());
    }

    public static byte[] extract(final Any a) {
        final InputStream in = a.create_input_stream();

        return read(in);
    } // extract()

    public static String id() {
        return "IDL:com/syrorio/jms/core/Identity:1.0";
    } // id()

    static Class typeCodeClass;

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {

            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    } // classForName()

} // end of class IdentityHelper
