package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.api.activation.ActivationException;
import com.syrorio.jbroker.api.activation.ServerDesc;

/**
 * This interface is used to represent the persistent state of the ORBD service. It is
 * call back by jorbd to recover the persistent information that is able to be
 * restored. It also provides the access that jorbd will use to request data from the
 * persistent state.
 */
public interface ActivationState {

    /**
     * Recovers the active servers from the persistent state
     */
    ActiveServers recoverActiveServer();
    
    /**
     * Takes and returns nothing; an implementation may simply read its store when needed.
     */
    void recoverRegisteredServers();

    void registerServer(ServerDesc sdesc)
	throws ActivationException;

    boolean unregisterServer(String serverAlias)
	throws ActivationException;

    String[] getRegisteredServers();

    String[] getActiveServers();

    int getServerId(String serverAlias)
	throws ActivationException;

    ServerDesc getServerDesc(int serverId)
	throws ActivationException;

    /**
     * Returns the descriptor that was replaced.
     */
    ServerDesc setServerDesc(ServerDesc sdesc)
	throws ActivationException;

    void serverActive(int serverId, String ior)
	throws ActivationException;

    /**
     * Returns the stored IOR of the removed active record, or null if there was none.
     */
    String removeActiveServer(String serverAlias)
	throws ActivationException;

    /**
     * Returns whether an active record existed and was removed.
     */
    boolean serverInactive(int serverId)
	throws ActivationException;
}
