// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An RSA private key read from PKCS#8 or from PKCS#1 (RSAPrivateKey) DER.
 */
public class RSAPrivateKey extends PrivateKey
{
    // AlgorithmIdentifier { rsaEncryption, NULL }
    private static final byte[] RSA_ALGORITHM = {
        0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    public RSAPrivateKey(byte[] der) throws IOException
    {
        super(decode(der));
    }

    private static java.security.PrivateKey decode(byte[] der) throws IOException
    {
        try
        {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            try
            {
                return factory.generatePrivate(new PKCS8EncodedKeySpec(der));
            }
            catch (GeneralSecurityException e)
            {
                // Not PKCS#8: take it as PKCS#1 and put it in a PKCS#8 envelope.
                byte[] version = Der.tlv(0x02, new byte[] { 0 });
                byte[] key = Der.tlv(0x04, der);
                byte[] body = new byte[version.length + RSA_ALGORITHM.length + key.length];
                System.arraycopy(version, 0, body, 0, version.length);
                System.arraycopy(RSA_ALGORITHM, 0, body, version.length, RSA_ALGORITHM.length);
                System.arraycopy(key, 0, body, version.length + RSA_ALGORITHM.length, key.length);
                return factory.generatePrivate(new PKCS8EncodedKeySpec(Der.tlv(0x30, body)));
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("not an RSA private key: " + e.getMessage(), e);
        }
    }
}
