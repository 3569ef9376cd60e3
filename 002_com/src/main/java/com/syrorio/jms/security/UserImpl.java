/*
 * A Principal identified by its name, with an optional digest byte array and a number. Equality
 * and hashing use the name alone, and GroupImpl inherits this behaviour.
 */
package com.syrorio.jms.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * JMQ User class.
 * 
 */
public class UserImpl implements Principal, Serializable {
	// convinience for pre-defining ANONYMOUS user name
	public static final String USER_ANONYMOUS = "ANONYMOUS";

	protected UserImpl(String userName, long principalNumber) {
		this(userName, null, principalNumber);
	}

	protected UserImpl(String userName, byte[] digest, long principalNumber) {
		_name         = userName;
		_digest       = digest;
		_principalNum = principalNumber;
	}

	/**
	 * A null name becomes USER_ANONYMOUS, with no digest and principal number 0.
	 */
	public UserImpl(String name) {
		this((null == name) ?  USER_ANONYMOUS : name, null, 0);
	}

	public static UserImpl newUser(String userName, byte[] digest, long principalNum) {
		return new UserImpl(userName, digest, principalNum);
	}

	public long getPrincipalNumber() {
		return _principalNum;
	}

	public boolean equals(Object user) {
		// Because GroupImpl is a UserImpl, a group and a user with the same name compare equal;
		// digests and numbers are ignored.
		if (user instanceof UserImpl) {
			UserImpl otherUser = (UserImpl)user;
			// users are compared by name only
			return getName().equals(otherUser.getName());
		}
		return false;
	}

	public String toString() {
		return getName();
	}

	/**
	 * Uses the same name as equals, so equal users hash alike. A null name from a protected
	 * constructor makes this and equals throw NullPointerException.
	 */
	public int hashCode() {
		return _name.hashCode();
	}

	public String getName() {
		return _name;
	}

	public void setDigest(byte[] digest) {
		// Stores the caller's array reference as given.
		_digest = digest;
	}

	public byte[] getDigest() {
		return _digest;
	}

	//---------------------------------
	// Private methods & data members
	//---------------------------------
	protected final String _name;
	private byte[] _digest;
	private final long _principalNum;
}
