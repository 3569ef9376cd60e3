package com.syrorio.jbroker.transport.handlers;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.GiopUtil;
import com.syrorio.jbroker.GIOP.MessageDefragmenter;
import com.syrorio.jbroker.orb.ORBThread;
import com.syrorio.jbroker.orb.RequestHandler;
import com.syrorio.jbroker.transport.Socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;

import org.omg.CORBA.COMM_FAILURE;

/**
 * WorkerThread is a thread to handle one request at a time of several types, namely Datagrams, Connections, and
 * In-Progress work. An instance of WorkerThread may be pooled by a ThreadPool.
 */
public final class WorkerThread extends ORBThread {

    /**
     * Makes sure start() is called only once, on the first assignment.
     */
    private boolean _started = false;
    private final ThreadPool _threadPool;
    private final RequestHandler _handler;
    private final long _timeout;
    private final MessageDefragmenter _defragmenter;

    // vars for stream attached to this request
    private Socket _socket = null;
    private InputStream _is = null;
    private OutputStream _os = null;

    // vars for datagram attached to this request
    private final DatagramPacket _thePacket;
    private DatagramPacket _packet = null;

    // vars for in-progress stuff.
    //
    private byte[] _request;

    private static final boolean _debug = false;
    /**
     * Shared by all workers. It is incremented under the class lock so names stay unique.
     */
    private static int _threadId = 0;

    /**
     * @param timeout idle time in millis before a pooled thread ends
     */
    public WorkerThread(ThreadPool threadPool, Socket socket, long timeout, RequestHandler handler) {
        _threadPool = threadPool;
        _handler = handler;
        _started = false;
        _timeout = timeout;
        // Daemon, so idle workers don't keep the JVM alive.
        setDaemon(true);
        synchronized (WorkerThread.class) {
            setName("ORB Worker " + _threadId++);
        }

        // One defragmenter per worker. Its source is reset to the current socket before every
        // read.
        _defragmenter = new MessageDefragmenter(_handler.getORB(), socket);
        // initialize vars for datagram stuff
        //
        _thePacket = new DatagramPacket(_requestBuf, Constants.MOP_MAX_DATAGRAM_SIZE);

        // A socket given here starts the thread at once; pooled threads start on their first
        // assignment.
        if (socket != null)
            assignSocket(socket);
    }

    public void run() {

        byte[] buffer;
        WorkerThread t2;
        com.syrorio.jbroker.orb.OutputStream out;

        while (true) {
            try {
                // if we have some in progress work
                //
                if (_request != null) {
                    // Per-request state is reset so nothing carries over from the previous
                    // request.
                    _threadLocal.reset();
                    _threadLocal.setObject(0, _socket);

                    // do the work
                    //
                    out = _handler.handleRequest(_request);

                    // write out the response, if there is one

                    if (out != null) {
                        out.write(_os);
                    }

                    // reset some vars
                    _request = null;

                    // In-progress work is only assigned by ThreadPoolHandler, so a pool is present
                    // here. While this thread still owns the socket it keeps reading from it and
                    // stays out of the pool.
                    if (_socket == null) {
                        _threadPool.returnThread(this);
                    }
                }

                // else if there's a new request
                //
                else if (_socket != null) {
                    boolean secondary;

                    // This thread may have served a different socket last time, so the source is
                    // set again.
                    _defragmenter.setSource(_socket);

                    // read request, however long it may be
                    //
                    buffer = GiopUtil.getGIOPMessage(_requestBuf, _is, _defragmenter);

                    _threadLocal.reset();
                    _threadLocal.setObject(0, _socket);

                    // If we can, let another thread read next message while
                    // this thread services current request
                    //
                    secondary = false;
                    // Hand-off: another worker reads the next message on this connection while
                    // this one handles the current request. This lets requests on one connection
                    // run concurrently, up to the per-socket limit.
                    if (_threadPool != null && _threadPool.allowThread(_socket)) {
                        // getThread(false) never blocks. If none is free, this thread keeps the
                        // socket and reads the next message itself. false means the socket is not
                        // counted again.
                        if ((t2 = _threadPool.getThread(false)) != null) {
                            // set the socket for this thread, while reading and processing a new request on another
                            // which we got from getThread().
                            //
                            t2.assignSocket(_socket, false);
                            // From here the other worker owns the socket, so this thread must not
                            // read from it again.
                            _socket = null;
                            secondary = true;
                        }
                    }

                    // do the work for this request
                    //
                    out = _handler.handleRequest(buffer);

                    // write out the response, if there is one
                    //
                    if (out != null) {
                        // _os still refers to this socket's stream after _socket was cleared.
                        out.write(_os);
                    }

                    // if there's the other thread running some work,
                    // we'll do nothing. Otherwise, we will return this
                    // thread to the pool.
                    //
                    if (secondary) {
                        // Without a hand-off, _socket is still set, so the check below loops
                        // straight back to read the next message.
                        _threadPool.returnThread(this);
                    }
                }

                // If there's a new datagram, handle it.
                //
                else if (_packet != null) {

                    _threadLocal.reset();
                    _threadLocal.setObject(0, _packet);

                    // do the work
                    //
                    _handler.handleRequest(_packet);

                    // reset some vars
                    _packet = null;

                    _threadPool.returnThread(this);
                }

                // Else if we are allowed to return, wait for something to do
                // else try to do some work unless we timeout
                //
                if (_threadPool != null) {
                    // Locking on this thread closes the gap between the work check and wait(). The
                    // assign methods are synchronized on it and call notify(), so no wakeup is
                    // lost.
                    synchronized (this) {

                        // still have work, so loop and do it
                        //
                        if (_socket != null || _packet != null) {
                            continue;
                        }

                        // wait for some work
                        //
                        boolean reallyWait = true;
                        while (reallyWait) {
                            try {
                                // Returning without work means a timeout or spurious wakeup, which
                                // leads to the removal check.
                                wait(_timeout);

                                // yesss, we got some work
                                //
                                if (_socket != null || _packet != null) {
                                    reallyWait = false;
                                    continue;
                                }

                                // remove the thread from the pool
                                //
                                synchronized (_threadPool) {
                                    // The pool lock stops getThread from handing this thread out
                                    // while it is removed. If the thread is already gone from the
                                    // idle list, it was just taken, so it loops back to receive
                                    // that assignment instead of ending.
                                    if (_threadPool.containsThread(this)) {
                                        _threadPool.removeThread(this);
                                    } else {
                                        reallyWait = false;
                                        continue;
                                    }
                                }

                                // and end this thread
                                //
                                return;
                            } catch (InterruptedException e) {
                                // whatever
                            }
                        }
                    }
                    // else loop and do work if possible
                }
            }
            // some exception, what can we do?
            //
            catch (Throwable e) {

                // cleanup the connection, if any
                //
                if (_socket != null) {
                    if (_threadPool != null) {
                        // Dropping the count makes allowThread refuse further hand-offs for this
                        // socket.
                        _threadPool.removeSocket(_socket);
                    }
                    try {
                        _socket.close();
                    } catch (Exception ignoreMe) {
                    }
                }

                // remove pending messages, if any
                //
                _defragmenter.flush();

                // reset some vars
                //
                _socket = null;
                // Everything is cleared so the loop does not retry the failed work.
                _packet = null;
                _request = null;

                // hand the thread back to the pool, or end it if it isn't pooled
                //
                if (_threadPool != null) {
                    _threadPool.returnThread(this);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * @return the datagram packet this thread receives into.
     */
    DatagramPacket getDatagramPacket() {
        return _thePacket;
    }

    /**
     * Notify the thread that there is new in progress work assigned.
     *
     * @param buf - the request, fully read from the stream
     * @param socket - the socket the request came from
     */
    final synchronized void assignRequest(byte[] buf, Socket socket) {
        // Set before assignSocket notifies. run() checks _request first, so this work runs before
        // any read from the socket.
        _request = buf;
        assignSocket(socket);
    }

    /**
     * Notify the thread that there is a new datagram packet waiting to be handled.
     * @param lastPacket the last datagram packet received.
     */
    final synchronized void assignDatagram(DatagramPacket lastPacket) {
        _packet = lastPacket;

        if (!_started) {
            _started = true;
            start();
        }

        // Wakes run() if it is waiting; this is harmless right after start().
        notify();
    }

    /**
     * Notify the thread that there is a new connection waiting to be handled.
     * @param socket the new socket
     */
    final synchronized void assignSocket(Socket socket) {
        assignSocket(socket, true);
    }

    /**
     * A hand-off from another worker passes false, so the socket is not counted twice.
     */
    final synchronized void assignSocket(Socket socket, boolean addToThreadPool) {
        _socket = socket;

        try {
            // Streams are fetched again on every assignment. On failure the socket is closed and
            // COMM_FAILURE goes to whoever assigned it.
            _is = _socket.getInputStream();
            _os = _socket.getOutputStream();
        } // something weird happened with this socket.
        // Close it and continue. Adjust the thread count for the socket.
        //
        catch (IOException e) {

            // remove socket from pool
            //
            if (_threadPool != null) {
                _threadPool.removeSocket(_socket);
            }

            // close it
            //
            try {
                _socket.close();
            } catch (Exception ignoreMe) {
            }

            // reset some stuff
            //
            _defragmenter.flush();

            throw new COMM_FAILURE(e.getMessage());
        }

        // count this thread against the socket
        //
        if (addToThreadPool && _threadPool != null) {
            // Counted only when a pool exists and this is a new assignment rather than a hand-off.
            _threadPool.addThread(_socket);
        }

        // start the thread if needed
        //
        if (!_started) {
            _started = true;
            start();
        }

        // Wakes run() if it is waiting for work.
        notify();
    }
}
