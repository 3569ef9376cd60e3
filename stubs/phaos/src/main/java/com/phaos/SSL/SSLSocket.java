// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * An SSL connection that can stand where a java.net.Socket is expected. The work is done by a
 * JSSE socket; the Socket members the ORB uses (streams, close, addresses and ports, buffer
 * sizes, TCP_NODELAY) are passed on to it. The base Socket itself is never connected.
 */
public class SSLSocket extends java.net.Socket
{
    // longest wait for a client's handshake messages on an accepted connection
    private static final int HANDSHAKE_TIMEOUT = 30000;

    private final javax.net.ssl.SSLSocket _ssl;

    /**
     * Connects to host:port as client and runs the handshake.
     */
    public SSLSocket(String host, int port, SSLParams params) throws IOException
    {
        _ssl = (javax.net.ssl.SSLSocket) params.createContext(false).getSocketFactory().createSocket(host, port);
        params.configure(_ssl, false);
        try
        {
            _ssl.startHandshake();
        }
        catch (IOException e)
        {
            _ssl.close();
            throw e;
        }
    }

    /**
     * Wraps a server-side connection whose handshake has not run yet.
     */
    SSLSocket(javax.net.ssl.SSLSocket ssl)
    {
        _ssl = ssl;
    }

    /**
     * Runs the server side of the handshake of an accepted connection, waiting at most
     * HANDSHAKE_TIMEOUT ms for each read.
     */
    public void performAcceptHandshake() throws IOException
    {
        int timeout = _ssl.getSoTimeout();
        _ssl.setSoTimeout(HANDSHAKE_TIMEOUT);
        _ssl.startHandshake();
        _ssl.setSoTimeout(timeout);
    }

    /**
     * The peer certificate chain and cipher suite of the current session.
     */
    public SSLParams getSessionParams() throws IOException
    {
        SSLSession session = _ssl.getSession();
        SSLParams params = new SSLParams();
        params._cipherSuite = SSLParams.cipherSuiteCode(session.getCipherSuite());
        try
        {
            params._peerCert = SSLParams.fromJava(session.getPeerCertificates());
        }
        catch (SSLPeerUnverifiedException e)
        {
            // the peer sent no certificate
        }
        return params;
    }

    // *** java.net.Socket members passed on to the SSL socket ***

    public InputStream getInputStream() throws IOException
    {
        return _ssl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return _ssl.getOutputStream();
    }

    public void close() throws IOException
    {
        _ssl.close();
    }

    public InetAddress getInetAddress()
    {
        return _ssl.getInetAddress();
    }

    public InetAddress getLocalAddress()
    {
        return _ssl.getLocalAddress();
    }

    public int getPort()
    {
        return _ssl.getPort();
    }

    public int getLocalPort()
    {
        return _ssl.getLocalPort();
    }

    public void setTcpNoDelay(boolean on) throws SocketException
    {
        _ssl.setTcpNoDelay(on);
    }

    public void setSendBufferSize(int size) throws SocketException
    {
        _ssl.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException
    {
        return _ssl.getSendBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException
    {
        _ssl.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException
    {
        return _ssl.getReceiveBufferSize();
    }
}
