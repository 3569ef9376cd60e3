package com.syrorio.jms.util;

import java.util.ArrayList;

/**
 * Dynamically growing and shrinking thread pool.
 * Applications can customize the thread factory to control creation and destroy
 * of threads based on their requirements.
 */
public final class ThreadPool {

	/**
	 * factory that creates <code>WorkerThread</code>s
	 */
	public interface ThreadFactory {

		/**
		 * Called from getThread while the pool's lock is held; each thread made here is counted in
		 * size() until removeThread drops it.
		 */
		WorkerThread createThread(ThreadPool pool);
	}

	/** the default thread factory
	 */
	private static final class WorkerThreadFactory implements ThreadFactory {
		private int _count;

		public WorkerThread createThread(ThreadPool pool) {
			WorkerThread thrd = new WorkerThread(pool);
			// The counter only keeps worker names distinct; it starts at 0 for each factory
			// instance.
			thrd.setName("JBroker MQ Worker " + _count++);
			// Daemon workers do not keep the JVM running once the application's own threads have
			// ended.
			thrd.setDaemon(true);
			return thrd;
		}
	}

	/**
	 * A list of available threads that can be assigned work
	 */
	private final ArrayList /*WorkerThread*/_threads;
	/**
	 * The minimum number of Threads. Default is 0
	 */
	private int _minThreads;
	/**
	 * The maximum number of threads. Default is Integer.MAX_VALUE
	 */
	private int _maxThreads;
	/**
	 * The time for which a thread can be idle before removing it from the available list
	 */
	private long _timeout;
	/**
	 * the current number of active threads (not the number in the available list)
	 */
	private int _numThreads;

	private final ThreadFactory _factory;

	private static final boolean _debug = false;

	/**
	 * Constructor.
	 * Allows up to <code>Integer.MAX_VALUE</code> threads and uses the default <code>ThreadFactory</code>.
	 */
	public ThreadPool() {
		this(Integer.MAX_VALUE);
	}

	/**
	 * Constructor.
	 * Creates a thread pool of <code>maxThrds</code> and uses the default <code>ThreadFactory</code>.
	 * @param maxThrds - the maximum number of threads for the pool
	 */
	public ThreadPool(int maxThrds) {
		// The default idle timeout is 60000 ms, so an idle worker asks to be removed after one
		// minute.
		this(maxThrds, 60000);
	}

	/**
	 * Constructor.
	 * Creates a thread pool of <code>maxThrds</code> and uses the default <code>ThreadFactory</code>.
	 * @param maxThrds - the maximum number of threads for the pool
	 * @param timeout - idle time of a worker thread before shutting down.
	 * The timeout is used by <code>WorkerThread</code>s to figure out
	 * when to ask the thread pool to destroy them.
     *
	 * @see WorkerThread
	 * @see ThreadPool#removeThread
	 */
	public ThreadPool(int maxThrds, long timeout) {
		this(maxThrds, timeout, new WorkerThreadFactory());
	}

	/**
	 * Constructor.
	 *
	 * @param maxThrds - the maximum number of threads for the pool
	 * @param timeout - idle time of a worker thread before shutting down.
	 * The timeout is used by <code>WorkerThread</code>s to figure out
	 * when to ask the thread pool to destroy them.
	 * @param factory - the object to use for creating <code>WorkerThread</code>s
     *
	 * @see WorkerThread
	 * @see ThreadPool#removeThread
	 * @see ThreadFactory
	 */
	public ThreadPool(int maxThrds, long timeout, ThreadFactory factory) {
		// A minimum of 0 lets every idle worker be removed once its timeout passes.
		this(0, maxThrds, timeout, factory);
	}

	/**
	 * Constructor.
	 *
	 * @param minThrds - the minimum number of threads for the pool
	 * @param maxThrds - the maximum number of threads for the pool
	 * @param timeout - idle time of a worker thread before shutting down.
	 * The timeout is used by <code>WorkerThread</code>s to figure out
	 * when to ask the thread pool to destroy them.
	 * @param factory - the object to use for creating <code>WorkerThread</code>s
     *
	 * @see WorkerThread
	 * @see ThreadPool#removeThread
	 * @see ThreadFactory
	 */
	public ThreadPool(int minThrds, int maxThrds, long timeout, ThreadFactory factory) {
		_minThreads = minThrds;
		_maxThreads = maxThrds;
		_timeout = timeout;
		_factory = factory;
		_threads = new ArrayList();
	}

	/**
	 * Get the factory for worker threads
	 */
	public ThreadFactory getThreadFactory() {
		return _factory;
	}

	public synchronized int getMinThreads() {
		return _minThreads;
	}

	public synchronized void setMinThreads(int minThrds) {
		_minThreads = minThrds;
	}

	public synchronized int getMaxThreads() {
		return _maxThreads;
	}

	public synchronized void setMaxThreads(int maxThrds) {
		_maxThreads = maxThrds;
	}

	/**
	 * Gets the number of allocated threads.
	 */
	public synchronized int size() {
		return _numThreads;
	}

	/**
	 * Gets the number of available threads.
	 */
	public synchronized int availabe() {
		return _threads.size();
	}

	/**
	 * Gets the timeout
	 * @see WorkerThread
	 */
	public synchronized long getTimeout() {
		return _timeout;
	}

	/**
	 * Sets the timeout
	 * @see WorkerThread
	 */
	public synchronized void setTimeout(long timeout) {
		_timeout = timeout;
	}

	/**
	 * Get an available thread.
	 * If the number of allocated threads is equal to the maximum set in the Constructor,
	 * this method will block
	 * @param wait - wait if there are no more threads available
	 * @return the thread retrieved or <code>null</code> if <code>wait</code> is
	 * <code>false</code> and no threads are available
	 */
	public synchronized WorkerThread getThread(boolean wait) {
		WorkerThread job = null;
		// Available threads are reused before new ones are made. returnThread appends, so index 0
		// is the thread that has been idle longest.
		if (_threads.size() > 0) {
			// Return the early thread
			//
			job = (WorkerThread)_threads.get(0);
			_threads.remove(0);
		} else if (_maxThreads == 0 || _numThreads < _maxThreads) {
			// No available threads now
			// create a new one
			job = _factory.createThread(this);
			// _numThreads counts every thread created and not yet removed, busy or idle, not the
			// length of _threads.
			_numThreads++;
		} else if (wait) {
			// already at maximum, wait for a returned thread
			while(_threads.size() == 0) {
				try {
					wait();
					break;
				} catch (InterruptedException ex) {
				}
			}
			// Retry from the top because another caller may already have taken the returned
			// thread; in that case this call waits again.
			return getThread(true);
		}
		return job;
	}

	/**
	 * Decide if to keep a thread for idle too long
	 * This is currently called by <code>WorkerThread</code>s periodically to see if they should die,
	 * when they are idle.
	 * @returns <code>true</code> if the thread has been removed
	 * @see WorkerThread
	 */
	public synchronized boolean removeThread(WorkerThread thrd) {
		boolean remov = false;
		// Keeps at least _minThreads threads. Only a thread in the available list can be removed,
		// so a busy thread is never dropped here.
		if (_numThreads > _minThreads) {
			int idx = _threads.indexOf(thrd);
			if (idx != -1 ) {
				_threads.remove(idx);
				_numThreads--;
				remov = true;
			}
		}
		return remov;
	}

	/**
	 * Returns a thread to the pool.
	 * This may be called by users that do not use a WorkerThread
	 */
	public synchronized void returnThread(WorkerThread thrd) {
		_threads.add(thrd);
		// Wakes every caller blocked in getThread; each one rechecks through its retry.
		notifyAll();
	}
}
