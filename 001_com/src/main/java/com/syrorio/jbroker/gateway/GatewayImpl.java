/*
 * Answers isAlive with true, so being reachable is the liveness signal.
 */
package com.syrorio.jbroker.gateway;

import java.rmi.RemoteException;

public class GatewayImpl implements Gateway {
    public boolean isAlive () throws RemoteException {
	return true;
    }
}
