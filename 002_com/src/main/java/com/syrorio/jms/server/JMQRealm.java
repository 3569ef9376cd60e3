/*
 * Checks user credentials against MD5 digests held by the principal manager. The user name
 * ANONYMOUS is accepted by both checks without any lookup.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.api.security.Realm;
import com.syrorio.jbroker.util.MD5Hash;
import com.syrorio.jms.Constants;
import com.syrorio.jms.server.security.DefaultPrincipalManager;

import java.security.MessageDigest;
import java.util.Properties;

import org.omg.CORBA.ORB;

public class JMQRealm implements Realm, Constants
{
    private final DefaultPrincipalManager _security;
    private final static MD5Hash _md5Hash = new MD5Hash();
    private final static boolean _debug = false;

    public JMQRealm(DefaultPrincipalManager security)
    {
        _security = security;
    }

    /**
     * Hashes the realm tag, the name and the password, in that order, and compares the result with
     * the stored digest. An unknown user, whose digest is null, fails. The password bytes become a
     * String using the platform default charset.
     */
    public boolean authenticateBasic(String name, byte[] password)
    {
        if (name.equals("ANONYMOUS")) {
            return true;
        }
        byte[] hash = _security.getDigest(name);
        boolean result = hash != null && hashesEqual(hash, computeHash(name, new String(password)));
        return result;
    }
    
    /**
     * The client sends the hash of the stored digest followed by the nonce, and the server
     * rebuilds the same hash from its copy and compares.
     */
    public boolean authenticateDigest(String name, byte[] clientDigest, byte[] nonce)
    {
        if (name.equals("ANONYMOUS")) {
            return true;
        }
        boolean result = false;
        byte[] hash = _security.getDigest(name);
        if (hash != null && hashesEqual(clientDigest, computeHash(new byte[][] { hash, nonce } ))) {
            result = true;
        }
        return result;
    }
    
    /**
     * Does nothing; config and orb are ignored.
     */
    public void initialize(Properties config, org.omg.CORBA.ORB orb)
    {
    }

    private final static boolean hashesEqual(byte[] hash1, byte[] hash2)
    {
        // Compares the arrays byte by byte and returns false when their lengths differ.
        return MessageDigest.isEqual(hash1, hash2);
    }
    
    private final static byte[] computeHash(String name, String password)
    {        
         return _md5Hash.computeHash(new String[] { "JMQRealm", name, password });
    }
    
    private final static byte[] computeHash(byte[][] toHash)
    {
         return _md5Hash.computeHash(toHash);
    }
 }
