package com.syrorio.jbroker.naming;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.Scavenger;

import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming._BindingIteratorImplBase;

/**
 * Iterator handed to clients by NamingContextImpl.list. Entries are consumed from the end of the
 * array, so bindings come out in reverse array order. With a timeout it registers with the ORB's
 * scavenger, which can drop the iterator once it has been idle too long.
 */
public class BindingIteratorImpl extends _BindingIteratorImplBase implements Scavenger.Scavengable {

    private final ORB _orb;

    private final long _timeOut;

    private int _count;

    private long _lastUsed;

    private Binding[] _bindings;

    private final static boolean _debug = false;

    // Return value from Iterator has to have a value, even if the
    // value is invalid (ie. boolean flag is false);
    static Binding _emptyBinding;

    static {
        _emptyBinding = new Binding(new NameComponent[] { new NameComponent("", "") },
                BindingType.nobject);
    }

    /**
     * Create a new BindingIterator. Default timeOut value of 300 Seconds
     */
    public BindingIteratorImpl(org.omg.CORBA.ORB o, Binding[] b) {
        this(o, b, 300);
    }

    /**
     * Create a new BindingIterator. TimeOut = 0 means never timeout
     */
    public BindingIteratorImpl(org.omg.CORBA.ORB o, Binding[] b, int timeOut) {

        _orb = (ORB) o;
        _bindings = b;
        _count = _bindings.length;
        // Seconds to milliseconds: 300 becomes 300000. Zero gives 0, and the iterator is then
        // never registered with the scavenger.
        _timeOut = timeOut * 1000; // milliseconds
        // Connected before the idle clock starts and before scavenger registration, so the
        // iterator is reachable from the moment it can expire.
        _orb.connect(this);
        _lastUsed = System.currentTimeMillis();

        if (timeOut > 0) {

            Scavenger scav = _orb.getScavenger();
            scav.add(this, timeOut);
        }
    }

    /**
     * Returns remote reference to next entry in iterator or _emptyBinding flagged as false when
     * the iterator position is outside the list.
     * 
     */
    public synchronized boolean next_one(BindingHolder b) {

        _lastUsed = System.currentTimeMillis();

        if (_count > 0) {
            // Pre-decrement walks from the last element down. With 3 bindings the first call
            // returns index 2 and leaves _count at 2.
            b.value = _bindings[--_count];

            return true;
        } else {

            b.value = BindingIteratorImpl._emptyBinding;

            return false;
        }
    }

    /**
     * Internal next_n; also accepts zero.
     */
    public boolean _next_n(int how_many, BindingListHolder b) {

        // Only negatives are rejected here; zero yields an empty list and false, which list()
        // relies on when max is 0.
        if (how_many < 0) {
            throw new org.omg.CORBA.BAD_PARAM();
        }

        return Next_n(how_many, b);
    }

    /**
     * Shared implementation of next_n and _next_n.
     */
    private synchronized boolean Next_n(int how_many, BindingListHolder b) {
        _lastUsed = System.currentTimeMillis();

        // Example: _count 5 and how_many 3 returns indices 4, 3, 2 and leaves _count at 2. When
        // nothing is left an empty array, never null, is stored in the holder.
        int l = Math.min(_count, how_many);
        b.value = new Binding[l];

        for (int i = 0; i < l; i++) {
            b.value[i] = _bindings[--_count];
        }

        return (l > 0);
    }

    /**
     * Returns an array of how_many remote reference to next entries in iterator.
     */
    public boolean next_n(int how_many, BindingListHolder b) {

        /* how_many must be at least 1 */
        if (how_many < 1) {
            throw new org.omg.CORBA.BAD_PARAM();
        }

        return Next_n(how_many, b);
    }

    /**
     * Idle time is measured from the last next_one or next_n call.
     */
    public boolean hasTimedOut() {
        long now = System.currentTimeMillis();
        return (now >= (_lastUsed + _timeOut));
    }

    /**
     * Drops the bindings and disconnects; disconnect failures are ignored. Returns false in every
     * case.
     */
    public synchronized boolean scavenge() {

        try {
            _bindings = null;
            _orb.disconnect(this);
        } catch (Exception ignore) {
        }

        /*
         * On scavenge we unregister from scavenger to stop thread from keep calling scavenge. This
         * won't be called if timeout is 0.
         */
        if (_timeOut > 0) {
            _orb.getScavenger().remove(this);
        }

        return false;
    }

    public void destroy() {
        scavenge();
    }
}
