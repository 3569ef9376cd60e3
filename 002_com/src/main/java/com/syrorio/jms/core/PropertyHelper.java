/*
 * Marshals the Property struct as two wide strings, name first and then value, and wraps it in
 * CORBA Any values. type lazily builds and caches a struct TypeCode whose two wstring members
 * follow that same order, so the TypeCode and the stream layout agree.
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
 * Helper class for the structure type Property.
 */
public final class PropertyHelper {
    private static volatile TypeCode _type;

    private static final ORB _orb() {
        return org.omg.CORBA.ORB.init();
    }

    /**
     * Set while the struct TypeCode is being built; a nested type() call on the same thread, which
     * already holds the lock, gets a recursive TypeCode by repository id instead of starting the
     * build again.
     */
    private static boolean _active = false;

    public PropertyHelper() {
    }

    /**
     * Writes name, then value, both as wide strings; read() must take them in this same order.
     */
    public static void write(final OutputStream out, final Property s) {
        out.write_wstring(s.name);

        out.write_wstring(s.value);
    }

    public static Property read(final InputStream in) {
        final Property s = new Property();

        s.name = in.read_wstring();

        s.value = in.read_wstring();

        return s;
    } // read()

    public static TypeCode type() {
        Class theClass = null;
        // Once the TypeCode is cached no lock is taken; the check repeated under the lock on the
        // TypeCode class keeps racing threads from building it twice.
        if (_type == null) {
            Class class1 = typeCodeClass;
            if (class1 == null) {
                theClass = classForName("org.omg.CORBA.TypeCode");
                class1 = typeCodeClass = theClass;
            }
            synchronized (class1) {
                if (_type == null) {
                    if (_active) {
                        return _orb().create_recursive_tc(PropertyHelper.id());
                    }

                    _active = true;

                    // Member order must stay name then value to match write and read.
                    StructMember[] members = new StructMember[] {
                            new StructMember("name", _orb()
                                    .get_primitive_tc(TCKind.tk_wstring), null),
                            new StructMember("value", _orb()
                                    .get_primitive_tc(TCKind.tk_wstring), null), };

                    _type = _orb().create_struct_tc(PropertyHelper.id(), "Property",
                            members);

                    _active = false;
                }
            }
        }
        return _type;
    } // type()

    public static void insert(final Any a, final Property s) {
        final OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, s);
        // The struct is written into a scratch stream and read back into the Any under the struct
        // TypeCode.
        a.read_value(out.create_input_stream(), type());
    }

    public static Property extract(final Any a) {
        final InputStream in = a.create_input_stream();
        return read(in);
    } // extract()

    public static String id() {
        return "IDL:com/syrorio/jms/core/Property:1.0";
    } // id()

    static Class typeCodeClass;

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {

            // A missing class becomes an unchecked NoClassDefFoundError, so type() declares no
            // checked exception.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    } // classForName()

} // end of class PropertyHelper
