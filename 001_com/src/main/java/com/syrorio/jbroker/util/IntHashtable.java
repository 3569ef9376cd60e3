package com.syrorio.jbroker.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Maps objects to ints, for the stream offsets of indirections. Strings are
 * matched by value, every other key by identity.
 */
public class IntHashtable {
    public IntHashtable() {
        this(16);
    }

    public IntHashtable(int size) {
        _strings = new HashMap(size);
        _objects = new IdentityHashMap(size);
    }

    /** The value of the key, or -1 if it has none. */
    public int get(Object key) {
        Integer value = (Integer) table(key).get(key);
        return (value == null) ? -1 : value.intValue();
    }

    public void put(Object key, int value) {
        table(key).put(key, Integer.valueOf(value));
    }

    private Map table(Object key) {
        return (key instanceof String) ? _strings : _objects;
    }

    private final Map _strings;
    private final Map _objects;
}
