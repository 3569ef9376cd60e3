package com.syrorio.jbroker;

import com.syrorio.jbroker.util.security.BasicPermission;

/**
 * The <code>NameServicePermission</code> is an implementation of Java's
 * permission model that controls access to the Naming Service.
 */
public class NameServicePermission extends BasicPermission {
	/**
	 * Creates a new <code>NameServicePermission</code>. 
	 * @param name a hierarchical naming context.
	 */
	public NameServicePermission(String name) {
		// Name handling is inherited unchanged from BasicPermission.
		super(name);
	}

	/**
	 * Creates a new <code>NameServicePermission</code>. 
	 * @param name a hierarchical naming context.
	 * @param actions the set of permissions.
	 */
	public NameServicePermission(String name, String actions) {
		// The actions string is passed on without being parsed here.
		super(name, actions);
	}
}
