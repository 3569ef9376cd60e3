package com.syrorio.jbroker.POA;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Registry mapping POA ids to POA full names.
 **/

public interface POANamesRegistry extends Remote {

    /**
     * putName stores a POA's full name under its id. getName reads it back.
     */
    void putName (int id, String[] name) throws RemoteException;
    String[] getName (int id) throws RemoteException;

}
