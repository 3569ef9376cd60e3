/*
 * Packs a realm and principal name into a CDR encapsulation together with an MD5 hash over both
 * names, the ORB's trust domain id and a fixed salt, and unpacks and checks such bytes. The
 * writing constructor fixes the field order that the reading constructor expects. A receiver whose
 * trust domain id differs computes another hash and rejects the data with NO_PERMISSION.
 */
package com.syrorio.jbroker.security;

import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.InputStreamImpl;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputStreamImpl;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.MD5Hash;

import org.omg.CORBA.NO_PERMISSION;

/**
 * Represents a realm/principal pair that can be sent via IIOP
 * as a service context, together with a hash that guards it.
 */
class ServiceContext
{
    private static final MD5Hash _md5 = new MD5Hash();
    // salt mixed into the context hash
    private static final byte[] _orbId = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    String _realm;
    String _principal;
    byte[] _hash;
    byte[] _bytes;

    private static final boolean _debug = false;

    ServiceContext(ORB orb, String realm, String principal)
    {
        _realm = realm;
        _principal = principal;

        OutputStreamImpl es = new OutputEncapsulation(orb);

        // Realm and principal must be non-null because getBytes is called on them. Both sides must
        // produce the same bytes from these strings for the hashes to agree.
        _hash = _md5.computeHash(new byte[][]{realm.getBytes(),
                                 principal.getBytes(),
                                 orb.getTrustDomainId(),
                                 _orbId});

        es.write_string(_realm);
        es.write_string(_principal);
        // The hash is written as a length followed by its bytes; the reading constructor uses that
        // length to size its array.
        es.write_long(_hash.length);
        es.write_octet_array(_hash, 0, _hash.length);
        _bytes = es.getBytes();
    }

    ServiceContext(ORB orb, byte[] bytes)
        throws NO_PERMISSION
    {
        this(orb, bytes, true);
    }
    
    ServiceContext(ORB orb, byte[] bytes, boolean verifycheck)
        throws NO_PERMISSION
    {
        _bytes = bytes;
        InputStreamImpl is = new InputEncapsulation(orb, _bytes);
        _realm = is.read_string();
        _principal = is.read_string();

        // With verifycheck false the hash is neither read nor checked, and _hash stays null.
        if (verifycheck == true)
        {
            _hash = new byte[is.read_long()];
            is.read_octet_array(_hash, 0, _hash.length);

            if (!hashesEqual(_md5.computeHash(new byte[][]{_realm.getBytes(),
                                                           _principal.getBytes(),
                                                           orb.getTrustDomainId(),
                                                           _orbId}),
                             _hash))
                throw new NO_PERMISSION();
        }
    }

    /**
     * Arrays of different lengths never match. Arrays of equal length, including two empty ones,
     * match only if every byte matches.
     */
    public final static boolean hashesEqual(byte[] hash1, byte[] hash2)
    {
        boolean ret = false;
        if (hash1.length == hash2.length)
        {
            ret = true;
            for (int i=0; i<hash1.length; i++)
                if (hash1[i] != hash2[i])
                    return false;
        }
        return ret;
    }
}
