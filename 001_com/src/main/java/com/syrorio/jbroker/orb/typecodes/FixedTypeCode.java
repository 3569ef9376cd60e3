/*
 * Typecode of kind 28 described by a digit count and a scale. Unlike the encapsulated kinds, write
 * puts both shorts directly after the kind, and read takes them back digits first, then scale. Two
 * fixed typecodes are equal only when both values match.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;

public class FixedTypeCode extends TypeCode
{
	private short _digits;
	private short _scale;

	/**
	 * Digits and scale stay 0 until read sets them.
	 */
	public FixedTypeCode()
	{
		super(28);
	}

	public FixedTypeCode(short digits, short scale)
	{
		super(28);
		_digits = digits;
		_scale = scale;
	}

	public boolean equalValues(TypeCode tc, ArrayList recurs)
	{
		FixedTypeCode other = (FixedTypeCode)tc;

		return other._digits == _digits && other._scale == _scale;
	}

	public void write(OutputStream out)
	{
		out.write_long(_tcKind);
		out.write_short(_digits);
		out.write_short(_scale);
	}

	public void read(ORB orb, InputStream in)
	{
		_digits = in.read_short();
		_scale = in.read_short();
	}

	public short fixed_scale()
		throws BadKind
	{
		return _scale;
	}

	public short fixed_digits()
		throws BadKind
	{
		return _digits;
	}
}
