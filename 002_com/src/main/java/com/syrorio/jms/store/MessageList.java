package com.syrorio.jms.store;

/**
 * This class implements a list for messages that are intended for delivery
 * to a particular consumer.
 *
 * @see java.util.Vector
 */
public final class MessageList
{
    /**
     * Elements occupy _array[0.._count-1]; slots past _count are null. Not synchronized; callers
     * lock.
     */
    private int _count = 0;
    private MessageDesc[] _array;

    /**
     * Initial capacity of a new list.
     */
    static final int INITIAL_SIZE = 3;

    /**
     * Constructs an empty list with the initial capacity.
     */
    public MessageList()
    {
        this(INITIAL_SIZE);
    }

    /**
     * Constructs an empty list with the given initial capacity.
     *
     * @param initialCapacity - initial capacity of the list
     */
    public MessageList(int initialCapacity)
    {
        _array = new MessageDesc[initialCapacity];
    }

    /**
     * Adds the specified component to the end of this list, increasing its size.
     *
     * @param obj - the component to be added to the end of this list
     */
    public void addElement(MessageDesc obj)
    {
        if (_count == _array.length) {
            // Capacity doubles, 3 to 6 to 12; a list built with capacity 0 grows to 3.
            MessageDesc[] array = (_count == 0) ? 
                new MessageDesc[INITIAL_SIZE] : new MessageDesc[_count * 2];

            System.arraycopy(_array, 0, array, 0, _count);
            _array = array;
        }
        _array[_count++] = obj;
    }
    /**
        Returns the index of the first occurrence of the argument in this list
        The MessageDesc instansces are compared using ==
    *
        @returns >= 0 found object. -1 if not found
    */
    public int getIndex(MessageDesc object)
    {
        for(int x = 0; x < _count; x++) {
            // Identity comparison, not equals.
            if(_array[x] == object) {
                return(x);
            }
        }
        return(-1);
    }


    /**
     * Removes the first occurrence of the argument from this list
     * The MessageDesc instansces are compared using ==
     *
     * @param obj - message to be removed from this list, if present.
     * @returns true if successful, false otherwise.
     */
    public boolean remove(MessageDesc obj)
    {
        for (int x = 0; x < _count; x++) {
            if (_array[x] == obj) {
                removeElementAt(x);
                return (true);
            }
        }

        return (false);
    }


    /**
     * Removes the component at the specified index.
     * Each component in this list with an index greater or equal
     * to the specified index is shifted downward to have an index one
     * smaller than the value it had previously.
     *
     * @param index - the index of the requested component
     * @returns the component previously at the specified index.
     */
    public MessageDesc removeElementAt(int index)
    {
        // A negative index is not checked here and fails on the array access with the same
        // exception.
        if (index < _count) {
            MessageDesc obj = _array[index];

            for (int i = index; i < _count - 1; i++) {
                _array[i] = _array[i + 1];
            }
            _count--;
            // Clears the vacated slot so the list holds no stale reference.
            _array[_count] = null;
            return (obj);
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Removes all components from this list and sets its size to zero.
     */
    public void removeAllElements()
    {
        // A fresh array, so the capacity shrinks back to 3.
        _array = new MessageDesc[INITIAL_SIZE];
        _count = 0;
    }

    /**
     * Returns the component at the specified index.
     *
     * @param index - an index into this list
     * @return the component at the specified index
     */
    public MessageDesc elementAt(int index)
    {
        if (index < _count) {
            return (_array[index]);
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Returns the number of components in the list.
     */
    public int size()
    {
        return (_count);
    }

    /**
     * Tests if this list has no components.
     * @return true if and only if this list has no components, that is, its size is zero; false otherwise.
     */
    public boolean isEmpty()
    {
        return (_count == 0);
    }
}
