package com.syrorio.jms.security;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.LastOwnerException;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * JMQ implementation of AclInterface
 *
 */
public class AclImpl implements Acl, Externalizable {
        static final long serialVersionUID = -3549130855505671941L;
	/**
	 * Constructor
	 */
	public AclImpl() {
	}

	/**
	 * Constructor
	 */
	public AclImpl(Principal owner) {
		// Number 0 and an empty name.
		this(0, owner, "");
	}

	/**
	 * Constructor
	 */
	public AclImpl(long aclNum, Principal owner, String name) {
		// Both Vectors start empty with small initial capacities; the owner is added right after.
		this(aclNum, new Vector(2), name, new Vector(10));
		_owners.add(owner);
	}

	/**
	 * Constructor
	 */
	public AclImpl(long aclNum, Vector owners, String name, Vector entries) {
		// The Vectors are held by reference, not copied.
		_aclNum = aclNum;
		_aclName = name;
		_owners = owners;
		_entries = entries;
	}

	public long getNumber() {
		return _aclNum;
	}

	public void setNumber(long num) {
		_aclNum = num;
	}

	/**
	 * Returns the live Vector; changes to it change this ACL's owners.
	 */
	public Vector getOwners() {
		return _owners;
	}

	public void setOwners(Vector newOwners) {
		_owners = newOwners;
	}

	/**
	 * Replaces all owners with one, without checking the caller.
	 */
	public void setOwner(Principal owner) {
		_owners = new Vector(2);
		_owners.add(owner);
	}

	/**
	 * Adds an entry to the list of entities (ie., owners) that may 
	 * modify this access control list..
	 * @return true if the the owner was added, false if it
	 *	was already an owner
	 * @exception NotOwnerException if the caller (user) was not the owner of 
	 * the ACL. Only owners have permission to add additional owners.
	 */
	public boolean addOwner(Principal caller, Principal newOwner) throws
															NotOwnerException {
		// The caller must be an owner. A null caller makes isOwner throw NullPointerException.
		if (!isOwner(caller))
			throw new NotOwnerException();
		// Also returns false when newOwner is already an owner through an owning group.
		if (isOwner(newOwner))
			return false;
		_owners.add(newOwner);
		return true;
	}

	/**
	 * Removes an entry from the list of entities (ie., owners) that may
	 * modify this access control list. The entry removed may be a group.
	 * Note that if the entry specified is a group, removing it from
	 * the Acl means that users inhering owner'ship through that group
	 * will no longer be owners, unless they are also members of another
	 * owner group in the Acl.
	 * The caller principal must be an owner of the Acl in order
	 * to invoke this method.
	 * @return true if owner was removed, false if
	 *	owner was not part of the owners
	 * @exception NotOwnerException if the caller is not an owner
	 * of this ACL.
	 * @exception LastOwnerException if the owner to remove is the
	 * last owner of this ACL.
	 */
	public boolean deleteOwner(Principal caller, Principal ownerToRemove) throws
						NotOwnerException, LastOwnerException {
		// is the caller an owner??
		if (!isOwner(caller))
			throw new NotOwnerException();

		// the last owner cannot be removed
		if (lastOwner(ownerToRemove))
			throw new LastOwnerException();

		// Removes by equals only. A principal that is an owner only through a group is not
		// removed, and false is returned.
		return _owners.remove(ownerToRemove);
	}

	/**
	 * Returns true if the specified principal is an owner of this ACL,
	 * either because it was added by way of the addOwner method, or
	 * because it is a member of a Group that is an owner of this ACL.
	 *
	 * @return true if the passed in owner is an owner, false if not.
	 */
	public boolean isOwner(Principal owner) {
		// A null principal is rejected outright.
		if(owner == null) {
			throw new NullPointerException("owner is null");
		}
		int sz = _owners.size();
		for (int ii = 0; ii < sz; ii++) {
			Principal aOwner = (Principal)_owners.elementAt(ii);
			// Ownership comes from being an owner directly or from membership of an owning Group,
			// as that group's isMember reports it.
			if (owner.equals(aOwner))
				return true;
			else if((aOwner instanceof Group) &&
					((Group)aOwner).isMember(owner))
				return true;
		} 
		return false;
	}

	/**
	 * Sets the name of this ACL.
	 * The caller must be an owner of this ACL in order to invoke this method.
	 */
	public void setName(Principal owner, String name) throws NotOwnerException {
		if (!isOwner(owner))
			throw new NotOwnerException();
		_aclName = name;
	}

	/**
	 * Returns the name of this ACL.
	 */
	public String getName() {
		return _aclName;
	}

	/** 
	 * Add an ACL entry to this Acl.
	 * @param caller The caller (Principal) invoking this method.
	 *    The caller has to be an
	 *    owner of the ACL for the addition of the entry
	 *	to be successful.
	 * @param entry The ACL entry to be added to this ACL.
	 * @return true on success, false if an entry
	 *	of the specified principal/negativeMode already exists.
	 * @exception NotOwnerException if the caller
	 *	principal is not an owner of this ACL.
	 */
	public boolean addEntry(Principal caller, AclEntry entry)
							throws NotOwnerException {
		if (!isOwner(caller))
			throw new NotOwnerException();

		Principal aclPrincipal = entry.getPrincipal();
		boolean negMode = entry.isNegative();

		int sz = _entries.size();
		for (int ii = 0; ii < sz; ii++) {
			AclEntry currEntry = (AclEntry)_entries.get(ii);
			// A duplicate means same principal and same sign, so a principal can hold one granting
			// and one negative entry. Entries already stored must have a non-null principal.
			if ((currEntry.getPrincipal()).equals(aclPrincipal) &&
						currEntry.isNegative() == negMode)
				return false;
		}
		_entries.add(entry);
		return true;
	}

	/** 
	 * Removes an ACL entry from this Acl. The caller (ie., principal 
	 * specified) must be an owner of this ACL in order to invoke this
	 * method. 
	 * @param caller THe user invoking the operation making this 
	 *	call.
	 * @param entry The ACL entry to be removed from this ACL.
	 * @return true if the entry was removed, else 
	 *	false 
	 * @exception NotOwnerException If the caller
	 * principal (user invoking this operation) is not an owner of
	 * this Acl. 
	 */
	public boolean removeEntry(Principal caller, AclEntry entry) throws 
				NotOwnerException {

		if (!isOwner(caller))
			throw new NotOwnerException();
		// Vector.remove matches by equals. AclEntryImpl does not override equals, so only the same
		// instance is removed.
		return _entries.remove(entry);
	}

	/** 
 	 * Returns an enumerations of the permissions for the specific
	 * principal (associated with a user or group of this Acl).
	 * Permissions granted by group entries, less those denied by
	 * group entries, plus those granted directly to the principal,
	 * less those denied directly to the principal.
	 * @param principal The principal whose permissions are requested.
	 *     (It is either a user or a group)
	 * @return An enumerations of the permissions for this principal.
	 */
	public Enumeration getPermissions(Principal principal) {
		// The enumeration is a snapshot of the permissions computed now.
		return computePermissionSet(principal).permissions();	
	}

	public Enumeration entries() {
		// The enumeration reads the live entry Vector.
		return _entries.elements();
	}

	public boolean checkPermission(Principal principal, Permission perm) {
		return computePermissionSet(principal).hasPerm ( perm );	
	}

    public void writeExternal(ObjectOutput oo) throws IOException {
        // Stream layout is major, minor, number, name, owners, entries. readExternal must read in
        // the same order.
        oo.writeInt(_majorVersion);
        oo.writeInt(_minorVersion);
	
	oo.writeLong(_aclNum);
	oo.writeObject(_aclName);
	oo.writeObject(_owners);
	oo.writeObject(_entries);
    }

    public void readExternal(ObjectInput oi) throws IOException,
						    ClassNotFoundException {
	int major = oi.readInt();
	int minor = oi.readInt();
	
	// Only the exact major.minor written by this class is accepted. Any other pair fails with a
	// RuntimeException.
	if (!isCompatibleVersion(major, minor)) {
	    throw new RuntimeException("bad ACL version: " 
					+ major + "." + minor);
	}
	
	_aclNum = oi.readLong();
	_aclName = (String)oi.readObject();
	_owners = (Vector)oi.readObject();
	_entries = (Vector)oi.readObject();
    }


	//---------------------------------
	// Private methods & data members
	//---------------------------------

    private static boolean isCompatibleVersion(int major, int minor) {
	return major == _majorVersion && minor == _minorVersion;
    }

	/**
	 * Precedence: group grants, less group denials, plus direct grants, less direct denials. For
	 * example, group grants 3 (CONSUME|PRODUCE), group denies 2 gives 1, direct grant 4 gives 5,
	 * and direct deny 1 gives 4. Every entry must be an AclEntryImpl, or the cast throws.
	 */
	private PermissionSet computePermissionSet(Principal principal) {
		PermissionSet directDeniedRights  = null;
		PermissionSet directGrantedRights = null;
		// The group sets are new objects, so the union and subtract calls never change an entry's
		// own PermissionSet. The returned set is the caller's own.
		PermissionSet groupDeniedRights   = new PermissionSet();
		PermissionSet groupGrantedRights  = new PermissionSet();
		int sz = _entries.size();

		for (int ii = 0; ii < sz; ii++) {
			AclEntryImpl entry = (AclEntryImpl)_entries.get(ii);
			Principal curr = entry.getPrincipal(); 
			// The principal must be non-null. If several direct entries share a sign, the last one
			// wins.
			if (principal.equals(curr)) { //direct comparison
				if (entry.isNegative())
					directDeniedRights = entry.getPermissionSet();
				else
					directGrantedRights = entry.getPermissionSet();
			}
			else if (curr instanceof Group && 
					((Group)curr).isMember(principal) ) {
				if (entry.isNegative())
					groupDeniedRights.union(entry.getPermissionSet());
				else
					groupGrantedRights.union(entry.getPermissionSet());
			}
		} 
		groupGrantedRights.substract(groupDeniedRights);
		if (directGrantedRights != null)
			groupGrantedRights.union(directGrantedRights);
		if (directDeniedRights != null)
			groupGrantedRights.substract(directDeniedRights);
		return groupGrantedRights;
	}

	/**
	 * True only when exactly one owner remains and it equals pal.
	 */
	private boolean lastOwner(Principal pal) {
		if (1 != _owners.size())
			return false;
		Principal owner = (Principal)_owners.get(0);
		if (!owner.equals(pal)) 
			return false;
		return true;
	}

	private long    _aclNum;
	private String  _aclName;
	private Vector  _owners;
	private Vector  _entries;
	private static final boolean _debug = false;

        //-----------------------
        // file format versioning
        //-----------------------
	public static final int _majorVersion = 1;
	/**
	 * Changing either version makes streams written with the old pair unreadable.
	 */
	public static final int _minorVersion = 1;
}
