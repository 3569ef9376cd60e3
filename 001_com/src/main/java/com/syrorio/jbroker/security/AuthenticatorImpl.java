package com.syrorio.jbroker.security;

import com.syrorio.jbroker.api.security.AuthenticatedPrincipal;
import com.syrorio.jbroker.api.security.Realm;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.MD5Hash;

import java.rmi.RemoteException;
import java.security.SecureRandom;

/**
 * Authenticator implementation
 *
 */
public class AuthenticatorImpl implements RemoteAuthenticator {
    /**
     * The ORB that the authenticator is binded to
     */
    private final ORB _orb;
    /**
     * The realm regsitry that contains all of the realms usable on the
     * ORB.
     *
     * @see RealmRegistry
     * @see com.syrorio.jbroker.api.security.Realm
     */
    private final RealmRegistry _realms;
    /**
     * The secret mixed into the nonces
     */
    private final String _secret;
    /**
     * MD5Hash used to compute the secret
     *
     * @see com.syrorio.jbroker.util.MD5Hash
     */
    private final MD5Hash _md5Hash;
    /**
     * The transient counter used to ensure that challenges (or nonces) are
     * unique throughout the life of the server.
     */
    private int _counter = 0;
    /**
     * Developer debugging hook
     */
    private static final boolean _debug = false;
    /**
     * Creates an authenticator for the given ORB. The authenticator uses
     * a realm registry to perform the actual authentication.
     *
     * @param   orb     The ORB that the authenticator binds to.
     */
    public AuthenticatorImpl(ORB orb) {
	_orb = orb;
	// Realm registry with an initial capacity of 11.
	_realms = new RealmRegistry(_orb, 11);
	_md5Hash = new MD5Hash();
	// Create a random seed and hash it into the secret
	SecureRandom random = new SecureRandom();
	// A new 16-byte random seed per authenticator, hashed into the secret, makes nonces from
	// different instances unpredictable to each other.
	byte[] seed = new byte[16];
	random.nextBytes(seed);
	// Bytes become a String with the platform charset; the secret is only used as text within this
	// process, so it only needs to be consistent here.
	_secret = new String(_md5Hash.computeHash(seed));
    }
    /**
     * Returns the server's realm registry.
     *
     * @return  The realm registry
     */
    public RealmRegistry getRealmRegistry() {
	return _realms;
    }
    /**
     * Synchronously returns a nonce that is used by the client to request
     * an authenticated principal using a digest challenge
     *
     * @return  The nonce
     */
    public synchronized byte[] getNonce() {
	// Nonce text is the time in milliseconds, the counter and the secret with no separators, e.g.
	// time 1000 and counter 7 give "10007" followed by the secret. The counter wraps to negative
	// values after Integer.MAX_VALUE increments.
	return new StringBuffer().
	    append(System.currentTimeMillis()).
	    append(_counter++).
	    append(_secret).
	    toString().
	    getBytes();
    }
    /**
     * Performs basic authentication using the named realm and username.
     * If authentication succeeds then the authenticator returns an
     * authenticated principal that can be used for identity.
     *
     * @param	realmName	The realm to authenticate against
     * @param	userName	The user to authenticate
     * @param	password	The user's password
     * @return			The authenticated principal for the user
     * @exception com.syrorio.jbroker.api.security.SecurityException
     *				If authentication fails
     */
    public AuthenticatedPrincipal authenticateBasic(String realmName,
						    String userName,
						    byte[] password)
	throws com.syrorio.jbroker.api.security.SecurityException, RemoteException {
	AuthenticatedPrincipal ap = null;
	com.syrorio.jbroker.api.security.Realm realm =
	    _realms.getRealm(realmName);
	// Null here means the registry found neither a loaded realm nor a loadable definition file.
	if (realm == null) {
	    throw new com.syrorio.jbroker.api.security.SecurityException(new StringBuffer().
		 append(realmName).
		 append(": no such realm").
		 toString());
	} else if (realm.authenticateBasic(userName, password)) {
	    // On success a fresh service context is built from realm and user, and its bytes are
	    // wrapped as untrusted.
	    ap = new AuthenticatedPrincipalImpl(_orb,
		new ServiceContext(_orb, realmName, userName).
		    _bytes, false);
	} else {
	    // Wrong credentials get a message distinct from an unknown realm.
	    throw new com.syrorio.jbroker.api.security.SecurityException("authentication failed");
	}
	return ap;
    }
    /**
     * Performs authentication of a digested password using the named
     * realm and username. If authentication succeeds the authenticator
     * then returns an authenticated principal that can be used for
     * identity.
     *
     * @param	realmName	The realm to authenticate against
     * @param	userName	The user to authenticate
     * @param	digest		The password digest to compare
     * @param	nonce		The nonce used to generate the digest
     * @return			The authenticated principal for the user
     * @exception com.syrorio.jbroker.api.security.SecurityException
     *				If authentication fails
     */
    public AuthenticatedPrincipal authenticateDigest(String realmName,
						     String userName,
						     byte[] digest,
						     byte[] nonce)
	throws com.syrorio.jbroker.api.security.SecurityException, RemoteException {
	AuthenticatedPrincipal ap = null;
	com.syrorio.jbroker.api.security.Realm realm =
	    _realms.getRealm(realmName);
	if (realm == null) {
	    throw new com.syrorio.jbroker.api.security.SecurityException(new StringBuffer().
		 append(realmName).
		 append(": no such realm").
		 toString());
	} else if (realm.authenticateDigest(userName, digest, nonce)) {
	    // Same result shape as basic authentication: new context bytes, marked untrusted.
	    ap = new AuthenticatedPrincipalImpl(_orb,
		new ServiceContext(_orb, realmName, userName).
		    _bytes, false);
	} else {
	    throw new com.syrorio.jbroker.api.security.SecurityException("authentication failed");
	}
	return ap;
    }
    /**
     * Returns a list of the names of the activated realms in this server
     *
     * @return  A string array containing all of the realms with mappers
     */
    public String[] getActivatedRealms() throws RemoteException {
	return _realms.getActivatedRealms();
    }
    /**
     * Returns a list of the names of the all realms in this server
     *
     * @return  A string array containing all of the realms
     */
    public String[] getAllRealms() throws RemoteException {
	return _realms.getAllRealms();
    }
}
