package com.syrorio.jbroker.util;

/**
 * Items to be sorted in a Sorter must
 * implement this interface
 */
public interface Sortable
{
    /**
     * compare another object in a deterministic manner,
     * just like java.lang.String's compareTo()
     */
    public int compareTo(Object that);
}
