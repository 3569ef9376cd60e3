package com.syrorio.jbroker.util;

/**
 * A comparable object is capable of comparing itself with another object.
 */
public interface Comparable {
    /**
     * Compares this object with the specified object for order.
     *
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    public int compareTo(Object o);
}
