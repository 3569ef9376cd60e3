package com.syrorio.jbroker.transport.handlers;

import com.syrorio.jbroker.orb.RequestHandler;
import com.syrorio.jbroker.transport.Socket;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * ThreadPool is a threadpool of worker threads. It applies to Datagram and Connection traffic.
 */
final class ThreadPool {
    /**
     * Holds idle threads only; _numThreads counts idle and busy threads alike.
     */
    private final Vector _threads;
    private final int _maxThreads;
    private final int _maxThreadsPerSocket;
    private final RequestHandler _handler;
    private final long _timeout;
    private int _numThreads;

    private static final boolean _debug = false;

    /**
     * Constructs a new WorkerThread cache.
     * @param max The max number of threads
     * @param maxThreadsPerSocket The max number of threads per socket, 0 or less for unlimited
     * @param timeout The thread timeout in millis
     * @param handler The Request handler object to call
     */
    public ThreadPool(int max, int maxThreadsPerSocket, long timeout, RequestHandler handler) {
        _maxThreads = max;
        _maxThreadsPerSocket = maxThreadsPerSocket;
        _timeout = timeout;
        _handler = handler;
        _threads = new Vector();
    }

    /**
     * Gets an idle or new thread; if none is available and block is set,
     * waits for one to be returned.
     * 
     * @return A thread to run the task, or null.
     */
    public final synchronized WorkerThread getThread(boolean block) {
        WorkerThread rc = null;

        if (_threads.size() > 0) {
            // There are workerThreads available.
            rc = (WorkerThread) _threads.elementAt(0);
            _threads.removeElementAt(0);
        } else if (_numThreads < _maxThreads) {
            // No threads available, so spawn a new one.
            rc = new WorkerThread(this, null, _timeout, _handler);
            // Counted as soon as it is created. removeThread decrements it when an idle thread
            // times out.
            ++_numThreads;
        } else if (block) {
            // no threads available and no new ones can be created
            do {
                try {
                    // Woken by returnThread. The recursive call re-checks the idle list, because
                    // notifyAll can wake several waiters for one returned thread. An interrupt is
                    // swallowed and the wait resumes.
                    wait();
                    return getThread(true);
                } catch (InterruptedException e) {
                    // continue
                }
            } while (true);
        }
        // Null only when block is false and the pool is at its maximum.
        return rc;
    }

    /**
     * This method is for recycling WorkerThreads. The returned thread waits in
     * the pool until it is assigned another task. WorkerThread timeouts are
     * handled in the WorkerThread itself.
     * @param currentThread The thread to return
     */
    public final synchronized void returnThread(Thread currentThread) {
        _threads.addElement(currentThread);
        // Wakes getThread callers blocked on a full pool.
        notifyAll();
    }

    /**
     * checks if thread is in a pool
     */

    public boolean containsThread(Thread thread) {
        // Not synchronized itself; WorkerThread calls it while holding this pool's lock.
        return _threads.contains(thread);
    }

    /**
     * remove a thread from the pool
     */

    public synchronized void removeThread(Thread thread) {
        _threads.removeElement(thread);
        // Used only for idle threads that time out. They also leave the idle list, so getThread
        // never hands out an ended thread.
        --_numThreads;
    }

    public int getNumberOfThreads() {
        return _numThreads;
    }

    /**
     * Maps socket to thread count. Entries are kept only when a positive per-socket limit is set.
     */
    private final Hashtable _socketCount = new Hashtable(); // counts threads per socket

    /**
     * Increment the number of threads running on this socket.
     */
    void addThread(Socket socket) {
        // With no per-socket limit, nothing is counted.
        if (_maxThreadsPerSocket <= 0)
            return;

        synchronized (_socketCount) {
            Integer i = (Integer) _socketCount.get(socket);
            if (i != null) {
                _socketCount.put(socket, new Integer(i.intValue() + 1));
            } else {
                _socketCount.put(socket, new Integer(1));
            }
        }
    }

    /**
     * Removes a thread running on this socket. If it's the last thread, just drop the socket reference.
     */
    void removeThread(Socket socket) {
        if (_maxThreadsPerSocket <= 0)
            return;

        synchronized (_socketCount) {
            Integer i = (Integer) _socketCount.get(socket);
            if (i != null) {
                if (i.intValue() <= 1)
                    _socketCount.remove(socket);
                else
                    _socketCount.put(socket, new Integer(i.intValue() - 1));
            }
        }
    }

    /**
     * Removes the mapping between a socket and the count.
     */
    void removeSocket(Socket socket) {
        if (_maxThreadsPerSocket <= 0)
            return;

        // Hashtable.remove is synchronized itself, so no outer lock is taken.
        _socketCount.remove(socket);
    }

    /**
     * Is it ok to assign another thread for this socket?
     */
    boolean allowThread(Socket socket) {
        if (_maxThreadsPerSocket <= 0)
            return true;

        Integer i = (Integer) _socketCount.get(socket);
        // An untracked socket, including one dropped by removeSocket after an error, gets no extra
        // thread.
        if (i == null)
            return false;

        // For example, with a limit of 2 and a count of 1, one more thread is allowed.
        return (i.intValue() < _maxThreadsPerSocket);
    }
}
