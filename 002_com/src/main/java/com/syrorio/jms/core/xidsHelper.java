/*
 * Marshals a CORBA sequence of otid_t values: a 32-bit length followed by that many elements, each
 * encoded by otid_tHelper. read and write are the wire codec, and insert and extract wrap that
 * codec around an Any. type() lazily builds an alias TypeCode for the sequence, which insert
 * stamps onto the Any before loading the encoded bytes.
 */
package com.syrorio.jms.core;

public final class xidsHelper
{
	private static volatile org.omg.CORBA.TypeCode _type = null;

	private static final org.omg.CORBA.ORB _orb() {
	    return org.omg.CORBA.ORB.init();
    }

	public static otid_t[] read(org.omg.CORBA.portable.InputStream istream)
	{
		int len = istream.read_long();
		if(len < 0)
			throw new org.omg.CORBA.MARSHAL("invalid sequence length: " + len);
		// The first allocation is capped at 64 and doubled only as elements arrive, never past
		// len; for len 200 the array goes 64, 128, 200.
		otid_t value[] = new otid_t[Math.min(len, 64)];
		for(int i = 0; i < len; i++)
		{
			if(i == value.length)
			{
				otid_t grown[] = new otid_t[(int) Math.min((long) len, (long) value.length * 2)];
				System.arraycopy(value, 0, grown, 0, value.length);
				value = grown;
			}
			value[i] = otid_tHelper.read(istream);
		}

		return value;
	}

	public static void write(org.omg.CORBA.portable.OutputStream ostream, otid_t value[])
	{
		int len = value.length;
		ostream.write_long(len);
		for(int i = 0; i < len; i++)
			otid_tHelper.write(ostream, value[i]);

	}

	public static org.omg.CORBA.TypeCode type()
	{
		// Double-checked lazy init: the volatile _type lets callers skip the lock once it is
		// built. A bound of 0 makes the sequence unbounded.
		if(_type == null)
			synchronized(typeCodeClass != null ? typeCodeClass : (typeCodeClass = loadClass("org.omg.CORBA.TypeCode")))
			{
				if(_type == null)
				{
					org.omg.CORBA.TypeCode tmp = _orb().create_sequence_tc(0, otid_tHelper.type());
					_type = _orb().create_alias_tc(id(), "xids", tmp);
				}
			}
		return _type;
	}

	public static void insert(org.omg.CORBA.Any any, otid_t value[])
	{
		org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
		any.type(type());
		write(out, value);
		any.read_value(out.create_input_stream(), type());
	}

	public static otid_t[] extract(org.omg.CORBA.Any any)
	{
		org.omg.CORBA.portable.InputStream in = any.create_input_stream();
		return read(in);
	}

	public static String id()
	{
		return "IDL:com/syrorio/jms/core/xids:1.0";
	}

    static Class typeCodeClass = null;

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
           throw new NoClassDefFoundError(e.getMessage());
        }
    }
};
