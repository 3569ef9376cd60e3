package com.syrorio.jbroker.api.security;

import java.rmi.RemoteException;

/**
 * Interface to authentication object.
**/
public interface Authenticator extends org.omg.CORBA.Object
{
    /**
     * Authenticates a user.  This method is responsible for creating
     * an implementation specific object.
     * If the user cannot be authenticated, a SecurityException is thrown.
    **/
    AuthenticatedPrincipal authenticate(AuthenticationScheme scheme, String realmName, String userName, byte[] password)
        throws SecurityException, RemoteException;
}
