package com.syrorio.jbroker.security;

import com.syrorio.jbroker.api.security.AuthenticatedPrincipal;
import com.syrorio.jbroker.api.security.AuthenticationScheme;
import com.syrorio.jbroker.api.security.Authenticator;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.MD5Hash;

import java.rmi.RemoteException;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * This class is a container class for the $Authenticator object used
 * by the ORB to authenticate other Security-aware ORBs. The class encapsulates
 * all of the logic required to contact the remote object, ask for a digest
 * challenge (if necessary) and ask for the authentication.
 *
 */
public class AuthenticatorProxy extends LocalityConstrainedObject
    implements Authenticator {
    /**
     * The ORB used to reach the remote authenticator
     */
    ORB _orb;
    /**
     * The MD5Hash utility for computing digests
     *
     * @see com.syrorio.jbroker.util.MD5Hash
     */
    MD5Hash _md5Hash;
    /**
     * The actual authenticator associated with the remote Authentication
     * server.
     */
    RemoteAuthenticator _authenticator = null;
    /**
     * Creates an authenticator proxy that will be used to reach the
     * object binded to on the given ORB.
     *
     * @param	orb	The ORB that represents the authenticator
     */
    public AuthenticatorProxy(ORB orb) {
	_orb = orb;
	_md5Hash = new MD5Hash();
    }
    /**
     * Performs the real work of getting an authenticated principal for
     * the given user and realm. If using basic authentication it merely
     * forwards the call. If using digest authentication, the proxy asks
     * the authenticator for a nonce to use as the challenge so that it
     * can hash its password and send the result along.
     *
     * @param	scheme		The authentication scheme to use
     * @param	realmName	The realm to authenticate against
     * @param	userName	The user to authenticate
     * @param	password	The user's password
     * @return			The authenticated principal for the user
     * @exception com.syrorio.jbroker.api.security.SecurityException
     *				If authentication fails
     */
    public AuthenticatedPrincipal authenticate(AuthenticationScheme scheme,
					       String realmName,
					       String userName,
					       byte[] password)
	throws com.syrorio.jbroker.api.security.SecurityException, RemoteException {
	// If necessary, go resolve an initial reference to the
	// remote authenticator, otherwise use the existing one.
	if (_authenticator == null) {
	    // Checked again under the lock so concurrent first calls resolve the reference only once.
	    synchronized(this) {
		if (_authenticator == null) {
		    try {
			_authenticator = (RemoteAuthenticator)
			    _orb.resolve_initial_references("$Authenticator");
		    } catch (InvalidName e) {
			// InvalidName becomes the unchecked CORBA INITIALIZE, so callers see no declared
			// exception for a missing authenticator.
			throw new INITIALIZE("unable to contact authenticator");
		    }
		}
	    }
	}
	// Now, there are two ways to go - basic and digest.
	AuthenticatedPrincipal p = null;
	// Any scheme other than BASIC is handled as digest.
	if (scheme == AuthenticationScheme.BASIC) {
	    p = _authenticator.authenticateBasic(realmName,
						 userName,
						 password);
		} else {
	    // First, get a nonce from the remote authenticator. Then create
	    // an MD5 digest using the given password and ask the remote
	    // authenticator to verify it.
	    byte[] nonce = _authenticator.getNonce();
	    // First hash covers realm, user and password; the password bytes become text with the
	    // platform charset.
	    byte[] bytes = _md5Hash.computeHash(new String[] {realmName,
							      userName,
							      new String(password)});
	    // Second hash binds that value to this nonce, so the password is never sent and each nonce
	    // yields a different digest.
	    bytes = _md5Hash.computeHash(new byte[][] { bytes, nonce });
	    // The nonce goes back with the digest so the server can recompute it.
	    p = _authenticator.authenticateDigest(realmName,
						  userName,
						  bytes,
						  nonce);
	}
	return p;
    }
}
