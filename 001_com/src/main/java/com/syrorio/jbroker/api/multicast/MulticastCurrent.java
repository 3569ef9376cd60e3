package com.syrorio.jbroker.api.multicast;

import java.net.InetAddress;

import org.omg.CORBA.Current;

/**
 * Gives the address and port of the caller of a multicast invocation.
 */
public interface MulticastCurrent extends org.omg.CORBA.Object, Current {

	//.....................................................................
	// public methods
	//.....................................................................
	
	/**
	 * gets the IP of the caller 
	 */
	InetAddress getAddress();


	/**
	 * gets the port of the caller
	 */
	int getPort();
}
