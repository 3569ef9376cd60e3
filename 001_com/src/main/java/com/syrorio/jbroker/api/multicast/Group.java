package com.syrorio.jbroker.api.multicast;

import com.syrorio.jbroker.multicast.MulticastAdapter;
import com.syrorio.jbroker.orb.ORB;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A Group represents a logical name to which multicast objects are
 * bound. The Group is identified by a String name and a multicast
 * InetAddress.
 */

public class Group {


	//.....................................................................
	// private variables
	//.....................................................................
	private final ORB _orb;
	private final InetAddress _address;
	private final String _addrStr, _name;
	private final int _hashCode;
	private final MulticastAdapter _adapter;

	//.....................................................................
	// private constructors
	//.....................................................................
	private Group(ORB orb, InetAddress address, String clusterName)
		throws MulticastServerException {

		_orb = orb;
		_address = address;
		_name = clusterName;

		// The text form is taken before the multicast check so the error message can quote it; a
		// null address throws NullPointerException here.
		_addrStr = address.getHostAddress();

		// Construction fails for any non-multicast address, so every Group holds a multicast
		// address.
		if (!address.isMulticastAddress()) {
			throw new MulticastServerException("\"" + _addrStr + "\" " + "is not a multicast IP address");
		}

		// Combines the same two fields that equals compares, so equal Groups hash alike; computed
		// once because both are final. A null clusterName throws NullPointerException here.
		_hashCode = _name.hashCode() + _addrStr.hashCode();

		// adapter id 5 is the multicast adapter
		_adapter = (MulticastAdapter) _orb.getAdapterRegistry().getAdapter(5);
	}

	//.....................................................................
	// public static methods
	//.....................................................................

	/**
	 * Creates a new Group.
	 *
	 * @param orb The ORB that bound objects should be invoked
	 *			on if a call is made through the Group
	 * @param address The address for the Group, must be within
	 *			the multicast address range ( for java.net.InetAddress.isMulticastAddress() returns true )
	 * @param clusterName The name of the Group
	 */
	public static Group createGroup(org.omg.CORBA.ORB orb, InetAddress address, String clusterName)
		throws MulticastServerException {

		// The ORB must be this package's ORB implementation; any other ORB class fails this cast
		// with ClassCastException.
		return new Group((ORB)orb, address, clusterName);
	}

	//.....................................................................
	// public methods
	//.....................................................................

	/**
	 * create a object reference for the specific interface in this group
	 *
	 * @param clazz		the interface of this objref. It must extends from :
	 *					java.rmi.Remote or com.syrorio.jbroker.api.multicast.MulticastObject
	 * @param mode		the reply mode of the calls
	 * @return an objref matching the interface passed
	 */
	public org.omg.CORBA.Object createObjref(Class clazz, byte mode)
		throws MulticastServerException {

		return _adapter.getObjref(this, clazz, mode);
	}

	/**
	 * create a object reference for the specific interface in this group,
	 * using the default mode 1.
	 *
	 * @param clazz		the interface of this objref. It must extends from :
	 *					java.rmi.Remote or com.syrorio.jbroker.api.multicast.MulticastObject
	 * @return an objref matching the interface passed
	 * @see #createObjref(Class, byte)
	 */
	public org.omg.CORBA.Object createObjref(Class clazz)	throws MulticastServerException {

		// Mode 1 is the default, the same value the one-argument joinGroup methods pass as policy.
		return createObjref(clazz, (byte) 1);
	}

	/**
	 * Registers a Remote with the Group.
	 *
	 * @param obj The Remote to register with the multicast session.
	 */
	public org.omg.CORBA.Object joinGroup(Remote obj) throws RemoteException {

		// Policy 1 is the default, as in MulticastObject.joinGroup(Group).
		return joinGroup(obj, (byte) 1);
	}

	/**
	 * Registers a Remote with the Group.
	 *
	 * @param obj The Remote to register with the multicast session.
	 * @param policy The default policy of the group.
	 * @return An objref to reference the joined object.
	 */
	public org.omg.CORBA.Object joinGroup(Remote obj, byte policy) throws RemoteException {

		return _adapter.exportObject(this, obj, policy);
	}

	/**
	 * Registers a MulticastObject with the Group.
	 *
	 * @param obj The MulticastObject to register with the multicast session.
	 */
	public org.omg.CORBA.Object joinGroup(MulticastObject obj) {

		return joinGroup(obj, (byte) 1);
	}

	/**
	 * Registers a MulticastObject with the Group.
	 *
	 * @param obj The MulticastObject to register with the multicast session.
	 * @param policy The default policy of the group.
	 * @return An objref to reference the joined object.
	 */
	public org.omg.CORBA.Object joinGroup(MulticastObject obj, byte policy) {

		return _adapter.exportObject(this, obj, policy);
	}

	/**
	 * Removes a Remote object from the Group.
	 *
	 * @param obj The Remote object to remove from the Group.
	 */
	public void leaveGroup(Remote obj) {
		_adapter.unexportObject(this, obj);
	}

	/**
	 * Removes a MulticastObject from the Group.
	 *
	 * @param obj The MulticastObject to remove from the Group.
	 */
	public void leaveGroup(MulticastObject obj) {
		_adapter.unexportObject(this, obj);
	}

	/**
	 * Gets the name of the Group.
	 * @return The name of the group.
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * Gets the host address of the Group as a String.
	 *
	 * @return The host address of this Group.
	 */
	public final String getHostAddress() {
		return _addrStr;
	}

	/**
	 * Gets the IP address of the Group.
	 *
	 * @return The IP address of this Group.
	 */
	public final InetAddress getInetAddress() {
		return _address;
	}

	//.....................................................................
	// java.lang.Object overrides
	//.....................................................................

	/**
	 * @see java.lang.Object#hashCode
	 */
	public int hashCode() {
		return _hashCode;
	}

	/**
	 * Two Groups are equal if they have the same name and address;
	 * objects that are not Groups are never equal.
	 *
	 * @param o object to compare
	 */
	public boolean equals(Object o) {
		// A non-Group fails the cast and is caught, leaving false; null passes the cast and is
		// rejected by the null test.
		boolean result = false;

		try {
			Group g = (Group) o;
			// Addresses are compared by their text form, matching what hashCode uses.
			if (g != null && g._name.equals(this._name) && g._addrStr.equals(this._addrStr)) {
				result = true;
			}
		} catch (ClassCastException x) {}

		return result;
	}
}
