/*
 * ORB service that creates the top-level JBrokerManageable and hands it to the ORB. Unless the ORB
 * is client-only, it also exports that object and binds its stub as jBrokerAdmin in the INS
 * adapter's registry.
 */
package com.syrorio.jbroker.admin;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBService;

/**
 * This class represents an ORB service.
 */
public class AdminService extends ORBService
{
	private static final boolean _debug = false;
	private JBrokerManageable _jBrokerMgble;


	/**
	 * Create an instance of the ORB service.
	 */
	public AdminService(ORB orb) 
	{
		super(orb, "jBrokerAdmin");

		_jBrokerMgble = new JBrokerManageable();
		_orb.setJBrokerManageable(_jBrokerMgble);
		org.omg.CORBA.Object stub = null;

		if (!orb.isClientOnly())
		{
			stub = _orb.getStubForRemote(_jBrokerMgble, false);
			_orb.getAdapterRegistry().getINSAdapter().getRegistry().bind("jBrokerAdmin", stub, false);
		}

		_orb.getORBManageable();
	}
}
