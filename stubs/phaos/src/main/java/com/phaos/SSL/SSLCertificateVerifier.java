// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.SSL;

/**
 * Decides whether a peer's certificate chain is trusted. SSLParams.setCertVerifier makes it the
 * trust manager of the handshake.
 */
public abstract class SSLCertificateVerifier
{
    public SSLCertificateVerifier()
    {
    }

    /**
     * Returns 0 to accept the chain; any other value rejects it and fails the handshake.
     */
    public abstract int verifyCertificate(SSLCertificate certChain);
}
