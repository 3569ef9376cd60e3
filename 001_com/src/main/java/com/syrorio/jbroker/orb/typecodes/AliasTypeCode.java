/*
 * Typecode of kind 21 that gives another typecode an id and a name. write emits the kind, then an
 * encapsulation holding id, name and the original typecode. read starts at that encapsulation, so
 * the leading kind is consumed by the caller.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;

public class AliasTypeCode extends TypeCode
{
	private String		_id;
	private String		_name;
	private TypeCode	_originalTC;

	AliasTypeCode()
	{
		super(21);
	}

	public AliasTypeCode(String id, String name, org.omg.CORBA.TypeCode originalTC)
	{
		super(21);
		_id = id;
		_name = name;
		_originalTC = (TypeCode)originalTC;
	}

	public boolean equalValues(TypeCode tc, ArrayList openRecursions)
	{
		// The cast relies on the caller having matched kinds first. Ids and names are not
		// compared, only the original typecodes, with the open-recursion list passed along.
		AliasTypeCode other = (AliasTypeCode)tc;

		return TypeCode.equal(_originalTC, other._originalTC, openRecursions);
	}

	public void write(OutputStream out)
	{
		out.write_long(_tcKind);

		int mark = out.startEncapsulation();

		out.write_string(_id);
		out.write_string(_name);
		out.write_TypeCode(_originalTC);

		out.endEncapsulation(mark);
	}

	public void read(ORB orb, InputStream in)
	{
		boolean bigEndian = in.startEncapsulation();

		_id = in.read_string();
		_name = in.read_string();
		_originalTC = (TypeCode)in.read_TypeCode();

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

	public org.omg.CORBA.TypeCode content_type()
		throws BadKind
	{
		return _originalTC;
	}
}
