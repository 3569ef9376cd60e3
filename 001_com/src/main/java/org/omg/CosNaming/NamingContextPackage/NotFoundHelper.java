/*
 * Converts the NotFound exception to and from CORBA streams and Any values. After the repository
 * ID comes the why reason, written by NotFoundReasonHelper, then a long count and that many name
 * components. read mirrors write step by step, and type() describes the same members, why and
 * rest_of_name, in that order. The TypeCode is built once under a lock and kept in a volatile
 * field for all threads.
 */
package org.omg.CosNaming.NamingContextPackage;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;

public final class NotFoundHelper
{
    public static NotFound read (org.omg.CORBA.portable.InputStream istream)
    {
        // read and check the repository ID
        if (!istream.read_string ().equals (id ()))
            throw new MARSHAL ("repository id mismatch");
        NotFound value = new NotFound ();
        // Fields are read in the order write emits them; swapping why and rest_of_name would
        // misread the stream.
        value.why = org.omg.CosNaming.NamingContextPackage.NotFoundReasonHelper.read(istream);
        {
            // For a rest_of_name of three components, the stream holds the count 3 followed by
            // three components, so the loop runs exactly three times.
            int _len0 = istream.read_long ();
            value.rest_of_name = new org.omg.CosNaming.NameComponent[_len0];
            for (int _o1 = 0;_o1 < value.rest_of_name.length; ++_o1)
                value.rest_of_name[_o1] = org.omg.CosNaming.NameComponentHelper.read (istream);
        }
        return value;
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, NotFound value)
    {
        // write the repository ID
        ostream.write_string (id ());
        org.omg.CosNaming.NamingContextPackage.NotFoundReasonHelper.write (ostream, value.why);
        ostream.write_long (value.rest_of_name.length);
        for (int _i0 = 0;_i0 < value.rest_of_name.length; ++_i0)
            org.omg.CosNaming.NameComponentHelper.write (ostream, value.rest_of_name[_i0]);
    }

    private static final org.omg.CORBA.ORB _orb()
    {
        return org.omg.CORBA.ORB.init();
    }


    private static volatile org.omg.CORBA.TypeCode _type = null;
    public static org.omg.CORBA.TypeCode type ()
    {
        if(  _type == null  )
        {
            synchronized (TypeCode.class)
            {
                if(  _type == null  )
                {
                    org.omg.CORBA.StructMember[] _members = (org.omg.CORBA.StructMember[])new org.omg.CORBA.StructMember[2];
                    _members[0] = new org.omg.CORBA.StructMember ("why", org.omg.CosNaming.NamingContextPackage.NotFoundReasonHelper.type (), null);
                    _members[1] = new org.omg.CORBA.StructMember ("rest_of_name", _orb().create_sequence_tc (0, org.omg.CosNaming.NameComponentHelper.type ()), null);
                    _type = _orb().create_exception_tc(id(), "NotFound", _members);
                }
            }
        }
        return _type;
    }


    /**
     * Runs write into a scratch stream and copies the result into the Any, tagged with this
     * TypeCode.
     */
    public static void insert (org.omg.CORBA.Any any, NotFound value)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream ();
        any.type (type ());
        write (out, value);
        any.read_value (out.create_input_stream(), type());
    }

    public static NotFound extract (org.omg.CORBA.Any any)
    { return read (any.create_input_stream()); }


    public static String id()
    { return "IDL:omg.org/CosNaming/NamingContext/NotFound:1.0"; }

}
