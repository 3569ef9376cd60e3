/*
 * Defines a fixed set of four permissions, each a single bit (1, 2, 4, 8) that PermissionSet
 * combines with bitwise operations. The constructor is private, so the public constants are the
 * only instances that can exist. Equality, hashing and the text form all come from the mask alone.
 */
package com.syrorio.jms.security;

import java.security.acl.Permission;

/** This class defines JMQ request specific Permissions.
 * The following pre-defined permissions are defined:
 *	CONSUME_PERMISSION
 *	PRODUCE_PERMISSION
 *	BROKER_PERMISSION
 *	MANAGE_PERMISSION
 ******/

public class JMQPermission implements Permission {
	public final boolean equals(Object object) {
		if( object == null )
			return false;
		else if(object instanceof JMQPermission )
			return _bitMask == ((JMQPermission)object)._bitMask;
		// Any object that is not a JMQPermission, including other Permission types, is never
		// equal.
		return false;
	}

	public final int hashCode() {
		return _bitMask;
	}

	/**
	 * Only an exact single-bit match gets a name, so any other mask value prints as "unknown".
	 */
	public String toString() {
		if ( CONSUME == _bitMask )
			return CONSUME_STRING;
		else if ( PRODUCE == _bitMask )
			return PRODUCE_STRING;
		else if ( MANAGE == _bitMask )
			return MANAGE_STRING;
		else if ( BROKER == _bitMask )
			return BROKER_STRING;
		else 
			return "unknown";
	} 

	public final int bitMask() {
		return _bitMask;
	}


	//---------------------------------
	// Private methods & data members
	//---------------------------------
	private JMQPermission(int mask) {
		_bitMask = mask;
	}

	private static final String CONSUME_STRING        = "CONSUME";
	private static final String PRODUCE_STRING        = "PRODUCE";
	private static final String MANAGE_STRING         = "MANAGE";
	private static final String BROKER_STRING         = "BROKER";

	/**
	 * Each value is a distinct power of two, so each permission has its own bit; for example,
	 * CONSUME and MANAGE together give 1 | 4 = 5.
	 */
	private static final int CONSUME                  = 1;
	private static final int PRODUCE                  = 2;
	private static final int MANAGE	                  = 4;
	private static final int BROKER                   = 8;

	public static final JMQPermission CONSUME_PERMISSION = new  JMQPermission(CONSUME);
	public static final JMQPermission PRODUCE_PERMISSION = new  JMQPermission(PRODUCE);
	public static final JMQPermission MANAGE_PERMISSION  = new  JMQPermission(MANAGE);
	public static final JMQPermission BROKER_PERMISSION  = new  JMQPermission(BROKER);
	private final int _bitMask;
}
