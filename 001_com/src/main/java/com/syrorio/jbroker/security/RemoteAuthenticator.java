package com.syrorio.jbroker.security;

import com.syrorio.jbroker.api.security.AuthenticatedPrincipal;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface describes a CSIv2 authenticator remote object that the ORB
 * will contact to authenticate another ORB.
 *
 */
public interface RemoteAuthenticator extends Remote {
    /**
     * Returns a challenge used by a remote client for digest
     * authentication
     *
     * @return			The challenge
     */
    public byte[] getNonce()
	throws RemoteException;
    /**
     * Returns an authenticated principal for the client. If authentication
     * fails, it throws a security exception.
     *
     * @param	realmName	The realm to authenticate the user in
     * @param	userName	The user to authenticate
     * @param	password	The password to use
     * @return			The authenticated principal
     * @exception com.syrorio.jbroker.api.security.SecurityException
     *				Authentication failed
     */
    public AuthenticatedPrincipal authenticateBasic(String realmName,
						    String userName,
						    byte[] password)
	throws com.syrorio.jbroker.api.security.SecurityException, RemoteException;
    /**
     * Returns an authenticated principal for the client. If authentication
     * fails, it throws a security exception. This method is used to implement
     * digest authentication of a user in a realm. The digest must be an
     * MD5Hash of the password and the nonce.
     *
     * @exception com.syrorio.jbroker.api.security.SecurityException
     *				Authentication failed
     * @param	realmName	The realm to authenticate the user in
     * @param	userName	The user to authenticate
     * @param	password	The password digest to use
     * @param	nonce		The nonce used to compute the hash
     * @return			The authenticated principal
     */
    public AuthenticatedPrincipal authenticateDigest(String realmName,
						     String userName,
						     byte[] password,
						     byte[] nonce)
	throws com.syrorio.jbroker.api.security.SecurityException, RemoteException;
    /**
     * Returns a list of the names of the activated realms in this server
     *
     * @return  The list of names of the realms
     */
    public String [] getActivatedRealms() throws RemoteException;
    /**
     * Returns a list of the names of all the realms in this server
     *
     * @return  The list of names of the realms
     */
    public String [] getAllRealms() throws RemoteException;
}
