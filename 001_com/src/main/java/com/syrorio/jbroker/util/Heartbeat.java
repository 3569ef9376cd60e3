package com.syrorio.jbroker.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface, so isAlive may throw RemoteException instead of returning.
 */
public interface Heartbeat extends Remote {

    /**
     * Returns true if still alive, false otherwise.
     */
    boolean isAlive() throws RemoteException;

}
