package com.syrorio.jms.util;

/**
 * A very simple state machine implementation utility.
 * 
 * Note: For simplicity, the state machine is currently integer based,
 * not class based, according to the state number. It would be easy enough to build a
 * more complex state machine should it be needed.
 */

public class StateMachine {

	private int _state;
	private final Object _stateMonitor;
	
	public StateMachine(int initialState) {
		this(initialState, new Object());
	}
	
	/**
	 * The given monitor is the lock for state changes and for every waiter.
	 */
	public StateMachine(int initialState, Object monitor) {
		_state = initialState;
		_stateMonitor = monitor;
	}	
	
	public Object getMonitor() {
		return _stateMonitor;
	}
	
	public int getState() {
		synchronized (_stateMonitor) {
			return _state;
		}
	}
	
	/**
	 * Sets a new state, and if the new state legitimately changes
	 * the state, a notifyAll() is automatically invoked on the
	 * monitor.
	 */
	public void changeState(int state) {
		synchronized (_stateMonitor) {
			// Setting the current state again wakes no waiter.
			if (_state == state) {
				return; // no change; go home
			}
			_state = state;
			_stateMonitor.notifyAll();
		}
	}
	
	/**
	 * Waits until one of two criteria is met:
	 *   1) We hit the requested state.
	 *   2) We have been waiting for timeoutMillis milliseconds. Have
	 *      patience, grasshopper.
	 */
	public void waitForState(int state, long timeoutMillis) {
		// Returns without signalling a timeout; callers check getState() afterwards.
		long startTime = System.currentTimeMillis();

		synchronized (_stateMonitor) {
			while (_state != state) {
				// Zero or less returns at once; handing 0 to wait() would block without limit.
				if (timeoutMillis <= 0)
					return; // patience is setting in...
				// An interrupt is swallowed and the loop goes on, so only the state or the timeout
				// ends the wait.
				try {
					if (_state != state) {
						_stateMonitor.wait(timeoutMillis);
					}
				} catch (InterruptedException e) {}
				long now = System.currentTimeMillis();
				if (now - startTime >= timeoutMillis) {
					return;
				} else {
					// Waits only for the time left: with 1000 ms and a wakeup after 300, the next
					// wait is 700.
					timeoutMillis -= (now - startTime);
					startTime = now;
				}
			}
		}
	}
	
	/**
	 * Waits forever for the requested state. Probably a bad idea
	 * if you use it without having a timeout catcher somewhere else,
	 * but... go ahead! Do it anyway! We dare you!
	 */
	public void waitForState(int state) {
		boolean interrupted = false;
		synchronized (_stateMonitor) {
			while (_state != state) {
				try {
					if (_state != state) {
						_stateMonitor.wait();
					}
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}		
		if (interrupted) Thread.currentThread().interrupt();
	}
}
