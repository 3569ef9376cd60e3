/*
 * Marshals a host/port struct into and out of CORBA streams and Any values, and builds its CORBA
 * TypeCode. The write and read methods work as a pair: the fields travel as a wide string followed
 * by a 32-bit long, in that fixed order. The insert and extract methods wrap that pair for an Any.
 * The type method creates the TypeCode lazily, caches it in a static field and shares it across
 * threads.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper class for the structure type HostPort.
 */
public final class HostPortHelper {
    /**
     * Cached struct TypeCode; it stays null until the first call to type().
     */
    private static volatile TypeCode _type;

    private static final ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    /**
     * Set while type() is building the struct TypeCode, so that a nested call returns a recursive
     * TypeCode instead of building again.
     */
    private static boolean _active = false;

    public HostPortHelper() {
    }

    
    /**
     * Field order must match read(): host first, then port.
     */
    public static void write(final OutputStream out, final HostPort s) {
        out.write_wstring(s.host);

        out.write_long(s.port);
    }

    public static HostPort read(final InputStream in) {
        final HostPort s = new HostPort();

        s.host = in.read_wstring();

        s.port = in.read_long();

        return s;
    } // read()

    /**
     * Double-checked lazy creation, locked on the TypeCode Class object. The outer null test skips
     * the lock once the cache is filled, and the inner test stops a second thread from building it
     * again.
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
                    if (_active) {
                        return _orb().create_recursive_tc(HostPortHelper.id()); // Handles recursive definition of
                        // HostPort
                    }

                    _active = true;

                    StructMember[] members = new StructMember[] {
                            new StructMember("host", _orb()
                                    .get_primitive_tc(TCKind.tk_wstring), null),
                            new StructMember("port", _orb()
                                    .get_primitive_tc(TCKind.tk_long), null), };

                    _type = _orb().create_struct_tc(HostPortHelper.id(), "HostPort",
                            members);

                    _active = false;
                }
            }
        }
        return _type;
    } // type()

    /**
     * Sets the Any's TypeCode, marshals the struct into the Any's own output stream, then loads
     * those bytes back into the Any as its value.
     */
    public static void insert(final Any a, final HostPort s) {
        final OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, s);
        a.read_value(out.create_input_stream(), type());
    }

    /**
     * Reads the fields straight from the Any's stream in write() order.
     */
    public static HostPort extract(final Any a) {
        final InputStream in = a.create_input_stream();
        return read(in);
    } // extract()

    public static String id() {
        return "IDL:com/syrorio/jms/core/HostPort:1.0";
    } // id()

    static Class typeCodeClass;

    /**
     * Turns a missing class into a NoClassDefFoundError, which is unchecked, so type() declares no
     * checked exception.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {

            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    } // classForName()

} // end of class HostPortHelper
