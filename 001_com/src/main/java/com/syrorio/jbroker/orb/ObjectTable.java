/*
 * Maps small integer ids to registered objects and their associated data. Each slot has a
 * generation counter, so a key naming a freed and reused slot no longer resolves. Slots live in an
 * array and are threaded onto either a free list or a doubly linked busy list. Registering pops
 * the free-list head and pushes it onto the busy list; freeing does the reverse and bumps the
 * slot's counter. When no free slot remains the array doubles, up to an optional maximum. Lookups
 * by id and counter index the array directly, while lookups by object or data scan the busy list
 * by identity.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.IMP_LIMIT;

public final class ObjectTable
{
    /**
     * NO_LIMIT (-1) means the table may grow without bound.
     */
    protected int    _maxSize;
    protected int    _count;
    protected Slot[] _table;
    protected Slot   _freeList;
    protected Slot   _busyList;

    /**
     * An inner class, so occupy and free can update the enclosing table's free list, busy list and
     * count; they are called from the table's synchronized methods.
     */
    final class Slot
    {
        Object _object;
        Object _data;
        Slot   _next;
        Slot   _prev;
        int    _id;
        /**
         * Incremented on every free, so it identifies which occupancy of the slot a key refers to.
         * It starts at 0 and is never reset.
         */
        int    _counter;
        boolean  _valid;

        void occupy(Object anObject, Object someData)
        {
            _object = anObject;
            _data   = someData;
            _valid  = true;
            // This assumes the slot is the current free-list head, as putObject guarantees.
            // Occupying any other slot would unlink the head instead.
            _freeList  = _freeList._next;
            _prev   = null;
            // New entries go to the front of the busy list, so scans see the most recently
            // registered objects first.
            _next   = _busyList;
            if (_busyList != null) _busyList._prev = this;
            _busyList = this;
            _count ++;
        }

        Slot free()
        {
            _object = null;
            _data   = null;
            _valid  = false;
            // Bumping the counter invalidates every key issued for the previous occupant, since
            // isValid requires an exact match.
            _counter++;

            if (_prev != null) _prev._next = _next;
            if (_next != null) _next._prev = _prev;
            if (_busyList == this) _busyList = _next;

            // Freed slots are pushed onto the free list, so the most recently freed id is the next
            // one handed out.
            _next   = _freeList;
            _freeList  = this;

            _count --;
            return this;
        }

        Slot(int id, Slot next)
        {
            _id      = id;
            _next    = next;
            _valid   = false;
            _counter = 0;
        }

        boolean isValid(int counter)
        {
            return (_valid && _counter == counter);
        }
    }

    private static final int NO_LIMIT = -1;

    public ObjectTable(int tableSize)
    {
        this(tableSize,NO_LIMIT);
    }

    public ObjectTable(int tableSize, int maxSize)
    {
        // tableSize must be at least 1, because initTable reads the last array element, which does
        // not exist in an empty table.
        _table   = new Slot[tableSize];
        _maxSize = maxSize;
        _busyList = null;
        _count = 0;
        initTable(_table, 0);
    }

    public synchronized int count()
    {
        return _count;
    }

    public synchronized int putObject(Object object, Object data)
    {
        // When growth would exceed the maximum, doubleTable throws IMP_LIMIT and nothing is
        // inserted.
        if (_freeList == null) doubleTable();
        Slot slot = _freeList;
        slot.occupy(object, data);
        return slot._id;
    }

    public synchronized void putObject(Object object, Object data, byte[] objectKey, int keyOffset)
    {
        int id = putObject(object, data);
        // Writes 8 bytes at keyOffset: the slot id, then its current counter, both big-endian. For
        // example, id 3 with counter 2 gives 00 00 00 03 00 00 00 02, which getObject and
        // getObjectData read back.
        ObjectKey.setInt(objectKey, keyOffset,   id);
        ObjectKey.setInt(objectKey, keyOffset+4, getCounter(id));
    }

    public synchronized int getCounter(int slotId)
    {
        return _table[slotId]._counter;
    }

    public synchronized Object removeObject(Object object)
    {
        Object data = null;
        // This matches the object by identity. Only the first, newest matching entry is removed
        // and its data returned; null comes back when nothing matches.
        for (Slot slot = _busyList; slot != null; slot = slot._next)
        {
            if (slot._valid && slot._object == object)
            {
                data = slot._data;
                slot.free();
                break;
            }
        }
        return data;
    }

    public synchronized Object removeObjectWithData(Object data)
    {
        Object object = null;
        for (Slot slot = _busyList; slot != null; slot = slot._next)
        {
            if (slot._valid && slot._data == data)
            {
                object = slot._object;
                slot.free();
                break;
            }
        }
        return object;
    }

    public synchronized boolean contains(Object object)
    {
        boolean success = false;
        for (Slot slot = _busyList; slot != null; slot = slot._next)
        {
            if (slot._valid && slot._object == object)
            {
                success = true;
                break;
            }
        }
        return success;
    }

    public synchronized void removeObject(int id, int counter)
    {
        // Ids at or beyond the array length and stale counters are ignored silently, so removing
        // twice with the same key frees the slot only once.
        if ((id < _table.length) && (_table[id].isValid(counter)))
        {
            _table[id].free();
        }
    }

    public synchronized Object getObject(byte[] objectKey, int keyOffset)
    {
        int id = ObjectKey.getInt(objectKey, keyOffset);
        int counter = ObjectKey.getInt(objectKey, keyOffset+4);
        return getObject(id, counter);
    }

    public synchronized Object getObject(int id, int counter)
    {
        Object obj = null;
        // Returns null both for unknown ids and for a slot that was freed or reused since the key
        // was issued.
        if ((id < _table.length) && (_table[id].isValid(counter)))
        {
            obj = _table[id]._object;
        }
        return obj;
    }

    public synchronized Object getObjectData(byte[] objectKey, int keyOffset)
    {
        int id = ObjectKey.getInt(objectKey, keyOffset);
        int counter = ObjectKey.getInt(objectKey, keyOffset+4);
        return getObjectData(id, counter);
    }

    public synchronized Object setObjectData(Object object, Object newData)
    {
        Object oldData = null;
        // Replaces the data only in the newest entry for this object and returns the previous
        // data. It returns null when the object is not registered, which looks the same as stored
        // null data.
        for (Slot slot = _busyList; slot != null; slot = slot._next)
        {
            if (slot._valid && slot._object == object)
            {
                oldData = slot._data;
                slot._data = newData;
                break;
            }
        }
        return oldData;
    }

    public synchronized Object getObject(Object data)
    {
        Object object = null;
        for (Slot slot = _busyList; slot != null; slot = slot._next)
        {
            if (slot._valid && slot._data == data)
            {
                object = slot._object;
                break;
            }
        }
        return object;
    }

    public synchronized Object getObjectData(Object object)
    {
        Object data = null;
        for (Slot slot = _busyList; slot != null; slot = slot._next)
        {
            if (slot._valid && slot._object == object)
            {
                data = slot._data;
                break;
            }
        }
        return data;
    }

    public synchronized Object getObjectData(int id, int counter)
    {
        Object data = null;
        if ((id < _table.length) && (_table[id].isValid(counter)))
        {
            data = _table[id]._data;
        }
        return data;
    }

    void doubleTable()
    {
        // The limit applies to the doubled size, so capacity can stop below maxSize. With
        // tableSize 8 and maxSize 20, the table grows to 16, and the next growth, to 32, throws.
        if (_maxSize != NO_LIMIT && _table.length * 2 > _maxSize)
            throw new IMP_LIMIT();
        Slot[] newTable = new Slot[_table.length * 2];

        for(int i = 0; i < _table.length; i++)
        {
            // Existing slots are carried over unchanged, with their counters and list links, so
            // ids already issued stay valid.
            newTable[i] = _table[i];
        }
        initTable(newTable, _table.length);
        _table = newTable;
    }

    void initTable(Slot[] table, int startIndex)
    {
        int last = table.length - 1;
        Slot link = _freeList;
        for (int i = startIndex; i < table.length; i++)
        {
            // Each new slot links to the one created before it, and the first links to the old
            // free-list head, so the list runs from the highest index downwards. For example,
            // after growing from 4 to 8 slots with none free, slot 7 is handed out first, then 6,
            // down to 4.
            table[i] = new Slot(i, link);
            link=table[i];
        }
        _freeList  = table[table.length-1];
    }
}
