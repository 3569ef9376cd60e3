package com.syrorio.jms.util;

/**
 * A Thread class that know how to accept work and where to return to the pool.
 */
public final class WorkerThread extends Thread {

    public interface Work extends Runnable {
        void onException(Throwable ex);
    }

    /** the work currently assigned to this thread. */
    private Work _work = null;

    private final ThreadPool _threadPool;
    private boolean _started = false;

    public WorkerThread(ThreadPool pool) {
        super("JMS Worker");
        _threadPool = pool;
    }

    /**
     * Set the job and wake up the thread; start it if not already started.
     */
    public synchronized void assignWork(Work job) {
        // run holds this lock except while inside wait, so assignWork blocks until the thread is
        // idle.
        this._work = job;
        if (!_started) {
            this._started = true;
            this.start();
        } else {
            // new job, wake up the waiting worker thread
            this.notify();
        }
    }

    public Work getWork() {
        return _work;
    }

    /**
     * Worker loop.
     * This thread will wait for jobs and run them.
     *
     * @see #assignWork(WorkerThread.Work) for notification
     */
    public synchronized void run() {
        while (true) {
            while (_work == null) {
                //
                // We are blocking for work
                //
                try {
                    // A timeout of 0 waits with no limit. If the pool refuses removal, for example
                    // at its minimum, the thread simply waits again.
                    this.wait(_threadPool.getTimeout());
                    if (_work == null) { // still no work ?
                        // kill myself
                        if (_threadPool.removeThread(this)) {
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    //
                    if (_work == null) {
                        continue; // not a new job
                    } else {
                        break; // we have work
                    }
                }
            }

            // we have work
            try {
                // The job is cleared before the thread goes back to the pool, so an idle thread
                // never holds old work. Errors from onException are dropped so the loop keeps
                // running.
                _work.run();
            } catch (Throwable ex) {
                // Either an error eccured or
                // the thread was killed.
                try {
                    _work.onException(ex); // might throw error on listener.
                } catch (Throwable tmp) {
                }
            } finally {
                // Just in case 
                _work = null;
                // return the thread to the pool
                _threadPool.returnThread(this);
            }
        }
    }
}
