/*
 * Remote interface, so every call can also fail with RemoteException. Activation and both lookups
 * take a server id and may throw ActivationException, while listing the active servers cannot.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.api.activation.ActivationException;
import com.syrorio.jbroker.api.activation.ServerDesc;
import com.syrorio.jbroker.orb.Address;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Activator extends Remote {
    int activateServer(int serverId, ServerDesc desc, boolean inited)
        throws ActivationException, RemoteException;
    
    String[] getActiveServers()
        throws RemoteException;

    Address[] locateServer(int serverId)
        throws ActivationException, RemoteException;

    Address[] locatePOA(int serverId, byte[] key )
        throws ActivationException, RemoteException;
}
