// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.SSL;

import com.phaos.cert.X509;
import com.phaos.crypto.PrivateKey;

import java.util.Vector;

/**
 * A certificate chain (com.phaos.cert.X509, own certificate first, then its issuers) and, for our
 * own side, the private key.
 */
public class SSLCertificate
{
    private final Vector _certs = new Vector();

    private PrivateKey _key;

    public SSLCertificate()
    {
    }

    public void addCertificate(X509 cert)
    {
        _certs.addElement(cert);
    }

    public Vector getCertificateList()
    {
        return _certs;
    }

    public void setPrivateKey(PrivateKey key)
    {
        _key = key;
    }

    public PrivateKey getPrivateKey()
    {
        return _key;
    }
}
