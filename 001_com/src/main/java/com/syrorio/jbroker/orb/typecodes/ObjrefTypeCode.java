/*
 * Typecode of kind 14 for object references, also the base of AbstractTypeCode, holding a
 * repository id and a name. write emits the kind and then an encapsulated id and name, and read
 * fills both fields from that encapsulation.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;

public class ObjrefTypeCode extends TypeCode
{

	private String _id;
	private String _name;

	ObjrefTypeCode()
	{
		super(14);
	}

	public ObjrefTypeCode(String id, String name)
	{
		super(14);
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

	public boolean equalValues(TypeCode tc, ArrayList recurs)
	{
		ObjrefTypeCode other = (ObjrefTypeCode)tc;

		// Equality depends on the repository id alone, so two references with the same id but
		// different names compare equal.
		return _id.equals(other._id);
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
