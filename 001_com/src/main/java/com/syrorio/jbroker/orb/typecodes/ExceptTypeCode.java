/*
 * Exception typecode of kind 22. It reuses the struct typecode's fields and writing but reads on
 * its own: after id and name it reads a member count, rejects a negative one with MARSHAL, then
 * reads each member's name followed by its typecode.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;

public class ExceptTypeCode extends StructTypeCode
{
	ExceptTypeCode()
	{
		super(22);
	}

	public ExceptTypeCode(String id, String name, StructMember[] members)
	{
		super(22, id, name, members);
	}

	public void read(ORB orb, InputStream in)
	{
		boolean bigEndian = in.startEncapsulation();

		_id = in.read_string();
		_name = in.read_string();

		int count = in.read_long();

		if (count < 0)
		{
			throw new MARSHAL("invalid exception member count: " + count);
		}

		java.util.ArrayList members = new java.util.ArrayList();

		for (int i = 0; i < count; i++)
		{
			// Only name and type are read per member, so each StructMember's type_def stays null.
			StructMember member = new StructMember();
			member.name = in.read_string();
			member.type = in.read_TypeCode();
			members.add(member);
		}

		_members = (StructMember[])members.toArray(new StructMember[members.size()]);

		in.endEncapsulation(bigEndian);
	}
}
