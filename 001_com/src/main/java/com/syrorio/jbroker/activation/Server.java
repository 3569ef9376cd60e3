package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.util.Heartbeat;

import java.rmi.RemoteException;

/**
*	Interface Server - Implemented by Servers that represent running POA instances that locate can activate.
*/

public interface Server extends Heartbeat {
	/**
	 * Stops this server; called by the daemon with true.
	 */
	void shutdown(boolean wait)
		throws RemoteException;
	Address[] getAddresses()
		throws RemoteException;
	/**
	 * Addresses for the POA named in the given object key.
	 */
	Address[] getAddresses(byte[] objectKey)
		throws RemoteException;
}
