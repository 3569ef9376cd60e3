/*
 * Tracks wrapped sockets: getSocket raises the count and hands itself to each Socket, whose close
 * lowers it through socketClosed.
 */
package com.syrorio.jbroker.transport;

public class SocketFactoryImpl implements SocketFactory {

    protected int _count;

    private final static boolean _debug = false;

    public SocketFactoryImpl() {
    }

    public synchronized Socket getSocket(java.net.Socket socket) {
        // Bump the number of connections for this service
        // -------------------------------------------------------------------
        _count++;

        return (new Socket(socket, this));
    }

    public synchronized int getNumberOfSockets() {
        return (_count);
    }

    /**
     * Synchronized like getSocket so concurrent opens and closes cannot lose updates. The count
     * has no lower bound.
     */
    public synchronized void socketClosed(Socket socket) {
       _count--;
    }
}
