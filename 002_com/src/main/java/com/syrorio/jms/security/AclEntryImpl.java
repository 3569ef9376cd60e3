package com.syrorio.jms.security;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;

/**
 * Implementation of an AclEntry for JMQ.
 *
 */
public class AclEntryImpl implements AclEntry, Cloneable, Serializable {
	static final long serialVersionUID = 5738717888733544726L;
	public AclEntryImpl(PermissionSet permSet) {
		// Entry with no principal yet; setPrincipal can set it once later.
		this(null, false, permSet); 
	}

	public AclEntryImpl(Principal p, PermissionSet permSet) {
		this(p, false, permSet);
	}

	public AclEntryImpl(Principal p, boolean neg, PermissionSet permSet) {
		_principal    = p;
		_negative     = neg;
		// The permission set is stored by reference. addPermission and removePermission change the
		// caller's set, and changes made to that set show here.
		_permissionSet = permSet;
	}

	public PermissionSet getPermissionSet() {
		return _permissionSet;
	}

	/**
	 * Specifies the principal for which permissions are granted
	 * or denied by this AclEntry. Returns false if there is 
	 * already a principal set for this AclEntry. 
	 * @param p The principal to be set for this entry.
	 * @return true if the principal is set, false if there 
	 *	is already a principal set for this entry.
	 */
	public boolean setPrincipal(Principal p) {
		// A principal can be set only once. Passing null returns true and leaves the entry still
		// unset.
		if (_principal != null) 
			return false;
		_principal = p;
		return true;
	}

	/**
	 * Returns the principal for which permissions are granted
	 * or denied by this AclEntry. Returns null if there
	 * is no principal set for this Entry yet.
	 * @return The principal associated with this entry.
	 */
	public Principal getPrincipal() {
		return _principal;
	}

	/**
	 * Sets this AclEntry to be a negative one. That is, all the permissions
	 * specified in the entry are denied. Note that by default, an entry is
	 * granting, rather than denying the specified permissions.
	 */
	public void setNegativePermissions() {
		// No method turns an entry back to positive; only the constructor sets it to false.
		_negative = true;
	}

	/**
	 * Returns true if this is a negative AclEntry.
	 * By default, an entry is granting, rather than denying the
	 * specified permissions. Therefore by default this fctn
	 * returns false.
	 * @return true if the the entry is negative, false if it
	 *	is positive.
	 */
	public boolean isNegative() {
		return _negative;
	}
	
	/**
	 * @param perm The permission to be associated with
	 *	this entry.
	 * @return true if the the permission was added, false if the
	 *	permission was already part of the permission set.
	 */
	public boolean addPermission(Permission perm) {
		// The cast throws ClassCastException for any Permission that is not a JMQPermission.
		// checkPermission returns false in that case instead.
		if (_permissionSet.hasPerm((JMQPermission)perm))
			return false;
		_permissionSet.setPerm((JMQPermission)perm);
		return true;
	}

	/** 
	 * Removes the specified permission from this entry.
	 * @param perm The permission to be removed from this entry.
	 * @return true if permission is removed, false if perm
	 *	was not part of the permissions for this entry.
	 */
	public boolean removePermission(Permission perm) {
		if (!_permissionSet.hasPerm((JMQPermission)perm)) 
			return false;
		_permissionSet.clearPerm((JMQPermission)perm);
		return true;
	}

	/**
	 * Checks if the specified permission is part of the 
	 * permissions granted (or denied/negative permissions)
	 * of this entry.
	 * @param perm The permission is question
	 * @return true if the permission is present, false if the
	 *	permission is absent
	 */
	public boolean checkPermission(Permission perm) {
		return _permissionSet.hasPerm(perm);
	}

	/** 
	 * Returns an enumerations of the permissions for this entry.
	 * That is, the permissions granted (or denied/negative 
	 * permissions) by this entry.
	 * @return An enumerations of the permissions for this entry.
	 */
	public Enumeration permissions() {
		return	_permissionSet.permissions();
	}
	
	/** 
	 * @return A copy of this AclEntry object. This allows for 
	 * quick cloning of Acl objects.
 	 */
	public Object clone() {
		Object c = null;
		try {
			// Shallow copy. The clone shares the principal and the PermissionSet, so permission
			// changes on either entry show in both.
			c = super.clone();
		}
		catch (CloneNotSupportedException e) {
		}
		// No further clone()

		return c;
	}

	//---------------------------------
	// Private methods & data members
	//---------------------------------

	private Principal     _principal;
	private boolean       _negative;
	private PermissionSet _permissionSet;
}
