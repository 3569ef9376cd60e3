/*
 * A list node carrying one long key, so ordering lists can place it among other LongEntry nodes by
 * that key.
 */
package com.syrorio.jms.util;

/**
 * Simple ListEntry for longs.
 */

public final class LongEntry extends ListEntryImpl {
    long _key;

    public LongEntry(long key) {
        _key = key;
    }

    public long value() {
        return _key;
    }

    /**
     * Returns the sign of this key minus the other key. Any node that is not a LongEntry compares
     * as equal and returns 0.
     */
    public int compareTo(ListEntry le) {
        long compare = 0;
        if (le instanceof LongEntry) {
            compare = value() - ((LongEntry) le).value();
            if (compare > 0) {
                return 1;
            } else if (compare < 0) {
                return -1;
            } else {
                return 0; // same values!
            }
        } else {
            return 0;
        }
    }

    public void dumpEntry() {
        System.out.println(
            "\t" + "LongEntry: "
                + this
                + " "
                + _next
                + " "
                + _prev);
    }

}
