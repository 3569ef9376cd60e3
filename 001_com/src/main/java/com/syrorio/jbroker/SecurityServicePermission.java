package com.syrorio.jbroker;

import com.syrorio.jbroker.util.security.BasicPermission;

/**
 * The <code>SecurityServicePermission</code> is an implementation of Java's
 * permission model that controls access to the Security Service.
 */
public class SecurityServicePermission extends BasicPermission {
	/**
	 * Creates a new <code>SecurityServicePermission</code>.
	 * @param name a naming context.
	 */
	public SecurityServicePermission(String name) {
		// All matching is inherited from BasicPermission. This type only keeps Security Service
		// checks separate.
		super(name);
	}

	/**
	 * Creates a new <code>SecurityServicePermission</code>.
	 * @param name a naming context.
	 * @param actions the set of permissions.
	 */
	public SecurityServicePermission(String name, String actions) {
		// The actions string is passed on without being parsed here.
		super(name, actions);
	}
}
