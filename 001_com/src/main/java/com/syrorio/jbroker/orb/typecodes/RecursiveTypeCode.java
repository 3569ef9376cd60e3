/*
 * Placeholder typecode of kind RecursiveTC that stands for a recursive reference identified by
 * repository id. Two placeholders are equal when their ids match.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.TypeCodePackage.BadKind;

public class RecursiveTypeCode extends TypeCode
{
	private String _id;

	/**
	 * SequenceTypeCode.isIncomplete checks for this kind to spot an element still waiting to be
	 * completed.
	 */
	public static final int RecursiveTC = -99;

	public RecursiveTypeCode(String id)
	{
		super(RecursiveTC);
		_id = id;
	}

	public String id()
		throws BadKind
	{
		return _id;
	}

	protected boolean equalValues(TypeCode tc, ArrayList openRecursions)
	{
		RecursiveTypeCode other = (RecursiveTypeCode)tc;

		return _id.equals(other._id);
	}
}
