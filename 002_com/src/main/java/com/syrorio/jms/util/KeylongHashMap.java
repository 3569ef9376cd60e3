/*
 * Maps long keys to objects in a power-of-two table of bucket chains. A key's slot is its upper 32
 * bits XORed into the lower ones, masked to the table size. put replaces the value of an existing
 * key in place. Otherwise it grows the table when the count has reached the threshold, then pushes
 * a new Entry onto the front of the chain. get, containsKey and remove share the same slot
 * computation and chain walk. keys, values and entries copy contents out in bucket order, which
 * changes whenever the table grows.
 */
package com.syrorio.jms.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A lean'n'mean hashtable keyed by long values.
 * Collisions are handled by placing <key,value> pairs that hash to the same
 * index into a linked list stored at a given index.
 *
 * Storage capacity is always a power of two.
 *
 * Method descriptions and their parameters are cast in terms of java.util package
 * semantics.
 *
 * This class does not impose any synchronization considerations.
 *
 * key = long
 * value = Object
 */

public final class KeylongHashMap {
    
    /**
     * Entry objects are reused across growth and by put, so one returned from entries() shows
     * later value changes for its key.
     */
    public final static class Entry {
        
        final long _key;
        
        /**
         * Not final because put overwrites it when the key is already present.
         */
        Object _value;
        
        Entry _next; // chaining used for collision handling
        
        private Entry(long key, Object value, Entry next) {
            _key = key;
            _value = value;
            _next = next;
        }
        
        static Entry newEntry(long key, Object value, Entry next) {
            return new Entry(key, value, next);
        }
        
        public long getKey() {
            return _key;
        }
        
        public Object getValue() {
            return _value;
        }
        
    }
    
    /**
     * Each mask is one less than the matching capacity in PV_BIT_SIZE at the same index, for
     * capacities 8 up to 2^30. _maskIndex selects a row in both tables.
     */
    private static final int PV_BIT_MASK[] = {
        0x07, 0x0F, 0x1F, 0x3F, 0x7F, 
        0XFF, 0X01FF, 0X03FF, 0X07FF, 0X0FFF,
        0X1FFF, 0X3FFF, 0X7FFF, 0XFFFF, 0X01FFFF,
        0X03FFFF, 0X07FFFF, 0X0FFFFF, 0X1FFFFF, 0X3FFFFF,
        0X7FFFFF, 0XFFFFFF, 0X01FFFFFF, 0X03FFFFFF, 0X07FFFFFF,
        0X0FFFFFFF, 0X1FFFFFFF, 0X3FFFFFFF
    };
    
    private static final int PV_BIT_SIZE[] = {
        0x08, 0x10, 0x20, 0x40, 0x80, 
        0X0100, 0X0200, 0X0400, 0X0800, 0X01000,
        0X02000, 0X04000, 0X08000, 0X010000, 0X020000,
        0X040000, 0X080000, 0X0100000, 0X0200000, 0X0400000,
        0X0800000, 0X01000000, 0X02000000, 0X04000000, 0X08000000,
        0X10000000, 0X20000000, 0X40000000
    };
    
    private static final int PV_MAXSIZE = 0X40000000;
    
    private static final boolean _debug = false;
    
    private static final int DEFAULT_INIT_SIZE = 100;
    
    private static final float DEFAULT_FLOAT_FACTOR = 0.8f;
    
    private Entry[] _entries; // storage
    
    private int     _size;
    
    private int     _threshold; // when _size = _threshold grow table
    
    private float   _loadFactor; // _threshold = capacity*_loadFactor
    
    private int     _maskIndex; // _mask = PV_BIT_MASK[_maskIndex]
    
    private int     _mask; // valid storage hash indices = [0.._mask]
    
    public KeylongHashMap() {
        this(DEFAULT_INIT_SIZE, DEFAULT_FLOAT_FACTOR);
    }
    
    public KeylongHashMap(int initialSize) {
        this(initialSize, DEFAULT_FLOAT_FACTOR);
    }
    
    /**
     * Rejects a negative size or load factor. A size above PV_MAXSIZE is rejected by maskIndex.
     */
    public KeylongHashMap(int initialSize, float loadFactor) {
        
        if ((initialSize < 0) || (loadFactor < 0.0f))
        	throw new IllegalArgumentException("bad param: "+initialSize+"/"+loadFactor);
        
        _maskIndex  = maskIndex(initialSize);
        int length  = PV_BIT_SIZE[_maskIndex]; // storage capacity
        _mask       = PV_BIT_MASK[_maskIndex];
        _loadFactor = loadFactor;
        _entries    = new Entry[length];
        // Example: the default size of 100 picks a capacity of 128, so the threshold is (int)(128
        // * 0.8) = 102.
        _threshold = (int)(length * _loadFactor);
    }
    
    // java.util.Map methods...
    
    public void clear() {
        // Empties the buckets but keeps the current capacity, mask and threshold.
        int n = _entries.length;
        for (int i=0; i<n; i++) {
            _entries[i] = null;
        }
        _size = 0;
    }
    
    public boolean containsKey(long key) {
        return locate(key) != null;
    }
    
    public Object get(long key) {
        Entry e = locate(key);
        if (e == null) return null;
        return e._value;
    }
    
    public boolean isEmpty() {
        return _size == 0;
    }
    
    /**
     * Returns the previous value for an existing key, or null for a new key. A null return is also
     * what a key previously mapped to null gives.
     */
    public Object put(long key,Object value) {
        int loc = entryLocation(key, _mask);
        
        // check if entry already exists in hash table
        
        for (Entry e = _entries[loc]; e != null; e = e._next) {
            if (e._key == key) {
                Object result = e._value;
                e._value = value;
                return result; 
            }
        }
        
        // The check runs only for new keys, so the table grows when the (threshold+1)th distinct
        // key arrives. Example: with 102 entries in a 128 slot table, the 103rd grows it to 256
        // with a threshold of 204. The slot must be recomputed because the mask changed.
        if (_size >= _threshold) {
            grow();
            loc = entryLocation(key, _mask);
        }
        
        // New entries go to the front of their chain, so insertion is constant time.
        Entry e = Entry.newEntry(key, value, _entries[loc]);
        _entries[loc] = e; 
        
        _size++;
        
        return null;
    }
    
    /**
     * Walks the chain keeping the predecessor, so the match can be unlinked either from the bucket
     * head or from the previous entry. Returns the removed value, or null if the key is absent.
     */
    public Object remove(long key) {
        
        int loc = entryLocation(key, _mask);
        
        Entry prevEntry = null;
        for (Entry e = _entries[loc]; e != null; e = e._next) {
            if (e._key == key) {
                
                // entry exists 
                
                if (null == prevEntry) {
                    _entries[loc] = e._next;
                } else {
                    prevEntry._next = e._next;
                }
                _size--;
                return e._value;
            }
            prevEntry = e;
        }
        
        // entry not found
        return null;
    }
    
    public int size() {
        return _size;
    }
    
    // java.util.Map convenience methods...
    
    public long[] keys() {
        
        // The array is sized from _size and filled bucket by bucket, so key order follows slot
        // positions, not insertion order.
        long[] a = new long[_size];
        Entry e = null;
        int b = 0;
        
        for (int i = 0; i < _entries.length; i++) {
            for (e = _entries[i]; e != null; e = e._next) {
                a[b++] = e._key;
            }
        }
        
        return a;
    }
    
    public Collection values() {
        
        Object[] a = new Object[_size];
        Entry e = null;
        int b = 0;
        
        for (int i = 0; i < _entries.length; i++) {
            for (e = _entries[i]; e != null; e = e._next) {
                a[b++] = e._value;
            }
        }
        
        // The values are copied into an array first, so the returned collection does not track
        // later changes to the map.
        return new PvCollection(a);
    }
    
    // slots is the maximum size of the result
    
    public Entry[] entries(int slots) {
        // Returns at most slots entries, stopping the scan as soon as the array is full. Example:
        // 10 entries and slots 3 give the first 3 found in bucket order.
        int length = _size;
        int min    = Math.min(length, slots);
        int b      = 0;
        Entry e    = null;
        Entry[] a  = new Entry[min];
        
        for (int i=0; i<_entries.length; i++) {
            for (e = _entries[i]; e != null; e = e._next) {
                a[b++] = e;
                if (b == min)
                    return a;
            }
        }
        
        return a;
    }
    
    // private methods
    
    private static int maskIndex(int size) {
        // Returns the first index whose mask exceeds size. Example: for 100 the masks 7, 15, 31
        // and 63 are passed over, and 127 at index 4 stops the loop, giving a capacity of 128.
        if (size > PV_MAXSIZE)
        	throw new RuntimeException("size too large: "+size);
        
        int i=0;
        while (size >= PV_BIT_MASK[i]) {
            i++;
        }
        return i;
    }
    
    /**
     * Folds the high word into the low word so keys that differ only above bit 31 still spread
     * out. Example: key 0x100000005 with mask 127 gives (1 ^ 0x100000005) & 127 = 4.
     */
    private static int entryLocation(long key, int mask) {
        return (int)((key >> 32 ^ key) & mask);
    }
    
    private Entry locate(long key) {
        int loc = entryLocation(key, _mask);

        // Search for the proper hash entry in the hash table
        for (Entry e = _entries[loc]; e != null; e = e._next) {
            if (e._key == key) {
                return e;
            }
        }
        
        // Not found
        return null;
    }
    
    private void grow() {
        
        // Moving to the next index doubles the capacity.
        _maskIndex++;
        
        if (_maskIndex > PV_BIT_MASK.length)
        	throw new RuntimeException("size too large: "+PV_BIT_SIZE[_maskIndex]);
                
        int mask            = PV_BIT_MASK[_maskIndex];
        int length          = PV_BIT_SIZE[_maskIndex];
        Entry[] newEntries	= new Entry[length];
        int size 			= _entries.length;
        Entry e             = null;
        
        for (int i = 0; i < size; i++) {
            for (e = _entries[i]; e != null; ) {
                
                // grab current entry from existing table and then advance
                // to next entry in list for next pass through this loop
                
                Entry currentEntry = e;
                e = e._next;
                
                // compute hash location on larger table
                
                int loc = entryLocation(currentEntry._key, mask);
                
                // link entry into larger table
                
                currentEntry._next = newEntries[loc];
                // Each existing Entry is relinked into the new table rather than copied, so only
                // the new array is allocated. Entries that end up in the same bucket may come out
                // in a different order than before.
                newEntries[loc]    = currentEntry;
            }
        }
        
        // set new larger entries table as existing entries table
        
        _entries   = newEntries;
        _mask      = mask;
        // The threshold is recomputed from the new capacity with the same load factor.
        _threshold = (int)(length * _loadFactor);
    }
    
    /**
     * A read-only view over a values snapshot; size is the array length, and iteration walks the
     * array by index.
     */
    static final class PvCollection extends AbstractCollection {
        
        private Object[] _entries;
        
        public PvCollection(Object[] a) {
            _entries = a;
        }
        
        public Iterator iterator() {
            return new PvIterator();
        }
        
        public int size() {
            return _entries.length;
        }
        
        // inline iterator...
        
        private final class PvIterator implements Iterator {
            
            private int _next;
            
            public PvIterator() {
                _next = 0;
            }
            
            public boolean hasNext() {
                return _next < _entries.length;
            }
            
            public Object next() {
                return _entries[_next++];
            }
            
            /**
             * Removal through the iterator is not supported and always throws.
             */
            public void remove() {
                throw new RuntimeException("no implementation");
            }
            
        }
        
    }
    
}
