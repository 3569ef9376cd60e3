package com.syrorio.jbroker.api.transport;

import java.io.Serializable;

/**
* TCP Address
*/
public class TCPAddress implements Cloneable, Serializable {
	protected final int _port;
	protected final int _hashCode;
	protected String _host;
	protected String	_toString;

	/**
	* Creates a TCP Address.
	* @param host
	* The host name.
	* @param port
	* The host port.
	*/
	public TCPAddress(String host, int port) {
		_host = host;
		_port = port;
		_toString = new StringBuffer().
			append(_host).
			append(":").
			append(_port).
			toString();
		// The hash code is fixed here from the string form built above.
		_hashCode = _toString.hashCode();    
	}
	  
	protected void setHost(String host) {
	_host = host;
	_toString = new StringBuffer().
		append(_host).
		append(":").
		append(_port).
		toString();
	}

	/**
	* Retrieves the host name.
	* @return The host name associated with this address.
	 */
	public String getHost() {
		return(_host);
	}

	/**
	* Retrieves the port number.
	* @return The port number associated with this address.
	 */
	public int getPort() {
		return(_port);
	}

	/**
	* Retrieves the string form of the address. 
	* @return The host name and the port number in stringified form. 
	 */
	public String toString() {
		return(_toString);
	}

	/**
	* Retrieves the hash code associated with this address.
	* @return The hash code.
	*/

	public int hashCode() {
		return(_hashCode);
	}

	/**
	* Compares two address objects.
	* @return TRUE if both addresses are equal. False otherwise. 
	*/
	public boolean equals (Object obj) {
		if (this == obj)
			return(true);
		else {
			boolean b = false;

			try {
				// Objects that are not a TCPAddress fail this cast, and equals() then returns
				// false.
				TCPAddress addr = (TCPAddress) obj;

				b = addr != null && _toString.equals(addr._toString) ;
			} catch (ClassCastException ccEx) {
  
			}
			return(b);
		}
	}

}
