package com.syrorio.jms.util;

/**
 * Utility class for allowing multiple thread to perform work with collection.
 * Allows a single thread to get some amount of work then perform that work.
 * Incoming work is allowed until each <code>Worker</code> thread finishes its work.
 */
public class WorkCollector {

    public interface WorkerPool {
         Worker getWorker();
    }
    
    public abstract static class Worker {
        private int _timeout;
        private boolean _working = false;
        private Object _result;
        /**
         * set how long to wait for more work before the performWork method is called
         */
        public void setTimeout(int aTimeout) {
            _timeout = aTimeout;
        }
        /**
         * is this worker currently working?
         * @return <code>true</code> once the worker has started performing its work
         */
        final synchronized boolean isWorking() {
            return _working;
        }
        /**
         * @return the result of the work
         */
        synchronized Object execute(Object aWork) {
            // A worker performs at most once: nothing here clears _working or _result, so later
            // calls get REJECT and the caller moves on to a fresh worker.
            if( _working ) {
                return REJECT;
            }
            if( !this.addWork(aWork) ) {
                if(_timeout > 0) {
                    try {
                        // wait releases this worker's lock so other threads can add work; the
                        // notifyAll from the thread that performs wakes them early.
                        wait(_timeout);
                    } catch (InterruptedException ex) {}
                }
            }
            // Whichever thread gets here first performs the work for everything collected; the
            // others return the same result.
            if(null == _result) {
                _working = true;
                _result = this.performWork();
                notifyAll();
            }
            return _result;
        }

        /**
         * Adds work to this worker.
         *
         * @param aWork the work to add
         * @return if the work was added
         */
        public abstract boolean addWork(Object aWork);
        /**
         * Performs the collected work.
         *
         * @return the result to deliver to clients
         */
        public abstract Object performWork();
    }

    private final WorkerPool _pool;
    private Worker _current;

    /**
     * Compared by identity. new Integer makes a distinct object, so a 42 returned by performWork
     * is not taken for REJECT.
     */
    static Integer REJECT = new Integer(42);

    public WorkCollector(WorkerPool aPool) {
        _pool = aPool;
        _current = _pool.getWorker();
    }
    
    public Object doWork(Object aWork) {
        synchronized(this) {
            if( _current.isWorking() ) {
                _current = _pool.getWorker();
            }
        }
        
        // Called outside the collector's lock so that several threads can join the same worker
        // while it collects.
        Object obj = _current.execute(aWork);
        if( obj == REJECT ) {
            // the worker already started, try again with a fresh one
            return this.doWork(aWork);
        }
        return obj;
    }
}
