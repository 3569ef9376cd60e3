/*
 * Listening side of IIOP over SSL. It binds an SSL server socket on a port, optionally on one
 * interface, with the given SSL parameters, makes sure the connection handler holds an SSL socket
 * factory, then starts the endpoint. Each accepted connection finishes its handshake before being
 * returned, and a failed handshake yields null so the listener keeps running.
 */
package com.syrorio.jbroker.transport.SSL;

import com.phaos.SSL.SSLParams;
import com.phaos.SSL.SSLServerSocket;
import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.transport.ConnectionHandler;
import com.syrorio.jbroker.transport.SocketFactory;
import com.syrorio.jbroker.transport.TcpServerEndPoint;
import com.syrorio.jbroker.util.InetUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.omg.CORBA.COMM_FAILURE;

public class SSLServerEndPoint extends TcpServerEndPoint
{
    private SSLParams _supportFactory;

    private static final boolean _debug = false;

    public SSLServerEndPoint(int port, String interfaceAddr, ConnectionHandler handler, SSLParams supportFactory)
    {
        // The constant socket backlog serves as the pool size.
        this(port, Constants.SERVER_SOCKET_BACKLOG, interfaceAddr, handler, supportFactory);
    }

    public SSLServerEndPoint(int port, int poolSize, String interfaceAddr, ConnectionHandler handler, SSLParams supportFactory)
    {
        _handler = handler;
        _supportFactory = supportFactory;

        try
        {
            _hostname = interfaceAddr;
            InetAddress ia = (interfaceAddr == null ? null : InetUtil.getInetAddress(interfaceAddr));
            // When no interface is given, or the lookup returns null, the server socket is created
            // without a bind address.
            if (ia == null)
            {
                _ssocket = new SSLServerSocket(port, poolSize, _supportFactory);
            }
            else
            {
                _ssocket = new SSLServerSocket(port, poolSize, ia, _supportFactory);
            }
        }
        catch (BindException e)
        {
            // A port that is already in use or cannot be bound ends construction with
            // COMM_FAILURE.
            throw new COMM_FAILURE("Socket bind exception: " + e.getMessage() + ".");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new COMM_FAILURE(e.getMessage());
        }

        // This locks on the class object, which is loaded once by name and cached in the static
        // field. Endpoints built at the same time on one handler therefore run the check and the
        // install as a single step, and only one factory is set.
        synchronized (sslServerEndPointClass == null ? sslServerEndPointClass = SSLServerEndPoint.loadClass("com.syrorio.jbroker.transport.SSL.SSLServerEndPoint")
                                                        : sslServerEndPointClass)
        {
            if (_handler.getSSLSocketFactory() == null)
            {
                _handler.setSSLSocketFactory(new SSLSocketFactoryImpl());
            }
        }

        // Called last, once the server socket and the handler's SSL factory are both in place.
        initializeEndPoint();
    }

    // *** TCPServerEndPoint overrides ***

    protected SocketFactory getSocketFactory()
    {
        // Returns the handler's shared factory, so all SSL endpoints on one handler create sockets
        // through the same instance.
        return _handler.getSSLSocketFactory();
    }

    protected void startListenerThread(ServerSocket ssock)
    {
        startListenerThread(ssock, "JBroker IIOP/SSL Listener");
    }

    protected java.net.Socket accept(ServerSocket ssock) throws IOException
    {
        // The accept skips the handshake so it can run here, where a failing client can be closed
        // without its exception leaving the listener.
        java.net.Socket s = ((SSLServerSocket) ssock).acceptNoHandshake();
        try
        {
            ((com.phaos.SSL.SSLSocket) s).performAcceptHandshake();
        }
        catch (IOException e)
        {
            // a connection whose handshake fails is closed and not handed
            // out.
            try
            {
                s.close();
            }
            catch (IOException ce)
            {
            }
            // An error while closing is dropped. Null tells the listener to skip this connection
            // and go on accepting: one failed handshake must not end listening.
            return null;
        }
        return s;
    }

    // *** static fields/methods ***

    static Class sslServerEndPointClass;

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // A missing class becomes NoClassDefFoundError, an unchecked error, so the
            // synchronized expression that calls this needs no checked-exception handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
