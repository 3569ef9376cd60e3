package com.syrorio.jbroker.util;

/**
 * ArrayList implements a simple, unsynchronized version of the java.util.vector class. 
 */
public final class ArrayList
{
    /**
     * Slots 0.._count-1 hold the elements and capacity is _array.length. Lookups compare by
     * identity (==), never equals().
     */
    private Object[] _array;
    private int _count = 0;
    static final int INITIAL_SIZE = 3;


    public ArrayList()
    {
        this(0);
    }
    
    
    /**
     * Construct a new ArrayList with the given initial size
     */
    public ArrayList(int initialSize)
    {
        _array = new Object[initialSize];
    }


    /**
     * Add the given object into this list.
     */
    public void addElement(Object obj)
    {
        if (_count == _array.length)
        {
            Object[] tmpArray;
            // An empty array grows to INITIAL_SIZE, after that capacity doubles: 0 -> 3 -> 6 ->
            // 12. A list built with size 0 allocates only on its first add.
            tmpArray = (_count == 0) ? new Object[INITIAL_SIZE] : new Object[_count*2];
            for (int i = 0; i < _count; i++)
                tmpArray[i] = _array[i];
            _array = tmpArray;
        }
        _array[_count++] = obj;
    }


    /**
     * Get the index of the given object in this list.
     * Return -1 if there is no such object.
     */
    public int getIndex(Object obj)
    {
        for (int i = 0; i < _count; i++)
        {
            if (_array[i] == obj)
                return i;
        }
        return -1;
    }


    /**
     * Remove the object from this list.
     * Return true if removed the object.
     */
    public boolean remove(Object obj)
    {
        for (int i = 0; i < _count; i++)
        {
            if (_array[i] == obj) 
            {
                removeElementAt(i);
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Remove the object at the given index.
     * Return the object that was removed.
     */
    public Object removeElementAt(int index)
    {
        Object obj;
        
        // A negative index fails in the array access below with the same exception type.
        if (index < _count)
        {
            obj = _array[index];
            for (int i = index; i < _count - 1; i++)
                _array[i] = _array[i+1];
            _count--;
            _array[_count] = null; // To enable GC!
            return obj;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }


    /**
     * Remove all elements from this list.
     */
    public void removeAllElements()
    {
        // Allocates a fresh array and drops the old capacity. reset() instead keeps the array and
        // the references in it.
        _array = new Object[INITIAL_SIZE];
        _count = 0;
    }


    /**
     * Get the element at the given index without removing it from the list.
     */
    public Object elementAt(int index)
    {
        if (index < _count)
            return _array[index];
        else
            throw new ArrayIndexOutOfBoundsException();
    }


    /**
     * Return true if the given object is in this list.
     */
    public boolean contains(Object obj)
    {
        for (int i = 0; i < _count; i++)
        {
            if (_array[i] == obj) return true;
        }
        return false;
    }
    
    
    /**
     * Reset the list, without changing the capacity.
     */
    public void reset()
    {
        // Slots past _count are not cleared, so they keep their references until overwritten.
        _count = 0;
    }
    
    
    /**
     * Get the number of elements in this list.
     */
    public int size()
    {
        return _count;
    }


    /**
     * Return true if this list is empty.
     */
    public boolean isEmpty()
    {
        return (_count == 0);
    }
}
