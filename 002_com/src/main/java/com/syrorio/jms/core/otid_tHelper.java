/*
 * Converts otid_t transaction ids to and from CORBA streams and Anys. read and write marshal
 * formatID, bqual_length and the tid octets in that order, and insert and extract wrap the same
 * layout in an Any. type builds the matching struct TypeCode lazily and caches it.
 */
package com.syrorio.jms.core;

public final class otid_tHelper
{
  private static String  _id = "IDL:com/syrorio/jms/core/otid_t:1.0";

  private static final org.omg.CORBA.ORB _orb() {
   return org.omg.CORBA.ORB.init();
 }


  public static void insert (org.omg.CORBA.Any a, otid_t that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static otid_t extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  public static org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      synchronized (org.omg.CORBA.TypeCode.class)
      {
        if (__typeCode == null)
        {
          // __active marks a build in progress; a re-entry during that build gets a recursive
          // TypeCode for this id instead of starting a second build.
          if (__active)
          {
            return _orb().create_recursive_tc ( _id );
          }
          __active = true;
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [3];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          _tcOf_members0 = _orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_long);
          _members0[0] = new org.omg.CORBA.StructMember (
            "formatID",
            _tcOf_members0,
            null);
          _tcOf_members0 = _orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_long);
          _members0[1] = new org.omg.CORBA.StructMember (
            "bqual_length",
            _tcOf_members0,
            null);
          _tcOf_members0 = _orb().create_sequence_tc (0, _orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_octet));
          _members0[2] = new org.omg.CORBA.StructMember (
            "tid",
            _tcOf_members0,
            null);
          __typeCode = _orb().create_struct_tc (otid_tHelper.id (), "otid_t", _members0);
          __active = false;
        }
      }
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static otid_t read (org.omg.CORBA.portable.InputStream istream)
  {
    otid_t value = new otid_t ();
    value.formatID = istream.read_long ();
    value.bqual_length = istream.read_long ();
    // The tid length comes from the stream, so a negative value is rejected with MARSHAL before
    // any array is made.
    int tmp_tid107 = istream.read_long ();
                    if (tmp_tid107 < 0)
                      throw new org.omg.CORBA.MARSHAL ();
                    value.tid = readOctets (istream, tmp_tid107);
    return value;
  }

  private static byte[] readOctets (org.omg.CORBA.portable.InputStream istream, int length)
  {
    // Starts with at most 8192 bytes and doubles, capped at the declared length, so a large length
    // doesn't allocate the whole array before its bytes are read. For length 20000, the buffer is
    // filled to 8192, then 16384, then 20000. A zero length returns an empty array without
    // reading.
    byte[] data = new byte[Math.min (length, 8192)];
    int count = 0;
    while (count < length)
    {
      if (count == data.length)
        data = java.util.Arrays.copyOf (data, (int)Math.min ((long)length, data.length * 2L));
      istream.read_octet_array (data, count, data.length - count);
      count = data.length;
    }
    return data;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, otid_t value)
  {
    ostream.write_long (value.formatID);
    ostream.write_long (value.bqual_length);
    // The length is written before the bytes, in the order read expects.
    ostream.write_long (value.tid.length);
                    ostream.write_octet_array (value.tid, 0, value.tid.length);
  }

}
