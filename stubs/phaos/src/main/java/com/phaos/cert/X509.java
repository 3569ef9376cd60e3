// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.cert;

import com.phaos.crypto.AuthenticationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate, over java.security.cert.X509Certificate.
 */
public class X509
{
    private final X509Certificate _cert;

    private final byte[] _encoded;

    private X509 _issuerCert;

    public X509(byte[] der) throws IOException
    {
        try
        {
            _cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            _encoded = _cert.getEncoded();
        }
        catch (CertificateException e)
        {
            throw new IOException("bad X.509 certificate: " + e.getMessage(), e);
        }
    }

    /**
     * The DER encoding.
     */
    public byte[] getEncoded()
    {
        return (byte[]) _encoded.clone();
    }

    public X500Name getSubject()
    {
        return new X500Name(_cert.getSubjectX500Principal());
    }

    public X500Name getIssuer()
    {
        return new X500Name(_cert.getIssuerX500Principal());
    }

    /**
     * The SHA-1 digest of the DER encoding.
     */
    public byte[] getFingerprint()
    {
        try
        {
            return MessageDigest.getInstance("SHA-1").digest(_encoded);
        }
        catch (NoSuchAlgorithmException e)
        {
            // every Java platform has SHA-1
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * True if the current time lies within the validity period.
     */
    public boolean verifyCertDate()
    {
        try
        {
            _cert.checkValidity();
            return true;
        }
        catch (CertificateException e)
        {
            return false;
        }
    }

    /**
     * Sets the certificate whose public key verifyCertSignature uses.
     */
    public void setIssuerCertificate(X509 issuerCert)
    {
        _issuerCert = issuerCert;
    }

    /**
     * True if the issuer certificate's key verifies the signature, false if it does not. Throws
     * when no issuer is set or the signature cannot be checked at all.
     */
    public boolean verifyCertSignature() throws AuthenticationException
    {
        if (_issuerCert == null)
        {
            throw new AuthenticationException("no issuer certificate set");
        }
        try
        {
            _cert.verify(_issuerCert._cert.getPublicKey());
            return true;
        }
        catch (SignatureException e)
        {
            return false;
        }
        catch (GeneralSecurityException e)
        {
            throw new AuthenticationException(e.toString());
        }
    }
}
