package com.syrorio.jbroker.security.realms;

import com.syrorio.jbroker.api.security.Realm;
import com.syrorio.jbroker.util.MD5Hash;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 *  Default implementation of the Realm interface.  It is initialized from
 *  properties: <code>realm.name</code> gives the realm name, and every other
 *  property whose key does not start with <code>realm</code> maps the user
 *  name (the part of the key after the first '.') to a hex-encoded hash.<p>
 *
 *  The stored hash is the MD5 hash of the realm name, the user name and
 *  the clear text password.
 *
 *  @see Realm
 */
public class BasicRealm implements Realm {
    private Hashtable _users = new Hashtable(101);
    private MD5Hash _md5Hash;
    private String _realmName;

    private static final boolean _debug = false;

    public static final String _realmNameKey = "realm.name";

    /**
     *  Authenticates a <name,password> pair, where the password is stored
     *  in clear text in the byte array.  The MD5 hash of the realm name,
     *  user name and password is compared with the stored hash.
     *
     *  @param userId	the id of the user in question
     *  @param password	the clear text password to confirm the id
     */
    public boolean authenticateBasic(String userId, byte[] password) {
        byte[] extUserId = (byte[]) _users.get(userId);
        if (extUserId == null) return false;
        byte[] computedId = _md5Hash.computeHash(
                new String[]{
                        _realmName, userId, new String(password)
                }
        );
        return hashesEqual(extUserId, computedId);
    }

    /**
     *  Authenticates a user by comparing the given hash with the MD5 hash
     *  of the stored hash and the challenge.
     *
     *  @param	userId	the id of the user in question
     *  @param	authenticationHash	the hash sent by the client
     *  @param	challenge	the challenge the hash was computed over
     */
    public boolean authenticateDigest(String userId, byte[] authenticationHash, byte[] challenge) {
        byte[] extUserId = (byte[]) _users.get(userId);
        if (extUserId == null) return false;
        byte[] computedResponse = _md5Hash.computeHash(
                new byte[][]{
                        extUserId, challenge
                }
        );
        return hashesEqual(authenticationHash, computedResponse);
    }

    public void initialize(Properties props, ORB orb) {
        _realmName = props.getProperty(_realmNameKey);
        _md5Hash = new MD5Hash();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
            String prop = (String) e.nextElement();
            // keys starting with "realm" are realm settings, not users
            if (!prop.startsWith("realm")) {
                String serverGeneratedUserId = prop.substring(prop.indexOf('.') + 1);
                _users.put(
                        serverGeneratedUserId,
                        toBytes(props.getProperty(prop))
                );
            }
        }
    }

    boolean hashesEqual(byte[] ha, byte[] hb) {
        if (ha.length != hb.length) return false;
        int diff = 0;
        for (int i = 0; i < ha.length; i++) {
            diff |= ha[i] ^ hb[i];
        }
        return diff == 0;
    }

    byte[] toBytes(String s) {
        byte[] hash = new byte[s.length() / 2];
        int v = 0;
        for (int i = 0; i < hash.length; i++) {
            hash[i] = nibble(s.charAt(v++), true);
            hash[i] |= nibble(s.charAt(v++), false);
        }
        return hash;
    }

    private final byte nibble(char nib, boolean first) {
        // nibble char
        int nc = nib;
        // nibble int; non-hex characters keep their char code
        int ni = nc;

        if (nc >= '0' && nc <= '9') {
            ni = nc - '0';
        } else if (nc >= 'a' && nc <= 'f') {
            ni = nc - 'a' + 10;
        } else if (nc >= 'A' && nc <= 'F') {
            ni = nc - 'A' + 10;
        }

        if (first) {
            return (byte) ((ni << 4) & 0xF0);
        } else {
            return (byte) (ni & 0x0F);
        }
    }

    /**
     * is the given id from a registered user name?
     */
    public boolean validUser(String id) {
        return (_users.get(id) != null);
    }
}
