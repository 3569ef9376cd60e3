/*
 * ORB service that, when constructed, publishes a DynAnyFactoryImpl for its ORB under the name
 * DynAnyFactory.
 */
package com.syrorio.jbroker.orb.dynamic;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBService;

public class DynAnyFactoryService extends ORBService
{
	public DynAnyFactoryService(ORB orb)
	{
		super(orb, "DynAnyFactoryService");
		publishObject("DynAnyFactory", new DynAnyFactoryImpl(_orb));
	}
}
