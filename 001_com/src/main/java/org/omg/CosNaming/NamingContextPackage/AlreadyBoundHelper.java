/*
 * Converts the AlreadyBound exception to and from CORBA streams and Any values. The exception
 * carries no fields, so write emits only the repository ID string, and read checks that string and
 * returns a fresh instance. type() builds the matching exception TypeCode once and caches it.
 * insert and extract go through write and read, so all four agree on one layout.
 */
package org.omg.CosNaming.NamingContextPackage;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;

public final class AlreadyBoundHelper
{
    /**
     * A stream whose first string differs from id() raises MARSHAL before any object is created.
     */
    public static AlreadyBound read (org.omg.CORBA.portable.InputStream istream)
    {
        // read and check the repository ID
        if (!istream.read_string ().equals (id ()))
            throw new MARSHAL ("repository id mismatch");
        AlreadyBound value = new AlreadyBound ();
        return value;
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, AlreadyBound value)
    {
        // write the repository ID
        ostream.write_string (id ());
    }

    private static final org.omg.CORBA.ORB _orb()
    {
        return org.omg.CORBA.ORB.init();
    }


    /**
     * Volatile so that a thread skipping the lock in type() sees the fully built TypeCode.
     */
    private static volatile org.omg.CORBA.TypeCode _type = null;
    public static org.omg.CORBA.TypeCode type ()
    {
        if(  _type == null  )
        {
            synchronized (TypeCode.class)
            {
                if(  _type == null  )
                {
                    org.omg.CORBA.StructMember[] _members = (org.omg.CORBA.StructMember[])new org.omg.CORBA.StructMember[0];
                    _type = _orb().create_exception_tc(id(), "AlreadyBound", _members);
                }
            }
        }
        return _type;
    }


    public static void insert (org.omg.CORBA.Any any, AlreadyBound value)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream ();
        any.type (type ());
        write (out, value);
        any.read_value (out.create_input_stream(), type());
    }

    public static AlreadyBound extract (org.omg.CORBA.Any any)
    { return read (any.create_input_stream()); }


    public static String id()
    { return "IDL:omg.org/CosNaming/NamingContext/AlreadyBound:1.0"; }

}
