package com.syrorio.jms.util;

/**
 * OrderedList implements a simple doubly linked list within which nodes
 * can be placed at their correct spot in the ordering of the list.
 *
 * An OrderedList is a simple doubly linked list.  We keep an extra
 * variable _size to keep track of how many elements are in the list.
 */

public final class OrderedList
	extends ListEntryImpl {

// data:

	private int _size;
	private String _name;
	private static final boolean _debug = false;

	public OrderedList(String name) {
		clear();
		_name = name;
	}

	public int compareTo(ListEntry le) {
		return 1;
	}

	public boolean isEmpty() {
		// Emptiness comes from the links, not from _size.
		return (this == _next);
	}

	public int size() {
		return _size;
	}

	public void remove(ListEntry entry) {
		_size--;
		entry.remove();
	}
	
	/**
	 * Takes the _prev end, the entry that sorts highest; an empty list gives null.
	 */
	public ListEntry remove() {
		// pull from beginning
		ListEntry entry = null;
		if (!isEmpty()) {
			_size--;
			entry = _prev.remove();
		}
		return entry;
	}

	public void add(ListEntry entry) {
		_size++;
		ListEntry test = _next;
		// Walks from _next past every entry that sorts below the new one; the list itself returns
		// 1, so the scan stops at the end. Equal keys land before existing ones.
		while (test.compareTo(entry) < 0) {
			test = test.next();
		}
		// Links entry just before test.
		entry.add(test);
	}

	public void clear() {
		_size = 0;
		_prev = this;
		_next = this;
	}

	void isWellFormed() {
		int prob = 0;
		ListEntry p = _prev;
		while (this != p) {
			if (p == null) prob = 1;
			else if (p.next() == null) prob = 2;
			else if (p.prev() == null) prob = 3;
			else if (p.next().prev() != p) prob = 4;
			else if (p.prev().next() != p) prob = 5;
			if (prob != 0) {
				System.out.println(
					"ordered list not well formed: " + prob);
				dump();
				Thread.dumpStack();
			}
			p = p.prev();
		}
	}

	public String toString() {
		return "OrderedList '" + _name + "'";
	}

	public void dumpEntry() {}

	public void dump() {
		System.out.println(
			_name + " dump: " + _size + " entries.");
		System.out.println(" Head: " + _prev);
		System.out.println(" Tail: " + _next);
		ListEntry p = _prev;
		while (this != p) {
			p.dumpEntry();
			p = p.prev();
		}
	}
}
