// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * A listening socket whose connections are SSL server sides. It accepts plain TCP connections and
 * lays a JSSE socket (from one SSLContext built from the SSLParams) over each.
 */
public class SSLServerSocket extends ServerSocket
{
    private final SSLParams _params;

    private final SSLContext _context;

    public SSLServerSocket(int port, int backlog, SSLParams params) throws IOException
    {
        this(port, backlog, null, params);
    }

    /**
     * A null address listens on all local addresses.
     */
    public SSLServerSocket(int port, int backlog, InetAddress address, SSLParams params) throws IOException
    {
        super(port, backlog, address);
        _params = params;
        try
        {
            _context = params.createContext(true);
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Accepts a connection without running the handshake; the caller runs it with
     * SSLSocket.performAcceptHandshake. Protocols, cipher suites and client authentication are
     * taken from the SSLParams as they are now.
     */
    public Socket acceptNoHandshake() throws IOException
    {
        Socket plain = super.accept();
        javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) _context.getSocketFactory()
                .createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
        ssl.setUseClientMode(false);
        _params.configure(ssl, true);
        return new SSLSocket(ssl);
    }

    /**
     * Accepts a connection and runs its handshake; a connection whose handshake fails is closed.
     */
    public Socket accept() throws IOException
    {
        SSLSocket s = (SSLSocket) acceptNoHandshake();
        try
        {
            s.performAcceptHandshake();
        }
        catch (IOException e)
        {
            s.close();
            throw e;
        }
        return s;
    }
}
