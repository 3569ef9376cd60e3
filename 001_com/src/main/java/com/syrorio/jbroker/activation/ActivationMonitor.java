package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.api.activation.ActivationException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The ActivationMonitor class represents an interface in which the
 * operations supported by the Jorbd service are described.
 */
public interface ActivationMonitor extends Remote {

    /**
     * Id and alias reserved for the jorbd service itself.
     */
    static final int SERVER_ID = 0;
    static final String SERVER_ALIAS = "jorbd";
    
    /**
     * The alias form returns the server id; the int form is used when the id is already known.
     */
    public int activeServer(String serverAlias, Server server)
	throws ActivationException, RemoteException;

    public void activeServer(int serverId, Server server)
	throws ActivationException, RemoteException;

    public int getServerId(String serverAlias)
	throws ActivationException, RemoteException;
}
