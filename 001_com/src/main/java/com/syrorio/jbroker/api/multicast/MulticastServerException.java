package com.syrorio.jbroker.api.multicast;

/**
 * Exception thrown if there's an error setting up the Group.
 */

public class MulticastServerException extends Exception {

	//.....................................................................
	// public methods
	//.....................................................................

	public MulticastServerException(String msg) {
		// Message-only constructor; Group uses it to reject a non-multicast address.
		super(msg);
	}

}
