package com.syrorio.jbroker.api.transport;

import com.syrorio.jbroker.util.Arrays;
import com.syrorio.jbroker.util.InetUtil;

import java.io.Serializable;
import java.net.InetAddress;

import org.omg.CORBA.BAD_PARAM;

/**
* The TransportPolicyValue class represents the value of the Transport policy.
* An instance of this class is returned by calling value() on a TransportPolicy
* instance.
* @see TransportPolicy
*/
public class TransportPolicyValue implements Serializable {
	protected final TCPAddress[]	_primaryAddrs;

	/**
	* Creates the policy with just one stored address.
	* @param primaryAddr
	* The TCP address associated with this policy.
	*/
	public TransportPolicyValue(TCPAddress primaryAddr) {
	    // The single address is wrapped in a one-element array, so it goes through the same
	    // local-interface check.
	    this(new TCPAddress[] {primaryAddr});
	}


	 /**
	 * Creates the policy with a set of addresses for this object.
	 * @param primaryAddrs
	 * The TCP address associated with this policy.
	 */
	public TransportPolicyValue(TCPAddress[] primaryAddrs) {
		// The caller's array is stored as given. getAllAddresses() and getPrimaryAddresses() both
		// return this same array.
		_primaryAddrs = primaryAddrs;
		// A host may resolve to several IPs, and every one must be a local interface. The first
		// non-local IP fails construction with BAD_PARAM. A null array throws NullPointerException
		// here.
		for (int i = 0; i < primaryAddrs.length; i++) {
			InetAddress[] addrs =
			InetUtil.getAllIPs(_primaryAddrs[i].getHost());
			for (int j = 0; j < addrs.length; j++) {
				if (!InetUtil.isLocal(addrs[j].getHostAddress()))
					throw new BAD_PARAM("\"" + addrs[j].getHostAddress() + "\" is not a local interface");
			}
		}
	}

	/**  
	* Retrieves all the addresses stored in the policy in an array.
	* @return The array of addresses stored in the policy.
	 */
	public TCPAddress[] getAllAddresses() {
		return(_primaryAddrs);
	}

	  /**
	  * Retrieves all the addresses stored in the policy in an array.
	  * @return The array of addresses stored in the policy.
	  */
	public TCPAddress[] getPrimaryAddresses() {
		return(_primaryAddrs);
	}

	/**  
	* Compares two TransportPolicyValues.
	* @return TRUE if both the policies are equal. False otherwise.
	 */
	public boolean equals(Object obj) {
			if (this == obj)
				return(true);
			else if (obj == null)
				return(false);
			else {
				boolean b = false;

				try {
					// Objects that are not a TransportPolicyValue fail this cast, and equals()
					// then returns false.
					TransportPolicyValue value = (TransportPolicyValue) obj;

					b = Arrays.equal(_primaryAddrs,value._primaryAddrs);
				} catch (ClassCastException ccEx) {
 
				}
				return(b);
			}
	}

	/**
	* Returns a hash code consistent with equals().
	* @return The hash code of this policy value.
	*/
	public int hashCode() {
		int h = 0;
		for (int i = 0; i < _primaryAddrs.length; i++) {
			if (_primaryAddrs[i] != null)
				h |= _primaryAddrs[i].hashCode();
		}
		return(h);
	}

}
