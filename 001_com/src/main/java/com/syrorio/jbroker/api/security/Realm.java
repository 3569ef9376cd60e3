package com.syrorio.jbroker.api.security;

import java.util.Properties;

/**
 * A realm of users that can be authenticated against. An implementation
 * needs a public no-argument constructor when it is loaded by class name
 * from a realm file.
**/
public interface Realm
{
    /**
     * Checks a user's clear text password.
    **/
    public boolean authenticateBasic(String userId, byte[] password);

    /**
     * Checks a user's digest, computed over the user's stored hash and the
     * challenge (nonce) handed out by the authenticator.
    **/
    public boolean authenticateDigest(String userId, byte[] digest, byte[] nonce);

    /**
     * Initializes the realm from its properties.
    **/
    public void initialize(Properties props, org.omg.CORBA.ORB orb);
}
