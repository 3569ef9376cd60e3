/*
 * Typecode of kind 31 carrying only an id and a name. It is written as the kind followed by an
 * encapsulation of the two strings and read back from that encapsulation. It defines no
 * equalValues of its own, so comparison is inherited.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;

public class NativeTypeCode extends TypeCode
{
	private String _id;
	private String _name;

	public NativeTypeCode(String id, String name)
	{
		super(31);
		_id = id;
		_name = name;
	}

	public void write(OutputStream out)
	{
		out.write_long(_tcKind);

		int mark = out.startEncapsulation();

		out.write_string(_id);
		out.write_string(_name);

		out.endEncapsulation(mark);
	}

	public void read(ORB orb, InputStream in)
	{
		boolean bigEndian = in.startEncapsulation();

		_id = in.read_string();
		_name = in.read_string();

		in.endEncapsulation(bigEndian);
	}

	public String id()
		throws BadKind
	{
		return _id;
	}

	public String name()
		throws BadKind
	{
		return _name;
	}
}
