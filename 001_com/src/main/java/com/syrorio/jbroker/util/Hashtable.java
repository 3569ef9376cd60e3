/*
 * Maps int keys to objects in two parallel arrays using open addressing with linear probing, where
 * a key of -1 marks an empty slot. A key's home slot is key % length, and probing moves forward
 * and wraps to slot 0. The arrays are not allocated until the first put, which calls growCache.
 * remove and reset keep each probe run unbroken, so get can stop at the first empty slot.
 */
package com.syrorio.jbroker.util;

/**
 * Hashtable implementation, which uses primitive integers for
 * its keys.
 * (These integers should all be -positive-.)
 */
public class Hashtable {
    ////////////////////////////////////////
    // Public Constructors
    ////////////////////////////////////////

    /**
     * Constructor.
     */
    public Hashtable() {
        this(99, .75f);
    }

    /**
     * Constructor.
     *
     * @param    initialCapacity the initial capacity of the object set
     */
    public Hashtable(int initialCapacity) {
        this(initialCapacity, .75f);
    }

    /**
     * Constructor.
     *
     * @param    initialCapacity the initial capacity of the object set
     * @param    loadFactor      the desired ratio of filledslots to capacity
     */
    public Hashtable(int initialCapacity, float loadFactor) {
        _loadFactor = loadFactor;
        _initialCapacity = initialCapacity;
    }


    ////////////////////////////////////////
    // Methods
    ////////////////////////////////////////

    private Object reset(int i) {
        // Clears slot i and returns the value it held.
        Object foo = _values[i];
        _keys[i] = -1;
        _values[i] = null;
        _count--;
        // Re-place the entries that follow in the same run, so lookups do not stop early.
        for (int j = (i + 1) % _keys.length; _keys[j] != -1; j = (j + 1) % _keys.length) {
            int k = _keys[j];
            Object v = _values[j];
            _keys[j] = -1;
            _values[j] = null;
            // The count is lowered here because put raises it again when the moved entry lands in
            // an empty slot.
            _count--;
            put(k, v);
        }
        return foo;
    }

    /**
     * Searches from the home slot to the end and then from slot 0, without stopping at empty
     * slots. Returns null if the key is absent or nothing has been stored yet.
     */
    public Object remove(int key) {
        Object foo = null;
        if (_keys == null) return foo;

        int i = key % _keys.length;
        if (_keys[i] == key) {
            foo = reset(i);
        } else {
            boolean found = false;
            for (int j = i + 1; j < _keys.length; j++) {
                if (_keys[j] == key) {
                    foo = reset(j);
                    found = true;
                    break;
                }
            }

            if (!found) {
                for (int j = 0; j < i; j++) {
                    if (_keys[j] == key) {
                        foo = reset(j);
                        break;
                    }
                }
            }
        }
        return foo;
    }


    public void put(int key, Object object) {
        // -1 is the empty-slot marker, so it cannot be stored as a key.
        if (key == -1) throw new IllegalArgumentException("-1 key");

        // Growth is checked before inserting. With the defaults the threshold is (int)(99 * 0.75)
        // = 74, so the put made when the count is already 75 first grows the table to 199 slots.
        if ((_keys == null) || _count > _threshold)
            growCache();

        int i = key % _keys.length;

        // An existing key has its value replaced without a change to the count.
        if ((_keys[i] == -1) || (_keys[i] == key)) {
            if (_keys[i] == -1) _count++;
            _keys[i] = key;
            _values[i] = object;
        } else {
            boolean found = false;
            for (int j = i + 1; j < _keys.length; j++) {
                if ((_keys[j] == -1) || (_keys[j] == key)) {
                    if (_keys[j] == -1) _count++;
                    _keys[j] = key;
                    _values[j] = object;
                    found = true;
                    break;
                }
            }

            // Wraps around to the slots before the home slot. For example, key 205 in 99 slots has
            // home slot 7 and probes slots 8 through 98, then 0 through 6.
            if (!found) {
                for (int j = 0; j < i; j++) {
                    if ((_keys[j] == -1) || (_keys[j] == key)) {
                        if (_keys[j] == -1) _count++;
                        _keys[j] = key;
                        _values[j] = object;
                        break;
                    }
                }
            }
        }
    }

    /**
     * A key stored with a null value reports false.
     */
    public boolean contains(int key) {
        return (get(key) != null);
    }


    public Object get(int key) {
        if (_keys == null) return null;
        int i = key % _keys.length;
        int k = _keys[i];
        // An empty slot ends the search, because entries are never separated from their home slot
        // by an empty one.
        if (k == -1) return null;
        if (k == key) return _values[i];

        for (int j = i + 1; j < _keys.length; j++) {
            k = _keys[j];
            if (k == -1) return null;
            if (k == key) return _values[j];
        }

        for (int j = 0; j < i; j++) {
            k = _keys[j];
            if (k == -1) return null;
            if (k == key) return _values[j];
        }

        return null;
    }

    public void growCache() {
        // The first call allocates initialCapacity slots and marks them all empty.
        if (_keys == null) {
            _keys = new int[_initialCapacity];
            _values = new Object[_initialCapacity];
            for (int a = 0; a < _keys.length; a++)
                _keys[a] = -1;
        } else {
            int oldSize = _keys.length;
            // Later calls rehash into 2n + 1 slots, so 99 becomes 199. Each entry is put again
            // with the count reset to 0, so put recounts them.
            int newSize = (oldSize * 2) + 1;
            int[] oldkeys = _keys;
            Object[] oldvalues = _values;
            _values = new Object[newSize];
            _keys = new int[newSize];
            _count = 0;

            for (int d = 0; d < newSize; d++)
                _keys[d] = -1;

            for (int p = 0; p < oldSize; p++) {
                if (oldkeys[p] != -1)
                    put(oldkeys[p], oldvalues[p]);
            }
        }
        // The threshold follows the new length, for example (int)(199 * 0.75) = 149.
        _threshold = (int) (_keys.length * _loadFactor);
    }

    ////////////////////////////////////////
    // Private Members
    ////////////////////////////////////////

    private int _count = 0;
    private int _threshold;
    private float _loadFactor;
    private int _initialCapacity;
    private int[] _keys;
    private Object[] _values;

    private static final boolean _debug = false;
}
