package com.syrorio.jbroker;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The <code>InitialReferencesPermissionCollection</code> is a handler for
 * collections of InitialReferencesPermission permissions.
 * @serial include
 */
final class InitialReferencesPermissionCollection extends PermissionCollection {
	
	/**
	 * Permission model -- stored collection of permissions and rights
	 * @serial
	 */
	private Hashtable _permissions = new Hashtable();
	/**
	 * Permission model -- storage for wildcard rights
	 * @serial
	 */
	private boolean _allAllowed = false;

	/**
	 * Creates a new <code>InitialReferencesPermissionCollection</code>.
	 */
	public InitialReferencesPermissionCollection() {
	}

	/**
	 * Add a permission to the collection of permissions.
	 * @param permission a permission to add.
	 */
	public void add(Permission permission) {
		if (!(permission instanceof InitialReferencesPermission)) {
			throw new IllegalArgumentException("invalid permission : "
					+ permission);
		}

		InitialReferencesPermission initPerm = 
			(InitialReferencesPermission) permission;
		// The collection holds at most one entry per name. A later add for the same name is merged
		// into the stored entry.
		InitialReferencesPermission initPerm2 = 
			(InitialReferencesPermission) _permissions.get(initPerm.getName());

		if (initPerm2 != null) {
			int inter = initPerm2.getMask();
			int unio = initPerm.getMask();

			// A merge stores a new permission built from the union of both masks, e.g. stored 1
			// plus added 2 becomes 3. Equal masks keep the existing entry.
			if (inter != unio) {
				_permissions.put(initPerm.getName(), new InitialReferencesPermission(
					initPerm.getName(), 
					InitialReferencesPermission.getActions(inter | unio)));
			}
		}

		if (initPerm2 == null) {
			_permissions.put(permission.getName(), permission);
		}

		// Once a "*" name is added, a request for any name is granted the actions "*" carries.
		if (initPerm.getName().equals("*")) {
			_allAllowed = true;
		}
	}

	/**
	 * Checks the permission against permissions in the collection. If neither
	 * the permission itself, or a wildcard permission implies the action,
	 * false is returned.
	 * @param permission requested permission.
	 * @return true if this permission is implied.
	 */
	public boolean implies(Permission permission) {
		if (!(permission instanceof InitialReferencesPermission)) {
			return false;
		}

		InitialReferencesPermission initPerm = 
			(InitialReferencesPermission) permission;
		
		int desired = initPerm.getMask();
		
		if (_allAllowed) {
			InitialReferencesPermission allPerm = 
				(InitialReferencesPermission) _permissions.get("*");
			if (allPerm != null && (desired & allPerm.getMask()) == desired) {
				return true;
			}
		}

		// Apart from the wildcard, only an exact name match counts. No prefix or pattern matching
		// happens here.
		initPerm = (InitialReferencesPermission) _permissions.get(initPerm.getName());

		if (initPerm != null) {
			// Every requested bit must be held, e.g. a request with mask 3 fails against a stored
			// mask of 1.
			return (desired & initPerm.getMask()) == desired;
		} else {
			return false;
		}
	}

	/**
	 * Returns an Enumeration of all the <code>InitialReferencesPermission</code>
	 * objects in this container.
	 * @return an enumeration of all the <code>InitialReferencesPermission</code>
	 *         objects.
	 */
	public Enumeration elements() {
		return _permissions.elements();
	}
}
