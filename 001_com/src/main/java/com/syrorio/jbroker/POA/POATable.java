/*
 * Maps int keys to POA objects in an unsorted array that is searched linearly. A writer-preferring
 * read/write lock lets lookups run together while add and remove run alone. add appends and grows
 * the array when it is full, optionally up to a size limit, and remove shifts later entries down
 * to keep insertion order.
 */
package com.syrorio.jbroker.POA;

import org.omg.CORBA.IMP_LIMIT;
import org.omg.PortableServer.POA;

final class POATable
{
    /**
     * Number of occupied slots: entries 0 to _count-1 are non-null, and the rest are null.
     */
    private int _count = 0;
    private Entry[] _array;
    /**
     * NO_LIMIT turns off the growth check in add.
     */
    private int _maxSize;
    private final ReadWriteLock _lock = new ReadWriteLock ();

    private final static int NO_LIMIT = -1;


    private final static class Entry
    {
        int key;
        POA value;


        Entry (int k, POA v)
        {
            key = k;
            value = v;
        }
    }


    POATable (int size)
    {
        this (size, NO_LIMIT);
    }


    /**
     * size is the starting capacity; sizeLimit caps growth and is compared with double the current
     * length.
     */
    POATable (int size, int sizeLimit)
    {
        _array = new Entry[size];
        _maxSize = sizeLimit;
    }


    POA lookup (int key)
    {
        try
        {
            _lock.lockForRead ();

            // Returns the first match. add does not reject duplicate keys, so a later entry with
            // the same key stays hidden until the earlier one is removed.
            for (int i = 0; i < _count; i++)
            {
                if (_array[i].key == key)
                    return _array[i].value;
            }

            return null;
        }
        finally
        {
            _lock.unlockRead ();
        }
    }


    void add (int key, POA v)
    {
        try
        {
            _lock.lockForWrite ();

            // Growth happens only when the array is full. With sizeLimit 6, a full array of 4
            // throws IMP_LIMIT because 8 exceeds 6, even though 6 slots would still be allowed.
            if (_count == _array.length)
            {
                // make it twice as large
                if (_maxSize != NO_LIMIT && _array.length*2 > _maxSize)
                    throw new IMP_LIMIT ();

                // A zero capacity grows to 3; otherwise capacity doubles, so 4 full slots become
                // 8.
                Entry[] arr = (_count == 0) ? new Entry[3] : new Entry[2*_count];

                for (int i = 0; i < _count; i++)
                    arr[i] = _array[i];

                _array = arr;
            }

            // append to end of array
            _array[_count++] = new Entry (key, v);
        }
        finally
        {
            _lock.unlockWrite ();
        }
    }


    /**
     * Also synchronized on the table, although the write lock already keeps out lookups and adds,
     * which do not take that monitor.
     */
    synchronized POA remove (int key)
    {
        try
        {
            _lock.lockForWrite ();
            for (int i = 0; i < _count; i++)
            {
                if (_array[i].key == key)
                {
                    return removeElementAt (i);
                }
            }

            return null;
        }
        finally
        {
            _lock.unlockWrite ();
        }
    }


    /**
     * Callers pass an index below _count. Removing index 1 of [a,b,c] leaves [a,c], and the old
     * third slot is cleared.
     */
    private POA removeElementAt (int index)
    {
        if (index < _count)
        {
            POA p = _array[index].value;

            for (int i = index; i < _count - 1; i++)
            {
                _array[i] = _array[i + 1];
            }

            _array[--_count] = null;         // So gc() will clean up the null.

            return p;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException ();
        }
    }


    /**
     * Allows shared readers or one writer. A waiting writer blocks new readers, so a steady stream
     * of readers cannot keep a writer out. It is not reentrant, so callers must release a lock
     * before asking for the write lock.
     */
    private final static class ReadWriteLock
    {
        final static int NO_LOCK = 0;
        final static int LOCK_FOR_READ = 1;
        final static int LOCK_FOR_WRITE = 2;

        private int _numReaders, _numWriters, _numWritersWaiting;

        private int _lockType = NO_LOCK;

        synchronized void lockForRead()
        {
            // wait swallows interrupts and the loop rechecks, so a waiting reader returns only
            // once it holds the lock.
            while (true)
            {
                // exclusive locking for writers, do not try to get a read lock if
                // we are currently write locked or if there are writers waiting for the lock
                if (_numWritersWaiting != 0 || _lockType == LOCK_FOR_WRITE)
                {
                    try {wait();} catch (InterruptedException e) {}
                }
                else
                {
                    _lockType = LOCK_FOR_READ;
                    _numReaders++;
                    return;
                }
            }
        }

        public synchronized void lockForWrite()
        {
            while (true)
            {
                // do not write lock if we are currently locked for read or write
                if (_lockType != NO_LOCK)
                {
                    // prevent any new readers from get read locks
                    _numWritersWaiting++;

                    // Counting this writer as waiting before it waits makes lockForRead turn away
                    // new readers until the writer gets in.
                    try {wait();} catch (InterruptedException e) {}

                    _numWritersWaiting--;

                }
                else
                {
                    _lockType = LOCK_FOR_WRITE;
                    _numWriters++;
                    return;
                }
            }
        }

        public synchronized void unlockRead()
        {
            if (_numReaders == 0)
                throw new RuntimeException ("read lock is not locked");

            _numReaders--;
            if (_numReaders == 0)
            {
                _lockType = NO_LOCK;

                // Readers never wait unless writers are waiting, so the last reader only needs to
                // wake threads in that case.
                if (_numWritersWaiting != 0)
                    notifyAll ();
            }
        }

        public synchronized void unlockWrite()
        {
            if (_numWriters == 0)
                throw new RuntimeException ("write lock is not locked");

            _numWriters--;
            if (_numWriters == 0)
            {
                _lockType = NO_LOCK;
                // Wakes waiting readers and writers alike; each one rechecks its condition in its
                // own loop.
                notifyAll ();
            }
        }
    }
}
