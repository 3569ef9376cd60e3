/*
 * Base for component manageables. In an ORB that is not client-only, the constructor exports the
 * object as a stub and adds it under the ORB's JBrokerManageable; disconnect removes it and
 * disconnects the stub.
 */
package com.syrorio.jbroker.admin;

import com.syrorio.jbroker.orb.ORB;

import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;

public abstract class ManageableBase extends com.syrorio.jbroker.api.admin.ManageableBase
{
	protected ORB _orb;
	protected Stub _stub;

	protected ManageableBase(ORB orb, String lookUpName)
	{
		super(lookUpName);
		_orb = orb;

		if (!_orb.isClientOnly())
		{
			try
			{
				_stub = _orb.getStubForRemote(this, false);
				_orb.getJBrokerManageable().addManageable(this);
			}
			catch (RemoteException e)
			{
				// A failed registration aborts construction with the CORBA INITIALIZE system
				// exception.
				throw new INITIALIZE("unable to register component Admin");
			}
		}
	}


	protected void disconnect()
	{
		try
		{
			_orb.getJBrokerManageable().removeManageable(this);
			_orb.disconnect(_stub);
		}
		catch (RemoteException failed)
		{
			// A RemoteException from either step is reported as CORBA INTERNAL.
			throw new INTERNAL("failed to disconnect: " + failed);
		}
	}
}
