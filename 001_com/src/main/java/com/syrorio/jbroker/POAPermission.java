package com.syrorio.jbroker;

import com.syrorio.jbroker.util.security.BasicPermission;

/**
 * The <code>POAPermission</code> is an implementation of Java's permission
 * model that controls access to Portable Object Adapters.
 */
public class POAPermission extends BasicPermission {
	/**
	 * Creates a new <code>POAPermission</code>. 
	 * @param name a POA naming context.
	 */
	public POAPermission(String name) {
		// Name matching is inherited from BasicPermission. This type only keeps POA checks
		// separate.
		super(name);
	}

	/**
	 * Creates a new <code>POAPermission</code>. 
	 * @param name a POA naming context.
	 * @param actions the set of permissions.
	 */
	public POAPermission(String name, String actions) {
		// The actions string is passed on without being parsed here.
		super(name, actions);
	}
}
