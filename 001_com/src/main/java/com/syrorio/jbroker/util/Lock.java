package com.syrorio.jbroker.util;

/**
 * A reentrant lock: the thread that holds it may lock it again, and it is free
 * once unlocked as many times.
 */
public class Lock {
    public synchronized void lock() {
        Thread current = Thread.currentThread();
        boolean interrupted = false;
        while (_owner != null && _owner != current) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        _owner = current;
        _count++;
        if (interrupted) {
            current.interrupt();
        }
    }

    public synchronized void unlock() {
        if (_owner == Thread.currentThread() && --_count == 0) {
            _owner = null;
            notifyAll();
        }
    }

    private Thread _owner;
    private int _count;
}
