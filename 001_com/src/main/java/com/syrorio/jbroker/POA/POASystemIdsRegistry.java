/*
 * Declares a remote call returning the next system id for an incarnation and POA id.
 */
package com.syrorio.jbroker.POA;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface POASystemIdsRegistry extends Remote
{
  public long getNextSystemId(int incarnation, int poaId) throws RemoteException;
}
