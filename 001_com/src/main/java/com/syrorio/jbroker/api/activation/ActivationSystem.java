package com.syrorio.jbroker.api.activation;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface is an interface to the Activation System.
 */
public interface ActivationSystem extends Remote
{
	/**
	 * This method registers the server specified by the descriptor.
	 * @param desc Server descriptor.
	 * @exception ActivationException Thrown for an error in Activation.
	 * @exception RemoteException Thrown for an error in processing a 
	 * remote method call.
	 */
	void registerServer(ServerDesc desc)
		throws ActivationException, RemoteException;

	/**
	 * This method unregisters the server specified by the alias.
	 * @param alias Server alias.
	 * @exception ActivationException Thrown for an error in Activation.
	 * @exception RemoteException Thrown for an error in processing a 
	 * remote method call.
	 */
	void unregisterServer(String alias)
		throws ActivationException, RemoteException;

	/**
	 * This method starts the server specified by the alias.
	 * @param alias Server alias.
	 * @exception ActivationException Thrown for an error in Activation.
	 * @exception RemoteException Thrown for an error in processing a 
	 * remote method call.
	 */
	void startServer(String alias)
		throws ActivationException, RemoteException;

	/**
	 * This method shutdown the server specified by the alias name.
	 * @param alias Server alias.
	 * @exception ActivationException Thrown for an error in Activation.
	 * @exception RemoteException Thrown for an error in processing a 
	 * remote method call.
	 */
	void shutdownServer(String alias)
		throws ActivationException, RemoteException;

	/**
	 * This method returns the server descriptor specified by the
	 * alias.
	 * @param alias Server alias.
	 * @return desc Server descriptor
	 * @exception ActivationException Thrown for an error in Activation.
	 * @exception RemoteException Thrown for an error in processing a 
	 * remote method call.
	 */
	ServerDesc getServerDesc(String alias)
		throws ActivationException, RemoteException;

	/**
	 * This method modifies and returns the server specified by the 
	 * alias with a new descriptor.
	 * @param desc Server descriptor.
	 * @return desc Server descriptor.
	 * @exception ActivationException Thrown for an error in Activation.
	 * @exception RemoteException Thrown for an error in processing a 
	 * remote method call.
	 */
	ServerDesc setServerDesc(ServerDesc desc)
		throws ActivationException, RemoteException;

	/**
	 * This method returns the list of registered servers.
	 * @return list List of registered servers.
	 * @exception RemoteException Thrown for an error in processing a 
	 * remote method call.
	 */
	String[] getRegisteredServers()
		throws RemoteException;

	/**
	 * This method returns the list of active servers.
	 * @return list List of active servers.
	 * @exception RemoteException Thrown for an error in processing a 
	 * remote method call.
	 */
	String[] getActiveServers()
		throws RemoteException;

	/**
	 * This method shuts down the Activation system.
	 * @param followOrder Follow shutdown order of activated servers.
	 * @exception RemoteException Thrown for an error in processing a 
	 * remote method call.
	 */
	void shutdown(boolean followOrder)
		throws RemoteException;
}
