package com.syrorio.jbroker.util;

/**
 * A comparison function, which imposes a <i>total ordering</i> on some
 * collection of objects.
 */
public interface Comparator {
    /**
     * Compares its two arguments for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.
     *
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the
     * 	       first argument is less than, equal to, or greater than the
     *	       second.
     */
    int compare(Object o1, Object o2);

    /**
     * Indicates whether some other object is "equal to" this Comparator.
     *
     * @param   obj   the reference object with which to compare.
     * @return  <code>true</code> only if the specified object is also
     *		a comparator and it imposes the same ordering as this
     *		comparator.
     */
    boolean equals(Object obj);
}
