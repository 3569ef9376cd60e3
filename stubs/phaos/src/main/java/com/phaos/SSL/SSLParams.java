// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.SSL;

import com.phaos.cert.X500Name;
import com.phaos.cert.X509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The settings of one side of an SSL connection (protocols, cipher suites, own certificate, peer
 * verification), from which SSLSocket and SSLServerSocket build a JSSE SSLContext. SSLSocket also
 * returns one from getSessionParams, holding the peer certificate and cipher suite of a session.
 * Cipher suites are given by their IANA numbers.
 */
public class SSLParams
{
    // IANA numbers of the suites that have a JSSE name, and those names
    private static final short[] SUITE_CODES = {
        0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x08, 0x09, 0x0A,
        0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B,
        0x2F, 0x32, 0x33, 0x34, 0x35, 0x38, 0x39, 0x3A
    };

    private static final String[] SUITE_NAMES = {
        "SSL_NULL_WITH_NULL_NULL",
        "SSL_RSA_WITH_NULL_MD5",
        "SSL_RSA_WITH_NULL_SHA",
        "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
        "SSL_RSA_WITH_RC4_128_MD5",
        "SSL_RSA_WITH_RC4_128_SHA",
        "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
        "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_RSA_WITH_DES_CBC_SHA",
        "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_DSS_WITH_DES_CBC_SHA",
        "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
        "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DHE_RSA_WITH_DES_CBC_SHA",
        "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
        "SSL_DH_anon_WITH_RC4_128_MD5",
        "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
        "SSL_DH_anon_WITH_DES_CBC_SHA",
        "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DH_anon_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DH_anon_WITH_AES_256_CBC_SHA"
    };

    private static final HashMap _namesByCode = new HashMap();

    private static final HashMap _codesByName = new HashMap();

    static
    {
        for (int i = 0; i < SUITE_CODES.length; i++)
        {
            _namesByCode.put(Short.valueOf(SUITE_CODES[i]), SUITE_NAMES[i]);
            _codesByName.put(SUITE_NAMES[i], Short.valueOf(SUITE_CODES[i]));
        }
    }

    // only guards the in-memory key store
    private static final char[] KEY_PASSWORD = "phaos".toCharArray();

    private boolean _allowSSL3 = true;

    private boolean _allowTLS1 = true;

    private SSLCertificate _clientCert;

    private SSLCertificate _serverCert;

    private short[] _clientCipherSuites;

    private short[] _serverCipherSuites;

    private boolean _requestClientCert;

    private boolean _requireClientCert;

    private SSLCertificateVerifier _verifier;

    SSLCertificate _peerCert;

    short _cipherSuite;

    public SSLParams()
    {
    }

    /**
     * JSSE has no SSL 2.0, so this allows nothing.
     */
    public void setAllowSSL2(boolean allow)
    {
    }

    public void setAllowSSL3(boolean allow)
    {
        _allowSSL3 = allow;
    }

    public void setAllowTLS1(boolean allow)
    {
        _allowTLS1 = allow;
    }

    /**
     * Our certificate chain and private key when we are the client.
     */
    public void setClientCert(SSLCertificate cert)
    {
        _clientCert = cert;
    }

    /**
     * Our certificate chain and private key when we are the server.
     */
    public void setServerCert(SSLCertificate cert)
    {
        _serverCert = cert;
    }

    /**
     * Suites offered as client. Numbers without a JSSE suite, or whose suite this JDK does not
     * support, are left out. Never set: the JSSE defaults.
     */
    public void setClientCipherSuites(short[] suites)
    {
        _clientCipherSuites = suites;
    }

    /**
     * Suites accepted as server; as setClientCipherSuites.
     */
    public void setServerCipherSuites(short[] suites)
    {
        _serverCipherSuites = suites;
    }

    /**
     * The server asks for a client certificate but goes on without one.
     */
    public void setRequestClientCert(boolean request)
    {
        _requestClientCert = request;
    }

    /**
     * The server fails the handshake when the client sends no certificate.
     */
    public void setRequireClientCert(boolean require)
    {
        _requireClientCert = require;
    }

    /**
     * JSSE keeps and resumes sessions on its own.
     */
    public void setResumableSessions(boolean resumable)
    {
    }

    /**
     * JSSE fills the CA list of a certificate request from whole certificates (the trust
     * manager's accepted issuers); from names alone it is left empty, so a client may offer any
     * certificate it has.
     */
    public void setClientRootCAs(X500Name[] names)
    {
    }

    /**
     * Not used: the certificate verifier decides which CAs are trusted.
     */
    public void setRootCAFingerprints(byte[][] fingerprints)
    {
    }

    /**
     * Checks every peer certificate chain; a chain it does not accept fails the handshake. Never
     * set: the JDK's default trust store.
     */
    public void setCertVerifier(SSLCertificateVerifier verifier)
    {
        _verifier = verifier;
    }

    /**
     * The peer's certificate chain, or null if the peer sent none (session parameters only).
     */
    public SSLCertificate getPeerCert()
    {
        return _peerCert;
    }

    /**
     * The IANA number of the negotiated suite, 0 if there is none or it has no number here
     * (session parameters only).
     */
    public short getCipherSuite()
    {
        return _cipherSuite;
    }

    // *** used by SSLSocket and SSLServerSocket ***

    static short cipherSuiteCode(String name)
    {
        Short code = (Short) _codesByName.get(name);
        return code == null ? 0 : code.shortValue();
    }

    SSLContext createContext(boolean server) throws IOException
    {
        SSLCertificate cert = server ? _serverCert : _clientCert;
        try
        {
            KeyManager[] keyManagers = null;
            if (cert != null)
            {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(null, null);
                keyStore.setKeyEntry("key", cert.getPrivateKey(), KEY_PASSWORD, toJava(cert.getCertificateList()));
                KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore, KEY_PASSWORD);
                keyManagers = factory.getKeyManagers();
            }
            TrustManager[] trustManagers = null;
            if (_verifier != null)
            {
                trustManagers = new TrustManager[] { new VerifierTrustManager(_verifier) };
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            return context;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("cannot set up SSL: " + e.getMessage(), e);
        }
    }

    /**
     * Applies protocols, cipher suites and (as server) client authentication to a new socket.
     */
    void configure(javax.net.ssl.SSLSocket socket, boolean server)
    {
        // SSL 3.0 and TLS 1.0 are switched off in current JDKs: either one allows TLS 1.2, which
        // runs the same cipher suites. TLS 1.3 stays off, as its suites have no number here.
        socket.setEnabledProtocols(_allowSSL3 || _allowTLS1 ? new String[] { "TLSv1.2" } : new String[0]);

        short[] suites = server ? _serverCipherSuites : _clientCipherSuites;
        if (suites != null)
        {
            List supported = Arrays.asList(socket.getSupportedCipherSuites());
            Vector names = new Vector();
            for (int i = 0; i < suites.length; i++)
            {
                String name = (String) _namesByCode.get(Short.valueOf(suites[i]));
                if (name != null && supported.contains(name) && !names.contains(name))
                {
                    names.addElement(name);
                }
            }
            socket.setEnabledCipherSuites((String[]) names.toArray(new String[names.size()]));
        }

        if (server)
        {
            if (_requireClientCert)
            {
                socket.setNeedClientAuth(true);
            }
            else
            {
                socket.setWantClientAuth(_requestClientCert);
            }
        }
    }

    private static X509Certificate[] toJava(Vector certs) throws CertificateException
    {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate[] chain = new X509Certificate[certs.size()];
        for (int i = 0; i < chain.length; i++)
        {
            chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(((X509) certs.elementAt(i)).getEncoded()));
        }
        return chain;
    }

    static SSLCertificate fromJava(java.security.cert.Certificate[] chain) throws IOException
    {
        SSLCertificate cert = new SSLCertificate();
        for (int i = 0; i < chain.length; i++)
        {
            try
            {
                cert.addCertificate(new X509(chain[i].getEncoded()));
            }
            catch (CertificateException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }
        return cert;
    }

    /**
     * Hands the peer's chain, in the order it was sent, to the certificate verifier.
     */
    private static final class VerifierTrustManager implements X509TrustManager
    {
        private final SSLCertificateVerifier _verifier;

        VerifierTrustManager(SSLCertificateVerifier verifier)
        {
            _verifier = verifier;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            verify(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            verify(chain);
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }

        private void verify(X509Certificate[] chain) throws CertificateException
        {
            SSLCertificate cert;
            try
            {
                cert = fromJava(chain);
            }
            catch (IOException e)
            {
                throw new CertificateException(e.getMessage(), e);
            }
            int result = _verifier.verifyCertificate(cert);
            if (result != 0)
            {
                throw new CertificateException("certificate chain rejected (" + result + ")");
            }
        }
    }
}
