/*
 * Holds entries in a circular doubly linked list with this node as an extra link that next() and
 * prev() skip, so callers can cycle endlessly through the entries. A cursor, _current, remembers
 * the last entry returned. add places each new entry directly after the head. remove(entry) moves
 * the cursor off an entry before unlinking it, so the next step still starts from a live node.
 */
package com.syrorio.jms.util;

/**
 * A circular list is a circular linked list.
 *
 * There is no one particular beginning for a circular list.  The
 * first can be anything, therefore the CircularList object should
 * not have any information associated with it.  It really should be
 * basically "invisible." 
 */

public final class CircularList extends ListEntryImpl {
    /**
     * Starts at the head node and is reset to it when the list empties. Otherwise it points at the
     * last entry handed out by next() or prev().
     */
    private ListEntry _current;
    protected int _size;

    private String _name;

    private final static boolean _debug = false;

    public CircularList() {
        this(null);
    }

    public CircularList(String name) {
        clear();
        _name = name;
    }

    public int compareTo(ListEntry le) {
        return 1;
    }

    /**
     * Example: head H holding B then A. With _current at H, calls return B, A, then A's successor
     * H is skipped and B is returned again. Returns null only when the list is empty.
     */
    public ListEntry next() {
        if (isEmpty())
            return null;
        if (this == _current)
            _current = _next;
        else
            _current = _current.next();

        if (this == _current)
            _current = _next;

        return _current;
    }

    public ListEntry prev() {
        if (isEmpty())
            return null;
        if (this == _current)
            _current = _prev;
        else
            _current = _current.prev();

        if (this == _current)
            _current = _prev;

        return _current;
    }

    /**
     * Returns the head itself when the list is empty, not null.
     */
    public ListEntry first() {
        return _next;
    }

    public final boolean isEmpty() {
        return _size == 0;
    }

    public final int size() {
        return _size;
    }

    /**
     * If the cursor is on the removed entry it moves to that entry's successor, which may be the
     * head; next() then skips the head. The count is decremented without checking that entry
     * belongs to this list.
     */
    public void remove(ListEntry entry) {
        _size--;
        if (_size == 0)
            _current = this;
        else if (entry == _current)
            _current = entry.next();

        entry.remove();
    }

    public ListEntry remove() {
        // shouldn't get called...
        throw new RuntimeException("not allowed...");
    }

    /**
     * Inserts right after the head, so the newest entry comes first in next() order. Example:
     * add(A) then add(B) gives H, B, A. On an empty list next is the head, so next.prev(entry)
     * also sets the head's _prev.
     */
    public void add(ListEntry entry) {
        _size++;

        ListEntry next = _next;
        _next = entry;
        entry.prev(this);
        entry.next(next);
        next.prev(entry);
    }

    public void clear() {
        _size = 0;
        _prev = this;
        _next = this;
        _current = this;
    }

    public void dumpEntry() {
    }

    void isWellFormed() {
        ListEntryImpl p = (ListEntryImpl) _prev;
        while (this != p) {
            int prob = 0;

            if (p == null)
                prob = 1;

            if (p.next() == null)
                prob = 2;

            if (p.prev() == null)
                prob = 3;

            if (((ListEntryImpl) p.next())._prev != p)
                prob = 4;

            if (((ListEntryImpl) p.prev())._next != p)
                prob = 5;

            if (prob != 0) {
                System.out.println(
                    "circular list not well formed :" + prob);
                dump();
                Thread.currentThread();
                Thread.dumpStack();
            }
            p = (ListEntryImpl) p.prev();
        }
    }

    public void dump() {
        if (_name != null) {
            System.out.println(
                _name + " dump: " + _size + " entries.");
        } else {
            System.out.println("dump: " + _size + " entries.");
        }
        System.out.println(" Head: " + _prev);
        System.out.println(" Tail: " + _next);
        for (ListEntry p = _prev; this != p; p = p.prev())
            p.dumpEntry();
    }

}
