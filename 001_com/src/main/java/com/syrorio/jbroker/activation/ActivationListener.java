package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.api.activation.ServerDesc;

/**
 * An Interface that can be used to get callbacks of server registration events
 */
public interface ActivationListener {

    /**
     * Notification that a server has been registered
     */
    void registerServer(ServerDesc desc, int serverId);

    /**
     * Notification that a server has been unregistered
     */
    void unregisterServer(ServerDesc desc, int serverId);
}
