/*
 * Typecode of kind 19 for a sequence, holding a bound, an offset and an element typecode. The
 * bound-and-offset constructor leaves the element null so complete can fill it in later. complete
 * accepts a new element only while isIncomplete holds. write refuses an incomplete sequence with
 * INTERNAL, then encapsulates the element typecode before the bound, and read restores them in
 * that order. Equality compares bound and element. The offset is neither written nor compared.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;

public class SequenceTypeCode extends TypeCode
{
	private int _bound;
	private int _offset;
	private TypeCode _elementTC;

	SequenceTypeCode()
	{
		super(19);
	}

	public SequenceTypeCode(int bound, int offset)
	{
		this(bound, offset, null);
	}

	public SequenceTypeCode(int bound, org.omg.CORBA.TypeCode elementTC)
	{
		// Given a concrete element type, the offset is set to 0.
		this(bound, 0, elementTC);
	}

	protected SequenceTypeCode(int bound, int offset, org.omg.CORBA.TypeCode elementTC)
	{
		super(19);
		_bound = bound;
		_offset = offset;
		_elementTC = (TypeCode)elementTC;
	}

	public boolean equalValues(TypeCode tc, ArrayList openRecursions)
	{
		SequenceTypeCode other = (SequenceTypeCode)tc;

		return other._bound == _bound && TypeCode.equal(other._elementTC, _elementTC, openRecursions);
	}

	public void write(OutputStream out)
	{
		// A null or placeholder element would leave an unresolved reference in the stream, so it
		// is refused before any bytes are written.
		if (isIncomplete()) throw new INTERNAL("improper recursive typecode");

		out.write_long(_tcKind);

		int mark = out.startEncapsulation();

		out.write_TypeCode(_elementTC);
		out.write_long(_bound);

		out.endEncapsulation(mark);
	}

	public void read(ORB orb, InputStream in)
	{
		boolean bigEndian = in.startEncapsulation();

		_elementTC = (TypeCode)in.read_TypeCode();
		_bound = in.read_long();

		in.endEncapsulation(bigEndian);
	}

	public int length()
		throws BadKind
	{
		return _bound;
	}

	/**
	 * An unset element type counts as incomplete.
	 */
	public boolean isIncomplete()
	{
		// An element whose kind is RecursiveTC also counts as incomplete, so a sequence built from
		// bound and offset alone stays incomplete until complete supplies a real element.
		return _elementTC == null || _elementTC._tcKind == RecursiveTypeCode.RecursiveTC;
	}

	public void complete(TypeCode typecode)
	{
		// Only an unset or placeholder element may be replaced. Replacing a real element type raises
		// INTERNAL.
		if (!isIncomplete()) throw new INTERNAL("not a recursive TypeCode");

		// After this, isIncomplete becomes false unless the new element is itself null or a
		// placeholder.
		_elementTC = typecode;
	}

	public org.omg.CORBA.TypeCode content_type()
		throws BadKind
	{
		return _elementTC;
	}
}
