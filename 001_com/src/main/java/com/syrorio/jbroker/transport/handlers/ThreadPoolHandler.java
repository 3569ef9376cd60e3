package com.syrorio.jbroker.transport.handlers;

import com.syrorio.jbroker.transport.ConnectionHandler;
import com.syrorio.jbroker.transport.DatagramHandler;
import com.syrorio.jbroker.transport.RequestHandler;
import com.syrorio.jbroker.transport.Socket;
import com.syrorio.jbroker.transport.SocketFactory;
import com.syrorio.jbroker.transport.SocketFactoryImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

/**
 * 
 * ThreadPoolHandler supports connections, datagrams and in-progress work.
 * Each of them is handed to a worker thread taken from a ThreadPool.
 */
public class ThreadPoolHandler implements ConnectionHandler, DatagramHandler, RequestHandler {

    private final com.syrorio.jbroker.orb.RequestHandler _handler;
    private final ThreadPool _threadPool;
    private SocketFactory _socketFactory;
    private SocketFactory _sslSocketFactory;

    private static final boolean _debug = false;

    /**
     * Don't allow the instantiation of this class without the attributes we need to create the Worker Threads.
     */
    public ThreadPoolHandler(int maxWorkers, int maxThreadsPerSocket, // 0 or less for unlimited
            int threadTimeoutSeconds, // no timeout wait 0
            com.syrorio.jbroker.orb.RequestHandler handler) {
        _handler = handler;
        // Negative means no limit. Zero is kept as is, and then getThread(true) never finds a
        // thread and blocks.
        if (maxWorkers < 0) {
            maxWorkers = Integer.MAX_VALUE;
        }
        // Seconds become millis, e.g. 30 gives 30000. 0 gives wait(0), so idle threads never time
        // out.
        _threadPool = new ThreadPool(maxWorkers, maxThreadsPerSocket, 1000 * threadTimeoutSeconds, handler);
        _socketFactory = new SocketFactoryImpl();
        _sslSocketFactory = null;
    }

    // implement ConnectionHandler
    public void handleConnection(Socket socket) {
        // Get a new/reused WorkerThread
        WorkerThread thread = _threadPool.getThread(true);

        // assign it the connection
        thread.assignSocket(socket);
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
    public void setSSLSocketFactory(SocketFactory sf) {
        _sslSocketFactory = sf;
    }

    // implement ConnectionHandler
    //
    public void setSocketFactory(SocketFactory sf) {
        _socketFactory = sf;
    }

    // implement DatagramHandler
    //
    public void handleDatagram(MulticastSocket socket) {
        // Get a new/reused WorkerThread, blocking if too many are running.
        WorkerThread thread = _threadPool.getThread(true);
        // The packet belongs to the worker, so receive fills it before assignDatagram wakes the
        // thread.
        DatagramPacket packet = null;
        // receive into the thread's own packet
        packet = thread.getDatagramPacket();

        try {
            socket.receive(packet);
            thread.assignDatagram(packet);
        } catch (IOException ioe) {
            // Nothing to do here
        }
    }

    // implement RequestHandler
    public void handleRequest(byte[] buffer, Socket socket) {
        // Get a new/reused WorkerThread, blocking if too many are
        // running.
        WorkerThread thread = _threadPool.getThread(true);

        // assign it the in-progress work
        thread.assignRequest(buffer, socket);
    }

    /**
     * @return the number of worker threads
     */
    public int getNumberOfThreads() {
        // Counts pooled threads, idle and busy.
        return _threadPool.getNumberOfThreads();
    }
}
