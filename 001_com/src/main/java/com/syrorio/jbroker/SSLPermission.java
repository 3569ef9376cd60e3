package com.syrorio.jbroker;

import com.syrorio.jbroker.util.security.BasicPermission;

/**
 * The <code>SSLPermission</code> is an implementation of Java's permission
 * model that controls access to the SSL Service.
 */
public class SSLPermission extends BasicPermission {
	/**
	 * Creates a new <code>SSLPermission</code>.
	 * @param name a naming context.
	 */
	public SSLPermission(String name) {
		// All matching is inherited from BasicPermission. This type only keeps SSL checks
		// separate.
		super(name);
	}

	/**
	 * Creates a new <code>SSLPermission</code>.
	 * @param name a naming context.
	 * @param actions the set of permissions.
	 */
	public SSLPermission(String name, String actions) {
		// The actions are passed on unparsed.
		super(name, actions);
	}
}
