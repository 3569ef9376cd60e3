package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ThreadLocal;
import com.syrorio.jbroker.orb.ThreadLocalStack;

import java.util.Vector;

import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 *  POA Manager implementation.
 **/
public class POAManagerImpl extends LocalityConstrainedObject
    implements POAManager, Door {

    /** The POAManager is in the holding state when it is created.
     *  In this state it queues incoming requests but does not allow them
     *  to be processed.
     **/
    private static final int HOLDING   = 0;
    /** The POAManager is in the active state after its activate operation has
     *  been called. In this state it processes requests normally.
     **/
    private static final int ACTIVE   = 1;
    /** The POAManager is in the discarding state after its discard_requests
     *  operation has been called. In this state it rejects requests with the
     *  TRANSIENT exception.
     **/
    private static final int DISCARDING   = 2;
    /** The POAManager is in the inactive state after its deactivate opertion
     *  has been called. In this state it rejects all requests with
     *  OBJ_ADAPTER.  This state is irreversible.
     **/
    private static final int INACTIVE   = 3;

    private ORB _orb;
    private Vector _managedPOAs;
    private Vector _poaManagers;	// registered with the Transient adapter
    private int _state;
    private int _useCount;
    private int _waiters;	// count of threads waiting to close door
    private int _waitCount;	// number of threads signaled to close door
    private boolean _doorClosing;	// avoid chaos if changeState called
					// by multiple waiting threads

    /**
     *  Create a POAManager.
     **/
    public POAManagerImpl(ORB orb) {
	// The manager registers itself with the transient adapter's manager list and starts in
	// HOLDING.
	_orb = orb;
	_managedPOAs = new Vector();
	// adapter id 1: the transient POA adapter
	_poaManagers = 
	    ((TransientPOAAdapter) _orb.getAdapterRegistry()
		.getAdapter(1))
	    .getPOAManagers();
	_poaManagers.addElement(this);

	_state = HOLDING;
	_useCount = 0;
	_waiters = 0;
	_waitCount = 0;
	_doorClosing = false;
    }

    /**
     * The activate operation causes its associated POAs to start processing
     * requests.
     **/
    public synchronized void activate()
        throws AdapterInactive
    {
	// Once the state is INACTIVE, this and every other state change throws AdapterInactive.
	changeState(ACTIVE);
    }


    /**
     * The hold_requests operation causes its associated POAs to queue
     * all incoming requests. This operation has no effect if the POAManager
     * is in the HOLDING state.
     *
     * Parameter: wait_for_completion a Boolean flag. If true, the 
     * operation will not return until all requests currently being processed
     * have completed.
     * 
     * Possible Exceptions: AdapterInactive
     **/
    public synchronized void hold_requests(boolean wait_for_completion) 
        throws AdapterInactive 
    {
        // The state changes before waiting. closeDoor stops waiting early if another call moves
        // the state away from HOLDING.
        changeState(HOLDING);
	if (wait_for_completion) {
	    closeDoor(HOLDING);
	}
    }

    /**
     * The discard_requests operation causes its associated POAs to reject
     * all incoming requests and generate TRANSIENT exceptions in the clients.
     *
     * Parameter: wait_for_completion a Boolean flag. If true, the operation
     * will not return until all requests currently being processed have
     * completed.
     *
     * Possible Exceptions: AdapterInactive.
     **/
    public synchronized void discard_requests(boolean wait_for_completion) 
        throws AdapterInactive 
    {
        changeState(DISCARDING);
	if (wait_for_completion) {
	    closeDoor(DISCARDING);
	}
    }

    /**
     * The deactivate operation causes its associated POAs to reject all
     * incoming requests and to start the deactivation of the associated
     * POAs.
     *
     * This operation changes the state of the POAManager to INACTIVE.
     * This is a permanent change of state. Once destroyed, a POAManager
     * cannot be restored to any other state and the resources allocated
     * to it may be reclaimed at any time.
     **/
    public synchronized void deactivate(boolean etherealize_objects,
					boolean wait_for_completion)
	throws AdapterInactive
    {
	// transition to INACTIVE state
        changeState(INACTIVE);
	if (wait_for_completion) {
	    closeDoor(INACTIVE);
	}

	// asynchronously etherealize servants, if asked to, and remove the POAs
        Thread th = new EtherealizeThread(_managedPOAs);
	if (etherealize_objects)
	    th.start();

	if (wait_for_completion) {
	    try {
		th.join();
	    } catch (InterruptedException e) {
		// ignore
	    }
	}

	// Removal from the adapter's list comes last, after any waiting is done.
	_poaManagers.removeElement(this);
    }

    /**
     * The get_state operation returns the state of a POAManager.
     **/
    public State get_state() {
	return State.from_int(_state);
    }

    //
    // Private helper methods
    //

    private synchronized void changeState(int newState) throws AdapterInactive {
	// INACTIVE is terminal.
	if (_state == INACTIVE) {
	    throw new AdapterInactive();
	} else {
	    _state = newState;
	    // This wakes enter() callers blocked in HOLDING and closeDoor waiters, so both re-check
	    // the new state.
	    notifyAll();
	}	
    }

    /**
     * Returns 1 if the request entered, 0 on re-entrance through
     * this POAManager.
     **/
    public synchronized int enter(ThreadLocal tl) {
	// The state is re-read after every wakeup, so a held request proceeds, fails with TRANSIENT,
	// or fails with OBJ_ADAPTER according to the state at that moment.
	while (true) {
	    switch (_state) {
	    case HOLDING:
		// wait until the POAManager leaves the holding state
		try {
		    wait();
		} catch (InterruptedException e) {
		    // ignore it
		}
		break;

	    case ACTIVE:
		// ensure that the call doesn't cause re-entrancy which we
		// know apriori will never work.
		// slot 2 holds the POA call stack
		ThreadLocalStack callStack = (ThreadLocalStack) tl.
				             getObject(2);

		// the check for re-entrancy needs to be done only when control
		// is in active state
		boolean useIt = true;
		// The top entry of the POA call stack is skipped. A match among the earlier entries means
		// this thread is already inside a call through this manager, so 0 is returned and the use
		// is not counted. Slot 2 must hold a stack here.
		for (int i=0; i<callStack.size()-1; ++i) {
		    if (((POA)callStack.elementAt(i)).the_POAManager() == this) {
			useIt = false;
			break;
		    }
		}
		if (useIt) {
		    // increment the use count
		    ++_useCount;
		    // Only entries that return 1 raise _useCount. leave() lowers it.
		    return 1;
		} else {
		    return 0;
		}

	    case DISCARDING:
		throw new TRANSIENT();

	    case INACTIVE:
		throw new OBJ_ADAPTER();
	    }
	}
    }

    /**
     * Decrement the count of concurrent requests in a POA.  If the door
     * is closing and no awaited requests remain, all waiting threads are
     * woken up.
     **/
    public synchronized void leave() {
	--_useCount;

	// _waitCount drops only while a door is closing. When it reaches 0, all closeDoor waiters
	// wake. Example: with a snapshot of 2, the second leave() wakes them.
	if (_doorClosing && --_waitCount <= 0) {
	    notifyAll();
	}
    }

    /**
     * Close the door.  This method is called by deactivate, 
     * hold_requests, and discard_requests after they changed the state.
     * It waits until all outstanding requests finish or the state
     * changes again.
     **/
    synchronized void closeDoor(int state) {
	_doorClosing = true;
	// Only the first of several concurrent waiters takes a snapshot of _useCount. Later ones share
	// that count.
	if (_waiters++ == 0) {
	    _waitCount = _useCount;
	}

	// if I'm using the POA that I'm changing state for, I should not wait
	// for my invocation to return.  Only other invocations in progress
	// should be waited for.  If I'm not using it, wait for -all- 
	// invocations..
	if (callerIsUsingMe()) {
	    // The caller's own in-progress request is not waited for. Example: with 3 requests in
	    // progress, one of them the caller's, it waits for 2.
	    _waitCount--;
	}

	// Waiting ends when the counted requests have left or when the state has been changed by
	// another call.
	while (_state == state && _waitCount > 0)
	    try {
		wait();
	    } catch (InterruptedException e) {
		// ignore it
	    }

	// The last waiter clears the flag, which stops leave() from counting down.
	if (--_waiters == 0) _doorClosing = false;
    }

    /**
     * Add a POA to the POAManager's list of managed POAs.
     **/
    synchronized void addPOA(POA poa) {
        // Once the manager is INACTIVE, POAs can be neither added nor removed.
        if (_state == INACTIVE) {
            throw new OBJ_ADAPTER();
        } else {
            _managedPOAs.addElement(poa);
        }
    }

    /**
     * Remove a POA from the POAManager's list of managed POAs.
     **/
    synchronized void removePOA(POA poa) {
        if (_state == INACTIVE) {
            throw new OBJ_ADAPTER();
        } else {
            _managedPOAs.removeElement(poa);
        }
    }

    /**
     * Unlike enter(), this scans the whole call stack and treats a missing stack as not in use.
     */
    protected boolean callerIsUsingMe() {
	ThreadLocal tl = _orb.getThreadLocal(null);
	ThreadLocalStack tls =
	    (ThreadLocalStack) tl.getObject(2);

	if (tls != null) {
	    for (int i=0; i<tls.size(); i++) {
		if (((POA) tls.elementAt(i)).the_POAManager() == this) {
		    return true;
		}
	    }
	}

	return false;
    }
}
