/*
 * Object-reference typecode whose constructors replace the kind with 32, inheriting id, name,
 * encoding and equality.
 */
package com.syrorio.jbroker.orb.typecodes;

public class AbstractTypeCode extends ObjrefTypeCode
{
	AbstractTypeCode()
	{
		_tcKind = 32;
	}

	public AbstractTypeCode(String id, String name)
	{
		super(id, name);
		_tcKind = 32;
	}
}
