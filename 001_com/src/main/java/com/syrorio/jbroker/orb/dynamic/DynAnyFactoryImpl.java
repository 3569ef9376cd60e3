/*
 * Local DynAnyFactory bound to an ORB. Both of its factory operations throw NO_IMPLEMENT, so
 * callers can obtain the factory but cannot create a DynAny through it.
 */
package com.syrorio.jbroker.orb.dynamic;

import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

public class DynAnyFactoryImpl extends LocalityConstrainedObject implements DynAnyFactory
{
	private final ORB _orb;

	/**
	 * Package-private, so instances come from code in this package such as DynAnyFactoryService.
	 */
	DynAnyFactoryImpl(ORB orb)
	{
		_orb = orb;
	}

	public DynAny create_dyn_any(Any value)
		throws InconsistentTypeCode
	{
		throw new NO_IMPLEMENT();
	}

	public DynAny create_dyn_any_from_type_code(TypeCode type)
		throws InconsistentTypeCode
	{
		throw new NO_IMPLEMENT();
	}
}
