/*
 * Keeps listener lists indexed by event id in an array whose length is fixed at construction, 10
 * by default. registerListener creates a slot's list on first use and appends to it, and
 * getListeners hands back that same list. Ids at or above the size throw
 * ArrayIndexOutOfBoundsException.
 */
package com.syrorio.jbroker.util;

public class EventRegistry {

    public EventRegistry() {
        this(10);
    }

    public EventRegistry(int size) {
        _size = size;
        _registry = new ArrayList[_size];
    }

    public void registerListener(int eventId, Object listener) {
        if (eventId >= _size) throw new ArrayIndexOutOfBoundsException();

        ArrayList eventArray;
        synchronized (this) {
            eventArray = _registry[eventId];
        }
        // The slot is read under the lock; the recheck stops two first
        // registrations from each installing a list.
        if (eventArray == null) {
            synchronized (this) {
                if (_registry[eventId] == null) {
                    _registry[eventId] = new ArrayList(5);
                }
                eventArray = _registry[eventId];
            }
        }

        // The append locks only this event's list, not the registry, so registrations for
        // different events do not wait on each other.
        synchronized (eventArray) {
            eventArray.addElement(listener);
        }
    }

    /**
     * Returns the stored list itself rather than a copy, or null if no listener has been
     * registered for that id yet.
     */
    public synchronized ArrayList getListeners(int eventId) {
        if (eventId >= _size) throw new ArrayIndexOutOfBoundsException();
        return _registry[eventId];
    }

    private final int _size;
    private final ArrayList[] _registry;
}
