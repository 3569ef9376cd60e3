package com.syrorio.jbroker;

import com.syrorio.jbroker.util.security.BasicPermission;

/**
 * Class that controls access to the ORB, such as who can create or shut down
 * an ORB.
 */
public class ORBPermission extends BasicPermission {
	/**
	 * Specify the ORB permission.
	 * @param name for the permission.
	 */
	public ORBPermission(String name) {
		// ORB checks this permission type with "create" when constructed and with "shutdown" on
		// shutdown.
		super(name);
	}

	/**
	 * Specify the ORB permission.
	 * @param name name for the permission.
	 * @param actions a set of actions for the permission.
	 */
	public ORBPermission(String name, String actions) {
		super(name, actions);
	}
}
