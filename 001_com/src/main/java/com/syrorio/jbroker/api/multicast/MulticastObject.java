package com.syrorio.jbroker.api.multicast;

import java.net.InetAddress;

import org.omg.CORBA.ORB;

/**
 * Base class for multicast object implementations.
 */

public abstract class MulticastObject {

	//.....................................................................
	// private variables
	//.....................................................................
	transient private ORB _theORB = null;
	transient private MulticastCurrent _current = null;
	
	//.....................................................................
	// Multicast public methods
	//.....................................................................

	/**
	 * Registers the object with the Group.
	 * @return An objref to reference the joined object
	 */
	public org.omg.CORBA.Object joinGroup(Group group) {
		return joinGroup(group, (byte) 1);
	}

	/**
	 * Registers the object with the Group.
	 * @return An objref to reference the joined object
	 */
	public org.omg.CORBA.Object joinGroup(Group group, byte policy) {
		return group.joinGroup(this, policy);
	}

	/**
	 * Deregisters the object from the Group.
	 */
	public void leaveGroup(Group group) {
		group.leaveGroup(this);
	}

	/**
	 * Throws BAD_OPERATION until _orb(ORB) has set an ORB.
	 */
	public final ORB _orb() {

		if (_theORB == null) {
			throw new org.omg.CORBA.BAD_OPERATION("no ORB set in the servant");
		}

		return _theORB;
	}

	public final void _orb(ORB orb) {

		// The ORB can be set only once. Passing the same ORB again does nothing; passing a
		// different one throws.
		if (_theORB != null && _theORB != orb) {
			throw new org.omg.CORBA.BAD_OPERATION("ORB already set in the servant");
		}

		// Getting the MulticastCurrent object for each servant
		if (_theORB != orb) {
			// set the ORB and resolve MulticastCurrent
			_theORB = orb;
			// A failed lookup is swallowed and leaves _current null, so getCallerAddress and
			// getCallerPort then throw NullPointerException.
			try {
				_current = (MulticastCurrent) _theORB.resolve_initial_references("MulticastCurrent");
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Obtain the address of the sender from the context.
	 * @return the IP of the caller
	 */
	public final InetAddress getCallerAddress() {
		// Works only after _orb(ORB) has resolved "MulticastCurrent".
		return _current.getAddress();
	}

	/**
	 * Obtain the port of the sender from the context.
	 * @return the port of the caller
	 */
	public final int getCallerPort() {
		return _current.getPort();
	}

	/**
	 * Return the list of interfaces for this remote object.
	 * @return a array of repositoryId
	 */
	public abstract String[] _all_interfaces();
}
