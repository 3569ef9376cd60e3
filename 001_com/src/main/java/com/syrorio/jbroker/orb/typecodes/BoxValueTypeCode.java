/*
 * Typecode of kind 30 for a boxed value, holding an id, a name and the boxed typecode. Its
 * encapsulation is laid out as id, name, then boxed type, and read consumes it without the kind.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.ORB;

public class BoxValueTypeCode extends TypeCode
{
	private String _id;
	private String _name;
	private TypeCode _boxedType;

	/**
	 * This public constructor leaves all fields null until read fills them.
	 */
	public BoxValueTypeCode()
	{
		super(30);
	}

	public BoxValueTypeCode(String id, String name, org.omg.CORBA.TypeCode boxedType)
	{
		super(30);
		_id = id;
		_name = name;
		_boxedType = (TypeCode)boxedType;
	}

	public boolean equalValues(TypeCode tc, ArrayList openRecursions)
	{
		// Only the boxed typecodes are compared. Ids and names are ignored.
		BoxValueTypeCode other = (BoxValueTypeCode)tc;

		return TypeCode.equal(_boxedType, other._boxedType, openRecursions);
	}

	public void write(OutputStream out)
	{
		out.write_long(_tcKind);

		int mark = out.startEncapsulation();

		out.write_string(_id);
		out.write_string(_name);
		out.write_TypeCode(_boxedType);

		out.endEncapsulation(mark);
	}

	public void read(ORB orb, InputStream in)
	{
		boolean bigEndian = in.startEncapsulation();

		_id = in.read_string();
		_name = in.read_string();
		_boxedType = (TypeCode)in.read_TypeCode();

		in.endEncapsulation(bigEndian);
	}
}
