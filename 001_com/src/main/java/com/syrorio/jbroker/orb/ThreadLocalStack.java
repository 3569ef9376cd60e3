package com.syrorio.jbroker.orb;

import org.omg.CORBA.INTERNAL;

/**
 * A simple growable stack of objects.
 */
public final class ThreadLocalStack
{
  /**
   * Index to top element of stack
   */
  int _top;

  /**
   * The table holding the stack elements
   */
  Object[] _table;

  /**
   * The current size of the stack
   */
  int     _size;

  /**
   * Create a default stack with a size of 5
   */
  public ThreadLocalStack()
  {
    this(5);
  }

  /**
   * Create a stack with a specified size
   */
  public ThreadLocalStack(int size)
  {
    // Sets _top to -1, so a new stack starts empty.
    reset();
    _size = size;
    _table = new Object[_size];
  }

  /** Public method to peek at the top of the stack.
   **/
  public Object peek()
  {
    // Get the top thing on the stack.
    if(_top < 0)
      return null;
    else
      return _table[_top];
  }

  /**
   * Pop the top element off the stack.  Throws INTERNAL if
   * empty.
   *
   * @return the element popped
   * @exception INTERNAL, if the stack is empty
   */
  public Object pop() 
  {
    if(_top < 0)
       throw new INTERNAL();
    // Get the top thing on the stack and remove it from
    // the table

    Object item =_table[_top];
    // Nulls the slot so the stack stops referencing the popped object.
    _table[_top--] = null;
    return item;
  }


  /**
   * Double the stack, copying the old stack's contents
   */
  private void doubleStack()
  {
    // Each growth doubles capacity. For example, 5 becomes 10 on the sixth push. Old slots are
    // cleared after copying.
    _size *= 2;
    Object[] newTable = new Object[_size];
    for(int i = 0; i < _table.length; i++)
    {
      newTable[i] = _table[i];
      _table[i]   = null;
    }
    _table = newTable;
  }


  /**
   * Push an item on the stack.  Will automatically
   * expand the stack if needed.
   *
   * @param item the thing to push
   */
  public void push(Object item)
  {
    _top++;
    // Make sure that the top is within the table boundaries.
    if(_top >=_size) doubleStack();

    // Put the item and we are done.
    _table[_top] = item;
  }

  /**
   * Get the element at the specified index
   *
   * @param i the index into the stack
   * @return the object at the index
   */
  public Object elementAt(int i) {
    // Only an empty stack is rejected. i is used as a raw array index.
    if(_top < 0)
      throw new INTERNAL();
    return _table[i];
  }

  /**
   * Get the size of the stack
   *
   * @return the stack size
   */
  public int size()
  {
    return(_top+1);
  }

  /**
   * Get the container array
   * @return the array containing the elements in the stack
   */
  public Object[] elements()
  {
    // Returns the backing array itself, sized by capacity. Only indices 0 to size()-1 hold stack
    // elements.
    return(_table);
  }

  /**
   * Reset the stack
   */
  public void reset()
  {
    // Only moves the top. Earlier elements stay in the table until overwritten.
    _top  = -1;
  }

}
