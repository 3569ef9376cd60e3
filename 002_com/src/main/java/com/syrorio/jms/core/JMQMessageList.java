package com.syrorio.jms.core;

/**
 * Efficient message list class.
 */
public final class JMQMessageList
{
	private JMQMessage	_array[];
	private int	_offset	= 0;
	private int	_count	= 0;

	/** initial size */
	static final int INITIAL_SIZE = 10;

	/**
	 * Create an empty instance.
	 */
	public JMQMessageList()
	{
		this(0);
	}	// constructor()

	/**
	 * Create a capacity instance.
	 *
	 * @param	capacity		initial size
	 */
	public JMQMessageList(int capacity)
	{
		_array = new JMQMessage[capacity];
	}	// constructor()

	/**
	 * Create an array backed instance.
	 *
	 * @param	messages		backing array
	 */
	public JMQMessageList(JMQMessage messages[])
	{
		_array = messages;
		_count = messages.length;
	}	// constructor()

	/**
	 * Add message to end of list (expand storage if necessary).
	 *
	 * @param	value		message to append
	 */
	public void addElement(JMQMessage value)
	{
		// resize array if needed
		if (_count + _offset == _array.length)
		{
			JMQMessage newArray[];
			if (_count == 0)
				newArray = new JMQMessage[INITIAL_SIZE];
			else	// at least twice the size of last
				newArray = new JMQMessage[_count*2];

			// copy existing entries
			System.arraycopy(_array, _offset, newArray, 0, _count);
			_array = newArray;
			_offset = 0;
		}

		// insert value
		_array[_offset+_count++] = value;
	}	// addElement()

	/**
	 * Return index of given message instance.
	 *
	 * @param	message	message to locate
	 *
	 * @return	int		index of message (or -1 if not found)
	 */
	public int getIndex(JMQMessage message)
	{
		for (int i = _offset; i < _count+_offset; i++)
		{
			if (_array[i] == message)
			    return i-_offset;
		}	// search for element

		return -1;
	}	// getIndex()


	/**
	 * Return index of given message number.
	 * @param messageNumber
	 *     message number to locate
	 *
	 * @return	index of message (or -1 if not found)
	 */
	public int getIndex(long messageNumber) {
	    for (int i = _offset; i < _count+_offset; i++) {
	        if (_array[i].getMessageNumber() == messageNumber) {
	            return i-_offset;
	        }
	    } // search for message
	    return -1;
	}

    /**
	 * Remove element at given index.
	 *
	 * @param	index 	index of element to remove
	 * @return		the removed element
	 */
	public JMQMessage removeElementAt(int index)
	{
		JMQMessage value;

		if (index < _count)
		{
			value = _array[index+_offset];

			if (index == 0) {
			    _offset++; // be lazy when index is 0 (common case)
			} else {
				for (int i = index+_offset; i < _count-1+_offset; i++)
					_array[i] = _array[i+1];
			}

			if (_offset > 100) {	// garbage collect!
				for (int i = _offset; i < _count-1+_offset; i++) {
					_array[i-_offset] = _array[i];
					_array[i] = null;
				}
				_offset = 0;
			}

			--_count;

			return value;
		}	// index in range

		throw new ArrayIndexOutOfBoundsException();
	}	// removeElementAt()

	/**
	 * Return element at given index.
	 *
	 * @param	index 	index of element to return
	 *
	 * @return	the element at that index
	 */
	public JMQMessage elementAt(int index)
	{
		if (index < _count)
			return _array[index+_offset];

		throw new ArrayIndexOutOfBoundsException();
	}	// elementAt()

	/**
	 * Reset the list to an empty list at the initial size
	 * (useful when the list's backing array has significantly
	 * grown).
	 */
	public void reset()
	{
		_array = new JMQMessage[INITIAL_SIZE];
		_count = 0;
		_offset = 0;
	}

	/**
	 * Return size of list.
	 *
	 * @return	int				size
	 */
	public int size()
	{
		return _count;
	}	// size()

	/**
	 * Returns true if list is empty.
	 *
	 * @return	boolean			true if empty
	 */
	public boolean isEmpty()
	{
		return (_count == 0);
	}	// isEmpty()


	/**
	 * Return stringified message list.
	 *
	 * @return	String			list
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		result.append("{");
		for (int i = _offset; i < _count+_offset; i++)
		{
			result.append(_array[i]);
			if (i != _count+_offset-1)
				result.append(", ");
		}	// iterate array
		result.append("}");

		return result.toString();
	}	// toString()
}	// class JMQMessageList
