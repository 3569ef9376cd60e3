/*
 * Keeps entries in a circular doubly linked list whose head is the AckList node itself, and keeps
 * a count of them in _size. add appends at the _prev end. remove(entry) unlinks through the
 * entry's own links, so neither call walks the list. isWellFormed and dump walk backwards from
 * _prev to check and print the chain.
 */
package com.syrorio.jms.util;

/**
 * The AckList is basically a simple doubly linked list.  We
 * keep an extra variable _size to keep track of how many elements are
 * in the list.
 */
public final class AckList
	extends ListEntryImpl
{
// data:
	private final static boolean _debug = false;
	private int _size;
	private final String _name;

	public AckList (String name) {
		clear ();
		_name = name;
	}

	public void clear () {
		_prev = this;
		_next = this;
		_size = 0;
	}

	public int compareTo (ListEntry le) {
		return 1;
	}

	public boolean isEmpty () {
		return _size == 0;
	}

	public int size () {
		return _size;
	}

	public ListEntry remove () {
		throw new RuntimeException ("not allowed...");
	}

	/**
	 * The entry must be on this list, since the count is decremented without a check. When the
	 * count reaches zero, the head is pointed back at itself and the entry's links are cleared
	 * directly. Otherwise the entry splices itself out between its neighbours.
	 */
	public void remove (ListEntry entry) {
		_size--;
		if (_size == 0) {
			_prev = this;
			_next = this;
			entry.clear ();
		} else {
			entry.remove ();
		}
	}

	/**
	 * Example: on an empty list prev is the head itself, so prev.next(entry) also sets the head's
	 * _next, making entry both first and last.
	 */
	public void add (ListEntry entry) {
		_size++;
		ListEntry prev = _prev;
		_prev = entry;
		entry.prev (prev);
		entry.next (this);
		prev.next (entry);
	}

	public String toString () {
		return "AckList '" + _name + "'";
	}

	public void dumpEntry () {}

	void isWellFormed () {
		int size = 0;
		int prob;
		ListEntryImpl p = (ListEntryImpl) _prev;
		while (this != p) {
			prob = 0;
			size++;
			if (p == null)
				prob = 1;
			else if (p.next () == null)
				prob = 2;
			else if (p.prev () == null)
				prob = 3;
			else if (p.next ().prev () != p)
				prob = 4;
			else if (p.prev ().next () != p)
				prob = 5;
			if (prob != 0) {
				System.out.println (
					"ack list not well formed: " + prob);
				dump ();
				Thread.dumpStack ();
			}
			p = (ListEntryImpl) p.prev ();
			// Stops once more nodes are counted than _size, so a broken cycle cannot loop forever;
			// the size check below then reports the mismatch.
			if (size > _size)
				break;
		}

		if (size != _size) {
			System.out.println (
				"ack list size: " + size + "/" + _size);
			dump ();
			Thread.dumpStack ();
		}
	}

	public void dump () {
		int size = 0;

		System.out.println (
			_name + " dump: " + _size + " entries.");
		System.out.println (" Head: " + _prev);
		System.out.println (" Tail: " + _next);
		ListEntry p = _prev;
		while (this != p) {
			p.dumpEntry ();
			p = p.prev ();
			if (size++ > _size) {
				System.out.println ("ack list size problem!");
				break;
			}
		}
	}
}
