package com.syrorio.jbroker.security;

import java.security.Principal;

/**
 * An implementation of the java.security.Principal interface that
 * wraps an AuthenticatedPrincipalImpl class.
 *
 *
 */
class PrincipalImpl implements Principal {
	private String _userName;
	private String _realmName;
	private String _name;

	/**
	 * Constructs this class from an AuthenticatedPrincipalImpl instance.
	 */
	PrincipalImpl(AuthenticatedPrincipalImpl apm) {
		// Name and realm are copied once; the wrapper holds no reference to the authenticated
		// principal.
		this(apm.getName(), apm.getRealm());
	}
	/**
     * Private constructor creates an instance using a user name and realm.
     */
    private PrincipalImpl(String userName, String realmName) {
        _userName = userName;
        _realmName = realmName;
        // For user "user" in realm "realm" the name is "user@realm".
        _name = new StringBuffer().append(_userName).append("@").append(_realmName).toString();
    }

	/**
	 * Determines whether the given user is the same user as this
	 * authenticated principal.
	 */
	public boolean equals(Object p) {
		boolean rc = false;
		if (p instanceof PrincipalImpl) {
			PrincipalImpl impl = (PrincipalImpl)p;
			if (_realmName.equals(impl._realmName)
					&& _userName.equals(impl._userName)) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Returns a string containing the user and realm names. The realm
	 * name is separated from the user name by an at character.
	 */
	public String toString() {
		return _name;
	}
	/**
	 * Returns a hashcode for this object.
	 */
	public int hashCode() {
		// Uses only the user name, which equal principals always share, so this stays consistent
		// with equals.
		return _userName.hashCode();
	}
	/**
	 * Returns the user and realm names associated with this object.
	 *
	 * @return  The user name and realm name
	 */
	public String getName() {
		return _name;
	}
}
