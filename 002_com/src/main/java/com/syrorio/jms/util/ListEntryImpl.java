package com.syrorio.jms.util;

/**
 * Base class for things that can be placed on a list.  You can put
 * objects on a list if they are of a type that inherit this class.
 */

public abstract class ListEntryImpl implements ListEntry {
    protected ListEntry _next;
    protected ListEntry _prev;

    /**
     * Get the next ListEntry
     */
    public ListEntry next() {
        return _next;
    }

    /**
     * Get the previous ListEntry
     */
    public ListEntry prev() {
        return _prev;
    }

    /**
     * Set the next ListEntry
     */
    public final void next(ListEntry next) {
        _next = next;
    }

    /**
     * Set the previous ListEntry
     */
    public final void prev(ListEntry prev) {
        _prev = prev;
    }

    /**
     * Remove the ListEntry from the circular list it is on.
     *
     * Any ListEntry can be removed from the list it is on faster
     * because you don't need to find it in the list.  The previous
     * and next pointers take care of that.
     *
     * @return ListEntry the ListEntry that was removed.
     */
    public ListEntry remove() {
        // Neighbours are read before clear() nulls this entry's links; on an unlinked entry the
        // calls below throw NullPointerException.
        ListEntry next = next();
        ListEntry prev = prev();
        clear();
        prev.next(next);
        next.prev(prev);

        return this;
    }

    /**
     * Clear the ListEntry of any relationship to a list.
     */
    public void clear() {
        _prev = null;
        _next = null;
    }

    /**
     * Insert the entry into this list
     */
    public void add(ListEntry entry) {
        // Inserts this immediately before entry, which must already sit on a ring because its prev
        // is followed.
        ListEntry orig_prev = entry.prev();
        next(entry);
        prev(orig_prev);
        entry.prev(this);
        orig_prev.next(this);
    }

    /**
     * Dump a description of the entry
     */
    public void dumpEntry() {
        System.out.println(getClass().getName() + "/" + this);
        System.out.println(" next = " + _next);
        System.out.println(" prev = " + _prev);
    }
}
