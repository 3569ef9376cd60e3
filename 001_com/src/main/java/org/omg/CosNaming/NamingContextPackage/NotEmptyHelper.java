/*
 * Marshals the NotEmpty exception, which has no fields, as only its repository ID; reading
 * verifies that ID and returns a new instance. Its exception TypeCode, with zero members, is
 * created on first use and cached. The Any helpers reuse read and write, so the stream and Any
 * forms stay identical.
 */
package org.omg.CosNaming.NamingContextPackage;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;

public final class NotEmptyHelper
{
    public static NotEmpty read (org.omg.CORBA.portable.InputStream istream)
    {
        // read and check the repository ID
        if (!istream.read_string ().equals (id ()))
            throw new MARSHAL ("repository id mismatch");
        NotEmpty value = new NotEmpty ();
        return value;
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, NotEmpty value)
    {
        // write the repository ID
        ostream.write_string (id ());
    }

    private static final org.omg.CORBA.ORB _orb()
    {
        return org.omg.CORBA.ORB.init();
    }


    private static volatile org.omg.CORBA.TypeCode _type = null;
    public static org.omg.CORBA.TypeCode type ()
    {
        // The lock is TypeCode.class, the same object the other helpers shown here lock on, so
        // concurrent first calls to these type() methods run one at a time.
        if(  _type == null  )
        {
            synchronized (TypeCode.class)
            {
                if(  _type == null  )
                {
                    org.omg.CORBA.StructMember[] _members = (org.omg.CORBA.StructMember[])new org.omg.CORBA.StructMember[0];
                    _type = _orb().create_exception_tc(id(), "NotEmpty", _members);
                }
            }
        }
        return _type;
    }


    public static void insert (org.omg.CORBA.Any any, NotEmpty value)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream ();
        any.type (type ());
        write (out, value);
        any.read_value (out.create_input_stream(), type());
    }

    /**
     * Succeeds only if the Any's stream begins with the repository ID, as insert writes it.
     */
    public static NotEmpty extract (org.omg.CORBA.Any any)
    { return read (any.create_input_stream()); }


    public static String id()
    { return "IDL:omg.org/CosNaming/NamingContext/NotEmpty:1.0"; }

}
