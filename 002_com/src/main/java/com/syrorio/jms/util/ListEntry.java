/*
 * Contract for a node of a circular doubly linked list: read and set both neighbour links, splice
 * in or out, compare, and dump.
 */
package com.syrorio.jms.util;

/**
 * Interface definition for linked list entries.
 */

public interface ListEntry {
    public ListEntry next();

    public ListEntry prev();

    public void next(ListEntry next);

    public void prev(ListEntry prev);

    public int compareTo(ListEntry le);

    public void add(ListEntry le);

    public ListEntry remove();

    public void clear();

    public void dumpEntry();
}
