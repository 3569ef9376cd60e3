/*
 * Remote interface for handing out a registered gateway and for registering new ones.
 */
package com.syrorio.jbroker.gateway;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface GatewayFactory extends Remote {
    Gateway getGateway () throws RemoteException;
    void registerGateway (Gateway gateway) throws RemoteException;
}
