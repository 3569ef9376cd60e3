package com.syrorio.jms.util;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Modified version of java util Hashtable...
 * removed the guarded paranoiding.
 * simplified enumeration to select from snapshot table.
 */
public final class UnGuardedHashTable {

    /** Prime Values BIT MASK List */
    private static final int PV_BIT_MASK[] =  {
        7,  15,  31,  63, 
                            127,  255,  511, 1023,
        2047, 4095, 8191,
 
        16383,      32767,    65535,    131071,    262143,    524287,  1048575,
      2097151,    4194303,  8388607,  16777215,  33554431,  67108863,134217727, 
    268435455,  536870911,1073741823
    };

        /** Prime Values BIT SIZE List */
    private static final int PV_BIT_SIZE[] =  {
        8,  16,  32,  64, 
          128, 256, 512, 1024,
        2048, 4096, 8192,
 
        16384,      32768,    65536,    131072,    
        262144,    524288,  1048576,
           2097152,    4194304,  8388608,  
         16777216,  33554432,  67108864,134217728, 
           268435456,
           536870912,1073741824
    };
    /** Prime Values Max Size */
    private static final int PV_MAXSIZE = 1073741824;

    private static final boolean _debug = false;

    /**
     * Modification of java.util.Hashtable. The difference between Javas implementation and ours is:
     * a) we don´t handle synchronization...
     * b) Bit-based hash algoritm used instead of Javas "%".
     * c) collision list used for entries with the same bucket.
     * 
     * This class implements a hashtable, which maps keys to values. Any non-null 
     * object can be used as a key and as a value. <br>
     * To successfully store and retrieve objects from a hashtable, the objects
     * used as keys must implement the method hashCode and the method equals. 
     *
     * @see java.lang.Object#equals
     * @see java.lang.Object#hashCode
     */
    private static final class HashEntry {    
            /**
             * _hash keeps the full hashCode so grow can re-bucket without calling hashCode again,
             * and put and remove can skip equals when hashes differ.
             */
            private Object _key;
            private Object _value;
            private int    _hash;
            private HashEntry _next;

        public Object getKey() {
            return _key;
        }
        public Object getValue() {
            return _value;
        }
            
        private HashEntry(Object key, Object val, int hash, HashEntry next) {
            this._key = key;
            this._value = val;
            this._hash = hash;
            this._next = next;
        }

        static HashEntry newEntry(Object key, Object val, int hash, HashEntry next) {
            return new HashEntry(key, val, hash, next);
        }
    }
    /** The hash table data. */
    private HashEntry[] _entries;
  
	/** The total number of entries in the hash table. */
    private int _size;
  
    /** The table is rehashed when its size exceeds this threshold.
     (The value of this field is (int)(capacity * loadFactor).) */
    
    private int _threshold;

    /**
     * The load factor of the table.
     **/
    private float _loadFactor;
    /** mask index... */
    private int _maskIndex;
    /** mask table with... */
    private int _mask;
    
    /** Default Initial size */
    private final static int DEFAULT_INIT_SIZE = 100;
  
    /** Default Float Factor */
    private final static float DEFAULT_FLOAT_FACTOR = (float)0.8;

    // constructor
    /**
     * Constructs a new, empty hashtable with default size 100 and default load factor 0.8
     */
    public UnGuardedHashTable() {
        this(100, 0.8F);
    }

    // constructor
    /**
     * Constructs a new, empty hashtable with a given initial capacity
     * and the default load factor, which is <code>0.8</code>.
     *
     * @param initialCapacity the initial number of buckets
     *         of the hashtable.
     */
    public UnGuardedHashTable(int initialCapacity) {
        this(initialCapacity, 0.8F);
    }

    /**
     * Constructs a new, empty hashtable with a given initial capacity
     * and loadfactor (when it starts to rehash to bigger list).
     *
     * @param initialCapacity the initial number of buckets
     *         of the hashtable.
     * @param loadFactor a number between <code>0.0</code> an <code>1.0</code>
     */
    public UnGuardedHashTable(int initialCapacity, float loadFactor) {
        // A loadFactor of 0 gives threshold 0, so the table keeps its initial bucket count. Values
        // above 1 are accepted.
        if( initialCapacity < 0 || loadFactor < 0) {
            throw new IllegalArgumentException( "bad param: " + initialCapacity +" " + loadFactor);
        }

        // Bucket counts are powers of two, and each mask is size-1. For initialCapacity 100 the
        // first mask above 100 is 127, giving 128 buckets and threshold (int)(128*0.8)=102.
        this._maskIndex =  maskIndex(initialCapacity);
        int size = PV_BIT_SIZE[this._maskIndex];
        this._mask = PV_BIT_MASK[this._maskIndex];
        this._loadFactor = loadFactor;
    
        this._entries = new HashEntry[size];
        this._threshold = (int)(size * this._loadFactor);
    }

    /**
     * Clears the hashtable so that it contains no keys.
     */

    public void clear() {
        for( int i=0, x = _entries.length; i<x; ++i){
            _entries[i] = null;
        }
        // The bucket array keeps its current size and threshold.
        _size = 0;
    }

    /**
    * Tests if the specified object is a key in this hashtable.
    *
    * @param  key possible key
    * @return true if the specified object is a key in this hashtable
    * @see   java.util.Hashtable#contains
    */
    public boolean containsKey(Object key) {
        return (null != locate(key));
    }
    /**
     * Returns the value to which the specified key is mapped in this hashtable,
     * or <code>null</code> if the key is not a key in this hashtable.
     */
    public Object get(Object key) {
        // A null value stored under a key reads the same as a missing key here; containsKey tells
        // them apart.
        HashEntry t = locate(key);
        if( t == null){
            return null;
        } else {
            return  t._value;
        }
    }

    /**
     * Tests if this hashtable maps no keys to values.
     */
    public boolean isEmpty() {
        return _size == 0;
    }


    // will alter a current mapping and return a current mapping...
    public Object put(Object key, Object value) {
        // Makes sure the key is not already in the hashtable.
        int hash = key.hashCode();
        // A null key throws NullPointerException. Masking with a positive mask gives a bucket in
        // 0.._mask even for a negative hash code.
        int index = hash & _mask;
        // walk collision list to see if it exists...
            for (HashEntry e = _entries[index] ; e != null ; e = e._next) {
                // For an existing key, the value is replaced in place, the size is unchanged and
                // the old value is returned.
                if ((e._hash == hash) && (e._key.equals(key))) {
                    Object old = e._value;
                    e._value = value;
                    return old ;
                }
            }

        // The check runs before a new key is inserted. With threshold 102, the 103rd distinct key
        // triggers growth.
        if( _size >= _threshold && _threshold > 0 ) {
            /* need a new lookup...*/
            grow();
            // The index must be recomputed because grow changed _mask.
            index = hash & _mask;
        }
        // shove into collision list
        HashEntry e = HashEntry.newEntry(key, value, hash, _entries[index]);
        // A new entry goes at the head of its bucket's chain.
        _entries[index] = e;
        ++_size;
        return null;
    }

    /**
     * A null key throws NullPointerException. Returns the removed value, or null if the key is
     * absent.
     */
    public Object remove(Object key) {
        int hash = key.hashCode();
        int index = hash & _mask;
        // walk collision list to see if it exists...
            HashEntry e = _entries[index];
            HashEntry last = null;
            while( e != null ) {
                if((e._hash == hash) && (key.equals(e._key)) ) {
                    if( null == last) {
                        _entries[index] = e._next;
                    } else {
                        last._next = e._next;
                    }
                    --_size;
                    return e._value;
                }
                last = e;
                e = e._next;
            }

        return null;
    }
    /**
     * Returns the number of keys in this hashtable.
     */
    public int size() {
        return _size;
    }
    //
   public Enumeration values() {
	    return getEnumeration( VALUES );
   }

   public Enumeration keys() {
	    return getEnumeration( KEYS );
   } 
    
   public Enumeration mappings() {
   	    return getEnumeration( MAPPINGS );
   } 

    private final static int VALUES     = 1;
    private final static int KEYS       = 2;
    private final static int MAPPINGS   = 3;

    private Enumeration getEnumeration( int mode ) {

        // Enumerations walk an array filled now, so puts and removes made later neither show in
        // nor disturb an enumeration already handed out.
        Object [] lookup    = new Object[_size];
        HashEntry e         = null;
        
        for(int i1 =0, cnt=0;  i1 < _entries.length; ++i1) {
                for( e=_entries[i1]; e != null; e=e._next) {
                    if (cnt > lookup.length){
                        throw new ConcurrentModificationException();
                    }
                    if( mode == VALUES ) {
                        lookup[cnt] = e._value;
                    } else
                    if( mode == KEYS ) {
                        lookup[cnt] = e._key;
                    } else {
                        // MAPPINGS yields two-element arrays {key, value}.
                        lookup[cnt] = new Object[] {e._key, e._value};
                    }
                    ++cnt;
                }
        }
        return ( new HashEnumerator( lookup) );
    }
    /**
     * Gets bitmask index for hasharray...
     */
    private int maskIndex(int size){
        
         // Returns the first index whose mask is greater than size.
         if( size > 1073741824) {
            throw new RuntimeException("size too large..." + size);
         }
         int i =0;
         while(size >= PV_BIT_MASK[i]) {
            i++;
         }
         return i;
    }
    /**
     * locate an entry...
     */

    private  HashEntry locate(Object key) {
        // Bucket entries are compared by equals alone, without checking the stored hash.
        int hash = key.hashCode() & _mask;
        for( HashEntry e=_entries[hash]; e != null; e=e._next ) {
            if( e._key.equals(key) ) {
                return e;
            }
        }
        return null;
    }
    /**
	 * Rehashes the content of the table into a bigger table.
	 * This method is called automatically when the hashtable's
	 * size exceeds the threshold.
	 */
    private void grow() {
        // Moves to the next table entry, which doubles the bucket count; the threshold is
        // recomputed from the new size.
        ++_maskIndex;
        /** caluclate new size from masIndex... */
        
        if( _maskIndex > PV_BIT_MASK.length) {
            throw new RuntimeException("size too large..." + PV_BIT_SIZE[_maskIndex]);
        }
        _mask =  PV_BIT_MASK[_maskIndex];
        int newSize = PV_BIT_SIZE[_maskIndex];
        HashEntry[] nuClst = new HashEntry[ newSize ];
        //walk current and assign to other...
        int gmax = _entries.length;
        for(int i=0 ; i < gmax; ++i) {
            HashEntry collisionChain = _entries[i];
            while(collisionChain != null) {
                HashEntry current = collisionChain;
                collisionChain = collisionChain._next;
                // Uses the stored hash, so hashCode is not called again. Entries go to the head of
                // the new chains, which reverses their order within a bucket.
                int hash = current._hash & _mask;
                current._next = nuClst[hash];
                nuClst[hash] = current;
            }
            
        }
        this._entries = nuClst;

        this._threshold = (int)(newSize * this._loadFactor);
    }


    static final class HashEnumerator implements Enumeration {
        private  int        _index;
        private  Object[]   _table;
        HashEnumerator(Object[] table) {
            this._table = table;
            this._index = 0;
        }

        public boolean hasMoreElements() {
            return (_index < _table.length);
        }

        public Object nextElement() {

            if (_index >= _table.length) {
                throw new NoSuchElementException("HashtableEnumerator");
            }

            Object r = _table[_index++];
            return r;
        }
    }
}
