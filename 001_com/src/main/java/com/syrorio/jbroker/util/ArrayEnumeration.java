package com.syrorio.jbroker.util;

import java.util.Enumeration;

/**
 * The enumeration for objects in an array.
 */
public final class ArrayEnumeration implements Enumeration
{
    /**
     * The array is held by reference, not copied, so later changes to its elements show through
     * the enumeration.
     */
    private Object[] _array;
    private int _cursor;


    /**
     * Construct a new ArrayEnumeration with the given array of objects.
     */
    public ArrayEnumeration(Object[] array) 
    {
        _array = array;
        _cursor = 0;
    }


    /**
     * Return true if the enumeration contains more elements.
     */
    public boolean hasMoreElements() 
    {
        return (_cursor < _array.length);
    }


    /**
     * Return the next element in this enumeration.
     */
    public Object nextElement()
    {
        // Past the end this throws ArrayIndexOutOfBoundsException, not NoSuchElementException, so
        // callers must check hasMoreElements first.
        return _array[_cursor++];
    }
}
