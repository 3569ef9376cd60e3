/*
 * Marshals SubscriberInfo structs. read and write move name and then clientId as two wstrings,
 * always in that order, and insert and extract carry a struct through an Any. type builds a struct
 * TypeCode with those two wstring members under id's repository id, caches it in a volatile field,
 * and builds it under a lock on the TypeCode class. The _active flag marks the span of that build,
 * so a re-entrant call made meanwhile gets a recursive TypeCode reference instead of starting
 * again.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class SubscriberInfoHelper
{
    private static final ORB _orb() {
        return ORB.init();
    }
    
    /**
     * Fields are read in the order write emits them; swapping either side would put clientId into
     * name.
     */
    public static SubscriberInfo read(final InputStream inputStream) {
        final SubscriberInfo subscriberInfo = new SubscriberInfo();
        subscriberInfo.name = inputStream.read_wstring();
        subscriberInfo.clientId = inputStream.read_wstring();
        return subscriberInfo;
    }
    
    /**
     * A null subscriberInfo throws NullPointerException at the first field access, before anything
     * is written.
     */
    public static void write(final OutputStream outputStream, final SubscriberInfo subscriberInfo) {
        outputStream.write_wstring(subscriberInfo.name);
        outputStream.write_wstring(subscriberInfo.clientId);
    }
    
    private static volatile TypeCode _type;
    private static boolean _active;
    static Class typeCodeClass;
    
    public static TypeCode type() {
        Class typeCodeClass = null;
        if (SubscriberInfoHelper._type == null) {
            if (SubscriberInfoHelper.typeCodeClass == null) {
                typeCodeClass = classForName("org.omg.CORBA.TypeCode");
                SubscriberInfoHelper.typeCodeClass = typeCodeClass;
            }
            else {
                typeCodeClass = SubscriberInfoHelper.typeCodeClass;
            }
            synchronized (typeCodeClass) {
                if (SubscriberInfoHelper._type == null) {
                    // This is true only while the same thread is inside the build below, since
                    // Java locks are reentrant. In that case the method returns a recursive
                    // TypeCode that refers to the struct by id.
                    if (SubscriberInfoHelper._active) {
                        return _orb().create_recursive_tc(id());
                    }
                    // The flag is set before the members are built and cleared after the struct
                    // TypeCode is stored.
                    SubscriberInfoHelper._active = true;
                    final StructMember[] array = new StructMember[2];
                    array[0] = new StructMember("name", _orb().get_primitive_tc(TCKind.tk_wstring), null);
                    array[1] = new StructMember("clientId", _orb().get_primitive_tc(TCKind.tk_wstring), null);
                    SubscriberInfoHelper._type = _orb().create_struct_tc(id(), "SubscriberInfo", array);
                    SubscriberInfoHelper._active = false;
                }
            }
        }
        return SubscriberInfoHelper._type;
    }
    
    /**
     * Sets the Any's type, writes the struct into the Any's own output stream, then has the Any
     * read it back with the same TypeCode. This leaves the Any holding both type and value.
     */
    public static void insert(final Any any, final SubscriberInfo subscriberInfo) {
        final OutputStream sout = any.create_output_stream();
        any.type(type());
        write(sout, subscriberInfo);
        any.read_value(sout.create_input_stream(), type());
    }
    
    public static SubscriberInfo extract(final Any any) {
        return read(any.create_input_stream());
    }
    
    public static String id() {
        return "IDL:com/syrorio/jms/core/SubscriberInfo:1.0";
    }
    
    /**
     * Converts ClassNotFoundException into the unchecked NoClassDefFoundError.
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
