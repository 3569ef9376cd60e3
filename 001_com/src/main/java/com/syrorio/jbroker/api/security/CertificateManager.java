package com.syrorio.jbroker.api.security;

/**
 * Interface to CertificateManager for the current vendor.
 * This object is used to control all aspects of security.
**/
public interface CertificateManager extends org.omg.CORBA.Object 
{
    /**
     * Specifies whether client-side authentication is mandatory at the
     * server-side.
     *
     * @param authRequired  Indicates whether authentication is required
    **/
    public void clientAuthRequired(boolean authRequired);
    
    /**
     * Returns true if client-side authentication is required at the
     * server-side.
    **/
    public boolean isClientAuthRequired();

    /**
     * Specifies whether TLS is to be used.
     *
     * @param tls    Indicates whether TLS will be used
    **/
    public void enableTLS(boolean tls);

    /**
     * Returns true if TLS is used.
    **/
    public boolean isTLSEnabled();

    /**
     * Specifies whether SSLv2 is enabled.
     *
     * @param sslv2  Indicates whether SSLv2 will be used
    **/
    public void enableSSLv2(boolean sslv2);

    /**
     * Returns true if SSLv2 is enabled.
    **/
    public boolean isSSLv2Enabled();

    /**
     * Specifies whether SSLv3 is enabled.
     *
     * @param sslv3  Indicates whether SSLv3 will be used
    **/
    public void enableSSLv3(boolean sslv3);

    /**
     * Returns true if SSLv3 is enabled.
    **/
    public boolean isSSLv3Enabled();

    /**
     * Adds a callback that handles the event where an SSL error occurred on
     * the client side.
    **/
    public void addClientCertificateEventHandler(CertificateEventHandler handler);

    /**
     * Adds a callback that handles the event where an SSL error occurred on
     * the server side.
    **/
    public void addServerCertificateEventHandler(CertificateEventHandler handler);

    /**
     * Sets the certificate chain and associated private key to be used.
    **/
    public void setCertificateChain(byte certChain[][], byte privKey[])
        throws SecurityException;

    /**
     * Sets the certificate chain and associated private key to be used.
     * The private key password is provided for cases that it is encrypted.
    **/
    public void setCertificateChain(byte certChain[][], byte privKey[], String privKeyPassword) 
        throws SecurityException;

    /**
     * Adds a certificate to the list of known CA certificates.
    **/
    public void addCACertificate(byte certChain[])
        throws SecurityException;

    /**
     * Limits the set of protocols and ciphers to the set provided.
    **/
    public void setCipherSuites(CipherSuite suites[]);
}
