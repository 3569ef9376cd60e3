/*
 * Typecode of kind 17 holding an enum's id, name and member names. write encapsulates id, name, a
 * member count and then each name in order. read reverses this and rejects a negative count with
 * MARSHAL. Equality looks only at member counts, so two enums with three members each compare
 * equal whatever their names.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public class EnumTypeCode extends TypeCode
{
	private String _id;
	private String _name;
	private String[] _members;

	EnumTypeCode()
	{
		super(17);
	}

	public EnumTypeCode(String id, String name, String[] members)
	{
		super(17);
		_id = id;
		_name = name;
		_members = members;
	}

	public boolean equalValues(TypeCode tc, ArrayList recs)
	{
		EnumTypeCode other = (EnumTypeCode)tc;

		return other._members.length == _members.length;
	}

	public void write(OutputStream out)
	{
		out.write_long(_tcKind);

		int mark = out.startEncapsulation();

		out.write_string(_id);
		out.write_string(_name);
		out.write_long(_members.length);

		for (int i = 0; i < _members.length; i++)
		{
			out.write_string(_members[i]);
		}

		out.endEncapsulation(mark);
	}

	public void read(ORB orb, InputStream in)
	{
		boolean bigEndian = in.startEncapsulation();

		_id = in.read_string();
		_name = in.read_string();

		int count = in.read_long();

		// A negative count would make the loop below run zero times and yield an empty enum
		// without complaint. Raising MARSHAL reports the bad stream instead.
		if (count < 0)
		{
			throw new MARSHAL("invalid enum member count: " + count);
		}

		java.util.ArrayList members = new java.util.ArrayList();

		for (int i = 0; i < count; i++)
		{
			members.add(in.read_string());
		}

		// With a count of 0 the result is an empty array, not null, so member_count returns 0.
		_members = (String[])members.toArray(new String[members.size()]);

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

	public int member_count()
		throws BadKind
	{
		return _members.length;
	}

	public String member_name(int i)
		throws BadKind, Bounds
	{
		// For a three-member enum, indexes 0 to 2 return names and index 3 raises Bounds.
		if (i < _members.length)
		{
			return _members[i];
		}

		throw new Bounds();
	}
}
