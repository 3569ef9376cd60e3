package com.syrorio.jbroker.api.security;

/**
 * A callback that handles various SSL client and server certificate events.
**/
public interface CertificateEventHandler 
{
    /**
     * Codes for the reason argument of handleCertificateEvent, numbered 0 to 4; UNKNOWN_ERROR
     * covers any certificate error not named here.
     */
    public static final int BAD_CHAIN       = 0;
    public static final int BAD_CERTIFICATE = 1;
    public static final int BAD_VALIDITY_DATE = 2;
    public static final int BAD_SIGNATURE   = 3;
    public static final int UNKNOWN_ERROR   = 4;

    /**
     * Allows control over the validation of certificates.
     * Typically the implementation of this callback should validate the
     * certificate further or prompt for user intervention before
     * returning true to allow access, or false to deny access.
    * 
     * @param certChain  A two dimensional byte array representing the certificate chain
     * @param reason     A numeric mnemonic representing a known SSL certificate error
    **/
    public boolean handleCertificateEvent(byte certChain[][], int reason);
}
