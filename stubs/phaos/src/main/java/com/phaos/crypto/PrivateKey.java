// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.crypto;

/**
 * A private key held in its PKCS#8 form. It is itself a java.security.PrivateKey, so it can go
 * straight into a KeyStore.
 */
public abstract class PrivateKey implements java.security.PrivateKey
{
    private final java.security.PrivateKey _key;

    PrivateKey(java.security.PrivateKey key)
    {
        _key = key;
    }

    public String getAlgorithm()
    {
        return _key.getAlgorithm();
    }

    public String getFormat()
    {
        return _key.getFormat();
    }

    public byte[] getEncoded()
    {
        return _key.getEncoded();
    }
}
