/*
 * Tie that serves any ActivationSystem implementation through the skeleton: the inherited _invoke
 * dispatches each request to the methods here, which forward it unchanged to _target. The target
 * must be set, through the constructor or setTarget, before any request arrives.
 */
package com.syrorio.jbroker.api.activation;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Tie;

/**
 * Tie that forwards Activation System calls to a target implementation.
 */
public class ActivationSystemPOATie extends ActivationSystemPOA implements Tie, ActivationSystem {

	/**
	 * Stays null with the no-argument constructor until setTarget is called; forwarded calls
	 * before then throw NullPointerException.
	 */
	private ActivationSystem _target;

	public ActivationSystemPOATie() {
	}

	public ActivationSystemPOATie(Remote target) {
		setTarget(target);
	}

	public org.omg.CORBA.Object thisObject() {
		return this._this_object();
	}

	/**
	 * Does nothing; the target is kept as it is.
	 */
	public synchronized void deactivate() {
	}

	public void setTarget(Remote target) {
		// Throws ClassCastException for a Remote that does not implement ActivationSystem.
		_target = (ActivationSystem) target;
	}

	public Remote getTarget() {
		return _target;
	}

	public void shutdownServer(String alias) throws ActivationException, RemoteException {
		_target.shutdownServer(alias);
	}

	public ServerDesc getServerDesc(String alias) throws ActivationException, RemoteException {
		return _target.getServerDesc(alias);
	}

	public String[] getRegisteredServers() throws RemoteException {
		return _target.getRegisteredServers();
	}

	public void unregisterServer(String alias) throws ActivationException, RemoteException {
		_target.unregisterServer(alias);
	}

	public void shutdown(boolean followOrder) throws RemoteException {
		_target.shutdown(followOrder);
	}

	public void startServer(String alias) throws ActivationException, RemoteException {
		_target.startServer(alias);
	}

	public String[] getActiveServers() throws RemoteException {
		return _target.getActiveServers();
	}

	public void registerServer(ServerDesc desc) throws ActivationException, RemoteException {
		_target.registerServer(desc);
	}

	public ServerDesc setServerDesc(ServerDesc desc) throws ActivationException, RemoteException {
		return _target.setServerDesc(desc);
	}

}
