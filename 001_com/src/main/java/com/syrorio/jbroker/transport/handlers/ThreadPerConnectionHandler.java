package com.syrorio.jbroker.transport.handlers;

import com.syrorio.jbroker.orb.RequestHandler;
import com.syrorio.jbroker.transport.ConnectionHandler;
import com.syrorio.jbroker.transport.Socket;
import com.syrorio.jbroker.transport.SocketFactory;
import com.syrorio.jbroker.transport.SocketFactoryImpl;

/**
 * This class represents a simple thread per connection policy. Note that there
 * is no shutdown capability for an instance of this class and no limit for the
 * number of connections; each new accept gets its own thread.
 * 
 */
public class ThreadPerConnectionHandler implements ConnectionHandler {

    private final RequestHandler _handler;

    private SocketFactory _socketFactory;
    private SocketFactory _sslSocketFactory;

    /**
     * Workers here have no pool, so each serves one connection until an error ends it; threads are
     * never reused.
     */
    public ThreadPerConnectionHandler(RequestHandler handler) {

        _handler = handler;
        _socketFactory = new SocketFactoryImpl();
        _sslSocketFactory = null;
    }

    // implement ConnectionHandler
    //
    public void handleConnection(final Socket socket) {
        // The worker thread has all the logic; it is not pooled and starts
        // serving the socket right away.
        //
        new WorkerThread(null, socket, 0, _handler);
    }

    /**
     * Uses the sockets counted by both factories as the thread count, since there is one thread
     * per connection.
     */
    public int getNumberOfThreads() {
        return (getNumberOfSockets(_socketFactory) + getNumberOfSockets(_sslSocketFactory));
    }

    private int getNumberOfSockets(SocketFactory sf) {
        // A null factory, as the SSL one is by default, counts as zero.
        return sf == null ? 0 : sf.getNumberOfSockets();
    }

    // implement ConnectionHandler
    //
    public SocketFactory getSocketFactory() {
        return _socketFactory;
    }

    // implement ConnectionHandler
    //
    public SocketFactory getSSLSocketFactory() {
        return _sslSocketFactory;
    }

    // implement ConnectionHandler
    //
    public void setSocketFactory(SocketFactory sf) {
        _socketFactory = sf;
    }

    // implement ConnectionHandler
    //
    public void setSSLSocketFactory(SocketFactory sf) {
        _sslSocketFactory = sf;
    }
}
