/*
 * Typecode of kind 20 for a fixed-length array: an element typecode plus a length. write
 * encapsulates the element typecode before the length, and read takes them back in that same
 * order, leaving the leading kind to the caller.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;

public class ArrayTypeCode extends TypeCode {

	private int _length;
	private TypeCode _elementTC;

	ArrayTypeCode() {
		super(20);
	}

	public ArrayTypeCode(int length, org.omg.CORBA.TypeCode elementTC) {
		super(20);
		_length = length;
		_elementTC = (TypeCode)elementTC;
	}

	public boolean equalValues(TypeCode tc, ArrayList openRecursions) {
		ArrayTypeCode other = (ArrayTypeCode)tc;
		// Lengths are compared first, so arrays of different sizes skip the recursive element
		// comparison.
		return other._length == _length && equal(other._elementTC, _elementTC, openRecursions);
	}

	public void write(OutputStream out) {
		out.write_long(_tcKind);

		int mark = out.startEncapsulation();
		out.write_TypeCode(_elementTC);
		out.write_long(_length);
		out.endEncapsulation(mark);
	}

	public void read(ORB orb, InputStream in) {
		boolean last = in.startEncapsulation();
		this._elementTC = (TypeCode)in.read_TypeCode();
		this._length = in.read_long();
		in.endEncapsulation(last);
	}

	public int length() throws BadKind {
		return _length;
	}

	public org.omg.CORBA.TypeCode content_type() throws BadKind {
		return _elementTC;
	}
}
