package com.syrorio.jbroker.api.security;

import java.io.Serializable;

/**
 * The protection asked of a connection, given as the cipher suites that may
 * be negotiated for it.
**/
public class QualityOfProtection implements Serializable
{
    /**
     * The accepted suites; null means no protection, so no cipher suite is
     * checked.
     */
    private final CipherSuite[] _cipherSuites;

    /**
     * No protection: plain IIOP.
    **/
    public static final QualityOfProtection NO_PROTECTION = new QualityOfProtection(null);

    /**
     * Integrity only: suites that authenticate and check integrity but do
     * not encrypt.
    **/
    public static final QualityOfProtection INTEGRITY =
        new QualityOfProtection(CipherSuite.CIPHER_SUITES_INTEGRITY_ONLY);

    /**
     * Confidentiality: every suite that encrypts.
    **/
    public static final QualityOfProtection CONFIDENTIALITY =
        new QualityOfProtection(CipherSuite.CIPHER_SUITES_CONFIDENTIALITY);

    /**
     * Protection limited to the given cipher suites.
    **/
    public QualityOfProtection(CipherSuite[] cipherSuites)
    {
        _cipherSuites = cipherSuites;
    }

    /**
     * Returns the accepted cipher suites, or null for no protection.
    **/
    public CipherSuite[] getCipherSuites()
    {
        return _cipherSuites;
    }

    /**
     * The three constants are compared by identity, so a deserialized copy of
     * one of them is replaced by the constant itself. Any other instance is
     * kept as it is.
     */
    private Object readResolve()
    {
        if (_cipherSuites == null)
            return NO_PROTECTION;
        if (java.util.Arrays.equals(_cipherSuites, INTEGRITY._cipherSuites))
            return INTEGRITY;
        if (java.util.Arrays.equals(_cipherSuites, CONFIDENTIALITY._cipherSuites))
            return CONFIDENTIALITY;
        return this;
    }
}
