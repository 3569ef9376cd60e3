/*
 * Converts the CannotProceed exception to and from CORBA streams and Any values. On the wire it is
 * the repository ID string, the cxt naming context, a long count, then that many name components.
 * read and write must keep this order, and type() lists the same two members in the same order.
 * insert and extract reuse write and read, and the built TypeCode is cached in a field shared
 * across threads.
 */
package org.omg.CosNaming.NamingContextPackage;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;

public final class CannotProceedHelper
{
    public static CannotProceed read (org.omg.CORBA.portable.InputStream istream)
    {
        // read and check the repository ID
        if (!istream.read_string ().equals (id ()))
            throw new MARSHAL ("repository id mismatch");
        CannotProceed value = new CannotProceed ();
        value.cxt = org.omg.CosNaming.NamingContextHelper.read(istream);
        {
            // The count comes straight from the stream. For example, 2 allocates two slots and
            // reads two components, while a negative count makes the array allocation throw.
            int _len0 = istream.read_long ();
            value.rest_of_name = new org.omg.CosNaming.NameComponent[_len0];
            for (int _o1 = 0;_o1 < value.rest_of_name.length; ++_o1)
                value.rest_of_name[_o1] = org.omg.CosNaming.NameComponentHelper.read (istream);
        }
        return value;
    }

    public static void write (org.omg.CORBA.portable.OutputStream ostream, CannotProceed value)
    {
        // write the repository ID
        ostream.write_string (id ());
        org.omg.CosNaming.NamingContextHelper.write (ostream, value.cxt);
        // The length must come before the elements so that read knows how many components follow;
        // a null rest_of_name fails here.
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
                    _members[0] = new org.omg.CORBA.StructMember ("cxt", org.omg.CosNaming.NamingContextHelper.type (), null);
                    // A sequence TypeCode bound of 0 denotes an unbounded sequence, which matches
                    // the length-prefixed form written above.
                    _members[1] = new org.omg.CORBA.StructMember ("rest_of_name", _orb().create_sequence_tc (0, org.omg.CosNaming.NameComponentHelper.type ()), null);
                    _type = _orb().create_exception_tc(id(), "CannotProceed", _members);
                }
            }
        }
        return _type;
    }


    public static void insert (org.omg.CORBA.Any any, CannotProceed value)
    {
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream ();
        any.type (type ());
        write (out, value);
        any.read_value (out.create_input_stream(), type());
    }

    public static CannotProceed extract (org.omg.CORBA.Any any)
    { return read (any.create_input_stream()); }


    public static String id()
    { return "IDL:omg.org/CosNaming/NamingContext/CannotProceed:1.0"; }

}
