package com.syrorio.jms.store;

/**
 * List of messages to deliver to consumers.
 */
public final class DeliveryList
{
    // The array that stores the delivery descriptions.
    private DeliveryDesc[] _array;

    // Number of elements in the list.
    private int _count = 0;

    // The default initial capacity.
    static final int INITIAL_SIZE = 5;

    //
    // Constructors
    //

    // Default constructor.
    public DeliveryList()
    {
        this(INITIAL_SIZE);
    }

    // Constructor with initial size.
    public DeliveryList(int size)
    {
        // A size of 0 is allowed and grows on the first add. A negative size makes the array
        // allocation throw.
        _array = new DeliveryDesc[size];
    }

    //
    // Public methods
    //

    // Append a new element to the list.
    public void addElement(DeliveryDesc dd)
    {
        // Array resizer.
        if (_count == _array.length)
        {
            DeliveryDesc[] newarray;

            // If the array is of length 0, then create a new array
            // of length INITIAL_SIZE.
            if (_count == 0)
            {
                newarray = new DeliveryDesc[INITIAL_SIZE];
            }
            // Otherwise, double the capacity.
            else
            {
                // The capacity doubles on each resize, for example 5, then 10, then 20.
                newarray = new DeliveryDesc[_count * 2];
            }

            System.arraycopy(_array, 0, newarray, 0, _count);
            _array = newarray;
        }

        _array[_count++] = dd;
    }

    // Get the index at which the delivery descriptor is currently
    // located in the array.
    public int getIndex(DeliveryDesc dd)
    {
        int i;

        for (i = 0; i < _count; i++)
        {
            // Matching is by object identity, not equals().
            if (_array[i] == dd)
            {
                return (i);
            }
        }

        return (-1);
    }


    // Remove a particular element in the array.
    public boolean remove(DeliveryDesc dd)
    {
        int index;

        for (index = 0; index < _count; index++)
        {
            if (_array[index] == dd)
            {
                removeElementAt(index);
                return (true);
            }
        }

        return (false);
    }

    // Remove an element from the list.
    public DeliveryDesc removeElementAt(int index)
    {
        // A negative index gets past this check, but the array access then throws
        // ArrayIndexOutOfBoundsException.
        if (index >= _count)
        {
            throw new ArrayIndexOutOfBoundsException();
        }

        DeliveryDesc dd = _array[index];

        // Later elements shift left one place, which keeps their order.
        for (int i = index; i < _count - 1; i++)
        {
            _array[i] = _array[i + 1];
        }

        // Clear the vacated slot so the descriptor is no longer
        // referenced from the array.
        _array[--_count] = null;

        return (dd);
    }

    // Get an element from the list.
    public DeliveryDesc elementAt(int index)
    {
        // Exception
        if (index >= _count)
        {
            throw new ArrayIndexOutOfBoundsException();
        }

        return (_array[index]);
    }

    // Reset the object.
    public void reset()
    {
        // Only the count is reset. The capacity is kept, and old slots are overwritten by later
        // adds.
        _count = 0;
    }

    // Get the size.
    public int size()
    {
        return (_count);
    }

    // Check whther the object is empty.
    public boolean isEmpty()
    {
        return (_count == 0);
    }
} // End of class DeliveryList
