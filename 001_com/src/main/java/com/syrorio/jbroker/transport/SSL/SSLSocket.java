/*
 * Wraps an SSL socket and exposes the peer's negotiated cipher suite, subject distinguished name
 * and certificate chain. All three come from a single lazy read of the session in getPeerInfo,
 * done once under double-checked locking. A failure during that read is kept and rethrown by every
 * later getter instead of being retried.
 */
package com.syrorio.jbroker.transport.SSL;

import com.phaos.SSL.SSLCertificate;
import com.phaos.cert.X509;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.security.SSL.CipherSuiteMap;
import com.syrorio.jbroker.transport.Socket;
import com.syrorio.jbroker.transport.SocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SSLSocket extends Socket
{
    /**
     * Subject name of the first certificate in the peer's list, as written by the certificate
     * library; null when no certificate was presented.
     */
    byte[] _dName;
    byte[][] _certChain;

    /**
     * Set at most once, when reading peer info fails; every getter afterwards throws this same
     * instance.
     */
    com.syrorio.jbroker.api.security.SecurityException _secException;

    /**
     * Volatile, so a thread that sees true outside the lock also sees the fields written before
     * the flag was set.
     */
    volatile boolean _peerInfoInit;
    CipherSuite _cipherSuite;

    public SSLSocket(java.net.Socket socket)
    {
        super(socket, null);
    }

    public SSLSocket(java.net.Socket socket, SocketFactory sockFactory)
    {
        super(socket, sockFactory);
    }

    public SSLSocket(java.net.Socket socket, SocketFactory sockFactory, InputStream is, OutputStream os)
    {
        super(socket, sockFactory, is, os);
    }

    /**
     * Each getter first loads peer info, then either throws the stored exception or returns its
     * field, which can be null.
     */
    public CipherSuite getNegotiatedCipherSuite() throws com.syrorio.jbroker.api.security.SecurityException
    {
        getPeerInfo();
        if (_secException != null)
        {
            throw _secException;
        }
        return _cipherSuite;
    }

    public byte[] getDistinguishedName() throws com.syrorio.jbroker.api.security.SecurityException
    {
        getPeerInfo();
        if (_secException != null)
        {
            throw _secException;
        }
        return _dName;
    }

    public byte[][] getCertificateChain() throws com.syrorio.jbroker.api.security.SecurityException
    {
        getPeerInfo();
        if (_secException != null)
        {
            throw _secException;
        }
        return _certChain;
    }

    // *** Private helper methods ***

    private void getPeerInfo()
    {
        if (!_peerInfoInit)
        {
            synchronized (this)
            {
                if (!_peerInfoInit)
                {
                    try
                    {
                        // The wrapped socket must be a library SSL socket. If it is not, the cast
                        // fails and the failure is recorded as the security exception.
                        com.phaos.SSL.SSLSocket ssock = (com.phaos.SSL.SSLSocket) _socket;
                        SSLCertificate c = ssock.getSessionParams().getPeerCert();
                        // The cipher suite is recorded even when the peer sent no certificate.
                        _cipherSuite = CipherSuiteMap.lookup(ssock.getSessionParams().getCipherSuite());
                        if (c != null)
                        {
                            Vector certs = c.getCertificateList();
                            byte[][] certChain = new byte[certs.size()][];
                            for (int i = 0; i < certs.size(); i++)
                            {
                                certChain[i] = ((X509) certs.elementAt(i)).getEncoded();
                            }
                            _certChain = certChain;
                            // Only element 0 supplies the name. An empty list throws here and is
                            // recorded as the exception, after _certChain has already been set to
                            // an empty array.
                            X509 cert = (X509) certs.elementAt(0);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            cert.getSubject().output(bos);
                            _dName = bos.toByteArray();
                        }
                    }
                    catch (Exception e)
                    {
                        _secException = new com.syrorio.jbroker.api.security.SecurityException(e.getMessage(), e);
                    }

                    // The flag is set even after a failure, so the session is read at most once
                    // and the stored exception stays in force.
                    _peerInfoInit = true;
                }
            }
        }
    }
}
