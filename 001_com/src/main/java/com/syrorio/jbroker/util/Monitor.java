package com.syrorio.jbroker.util;

/**
 * A reentrant synchronization tool. The thread
 * holding the lock may lock it again; other
 * threads wait until it is fully released.
 * It must be locked and unlocked by the same
 * thread.
 */
public final class Monitor
{
	int _useCount = 0;
	Thread _thread = null;
	boolean _locked = false;

	/**
	 * lock the synchronization object
	 */
	public synchronized void lock()
	{
		Thread t = Thread.currentThread();
		if (_thread == t) {
			_useCount++;
			return;
		}
		// The loop re-checks after every wake because notifyAll wakes all waiters and only one can
		// take the lock. Interrupts are ignored, so lock never returns without holding it.
		while(_locked) {
			try { wait(); } catch (InterruptedException e) {}
		}
		_useCount = 1;
		_locked = true;
		_thread = t;
	}

	/**
	 * unlock synchronization object
	 */
	public synchronized void unlock()
	{
		Thread t = Thread.currentThread();
		if (!_locked) throw(new Error("freeing an un-held lock"));
		else if (_thread != t) throw(new Error("freeing some one else's lock"));
		// Each nested lock needs its own unlock. Only the last one releases the lock and wakes
		// waiters.
		_useCount--;
		if (_useCount == 0) {
			_locked = false;
			_thread = null;
			notifyAll();
		}
	}
}
