/*
 * Typecode for strings, kind 18 by default, holding just a bound. The protected constructor lets a
 * subclass reuse it under another kind. The bound follows the kind directly with no encapsulation,
 * and equality compares bounds only.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;

public class StringTypeCode extends TypeCode
{
	private int _bound;

	StringTypeCode()
	{
		// The bound starts at 0 until read sets it.
		this(18);
	}

	public StringTypeCode(int bound)
	{
		this(18, bound);
	}

	protected StringTypeCode(int kind, int bound)
	{
		super(kind);
		_bound = bound;
	}

	public boolean equalValues(TypeCode tc, ArrayList recurs)
	{
		StringTypeCode other = (StringTypeCode)tc;

		return other._bound == _bound;
	}

	public void write(OutputStream out)
	{
		out.write_long(_tcKind);
		out.write_long(_bound);
	}

	public void read(ORB orb, InputStream in)
	{
		_bound = in.read_long();
	}

	public int length()
		throws BadKind
	{
		return _bound;
	}
}
