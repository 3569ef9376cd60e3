// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A DSA private key read from PKCS#8 or from the SEQUENCE { 0, p, q, g, y, x } form OpenSSL
 * writes.
 */
public class DSAPrivateKey extends PrivateKey
{
    public DSAPrivateKey(byte[] der) throws IOException
    {
        super(decode(der));
    }

    private static java.security.PrivateKey decode(byte[] der) throws IOException
    {
        try
        {
            KeyFactory factory = KeyFactory.getInstance("DSA");
            try
            {
                return factory.generatePrivate(new PKCS8EncodedKeySpec(der));
            }
            catch (GeneralSecurityException e)
            {
                BigInteger[] v = Der.integers(der);
                if (v.length != 6 || v[0].signum() != 0)
                {
                    throw new IOException("not a DSA private key");
                }
                return factory.generatePrivate(new DSAPrivateKeySpec(v[5], v[1], v[2], v[3]));
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("not a DSA private key: " + e.getMessage(), e);
        }
    }
}
