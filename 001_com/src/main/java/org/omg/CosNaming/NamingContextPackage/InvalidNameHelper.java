/*
 * Reads and writes the field-less InvalidName exception as just its repository ID string, and read
 * rejects a mismatched ID with MARSHAL. A lazily built exception TypeCode with an empty member
 * list describes it. insert and extract pass values through write and read over an Any's streams.
 */
package org.omg.CosNaming.NamingContextPackage;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;

public final class InvalidNameHelper
{
    public static InvalidName read (org.omg.CORBA.portable.InputStream istream)
    {
        // read and check the repository ID
        if (!istream.read_string ().equals (id ()))
            throw new MARSHAL ("repository id mismatch");
        InvalidName value = new InvalidName ();
        return value;
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, InvalidName value)
    {
        // write the repository ID
        ostream.write_string (id ());
    }

    private static final org.omg.CORBA.ORB _orb()
    {
        return org.omg.CORBA.ORB.init();
    }


    private static volatile org.omg.CORBA.TypeCode _type = null;
    /**
     * Double-checked locking: the unlocked test skips synchronization once the TypeCode is built,
     * and the second test stops two threads that both saw null from building it twice.
     */
    public static org.omg.CORBA.TypeCode type ()
    {
        if(  _type == null  )
        {
            synchronized (TypeCode.class)
            {
                if(  _type == null  )
                {
                    org.omg.CORBA.StructMember[] _members = (org.omg.CORBA.StructMember[])new org.omg.CORBA.StructMember[0];
                    _type = _orb().create_exception_tc(id(), "InvalidName", _members);
                }
            }
        }
        return _type;
    }


    /**
     * write fills a fresh output stream, then read_value loads those bytes into the Any under this
     * TypeCode.
     */
    public static void insert (org.omg.CORBA.Any any, InvalidName value)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream ();
        any.type (type ());
        write (out, value);
        any.read_value (out.create_input_stream(), type());
    }

    public static InvalidName extract (org.omg.CORBA.Any any)
    { return read (any.create_input_stream()); }


    public static String id()
    { return "IDL:omg.org/CosNaming/NamingContext/InvalidName:1.0"; }

}
