package com.syrorio.jms.security;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * JMQ Group class.
 * 
 */
public class GroupImpl extends UserImpl implements Group, Serializable {
	protected GroupImpl(String name, long number) {
		super(name, number);
	}

	public static GroupImpl newGroup(String name, long number) {
		return new GroupImpl(name, number);
	}

	/**
	 * Adds the specified member to this Group.
	 * Note that:
	 * 1. You cannot add a group of the same name as this one
	 *	as a member of this group.
	 * 2. If the member already exists as a member, this fctn
	 *	returns false.
	 */
	public boolean addMember(Principal user) { 
		// Uses the recursive check. A principal already reached through a nested group is not
		// added, and the WORLD group accepts no members.
		if (isMember(user))
			return false;

		String name = user.getName();

		// You cannot add a group of the same name as this group
		// as one of its members!!
		if (user instanceof Group && _name.equals(name))
			return false;
		
		// Members are keyed by name, so two principals with the same name cannot both be members.
		_members.put(name, user);
		return true;
	}

	/**
	 * Returns true if the passed in user is a member either directly 
	 * or indirectly of this group.
	 * @param user The Principal to be checked.
	 * @return true if user is a member, false otherwise.
	 */
	public boolean isMember(Principal user) { 
		//
		// Every principal is a member of the GROUP_WORLD;
		// otherwise check the direct members by name.
		//
		
		if (isWorld() || null != _members.get(user.getName()))
			return true;

		//
		// Recursively check group members
		// to see if the passed in User is a member 
		// of the group.
		//
		Enumeration et = members();
		Hashtable htable = null;

		while (et.hasMoreElements()) {
			Principal p = (Principal)et.nextElement();
			if (p instanceof GroupImpl) {
				// Created only when a nested group exists. It is seeded with this group so a path
				// leading back here is not searched again.
				if(null == htable) {
					htable = new Hashtable(5);
					htable.put(_name, this);
				}
				if (((GroupImpl)p).isMemberRecursive(user,htable)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes the specified member from this Group.
	 * Returns true if the specified member is a member
	 * of this Group before this method is called.
	 * Returns false if the specified member is not
	 * a member of this Group.
	 */
	public boolean removeMember(Principal user) { 
		// Removes a direct member only, matched by name.
		if (null == _members.remove(user.getName())) {
			return false;
		}
		else 
			return true;
	}

	/**
	 * Returns an enumerationsof the direct member(s)
	 * of this Group.
	 */
	public Enumeration members() { 
		// Direct members only; nested groups are not expanded.
		return _members.elements();
	}


	// htable holds the names of groups already searched, so cycles
	// between groups are not followed again.
	private boolean isMemberRecursive(Principal user, Hashtable htable) {
		// Any WORLD group nested inside makes every principal a member.
		if (isWorld() || null != _members.get(user.getName()))
			return true;
		Enumeration et = members();
		while (et.hasMoreElements()) {
			Principal p = (Principal)et.nextElement();
			if (p instanceof GroupImpl) {
				String name = p.getName();
				if(null == htable.get(name)) { 
					htable.put(name, p);
					if (((GroupImpl)p).isMemberRecursive(user,htable)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isWorld() {
		// WORLD is recognized by name alone.
		return _name.equals(GROUP_WORLD);
	}

	// convinience for pre-defining "WORLD" group
	public static final String GROUP_WORLD = "WORLD";

	// convinience for pre-defining ADMIN group
	public static final String GROUP_ADMIN = "ADMINISTRATORS";

	//---------------------------------
	// Private methods & data members
	//---------------------------------
	private final Hashtable _members = new Hashtable(5);
}
