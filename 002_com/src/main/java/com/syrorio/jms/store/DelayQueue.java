package com.syrorio.jms.store;

import javax.jms.JMSException;

/**
 * This class encapsulates storage and management of delayed messages.
 */
public final class DelayQueue
    implements Runnable
{
    /**
     * The store of queued message that we will be sending.
     */
    private final DelayList _queue = new DelayList();
    private final Thread _scheduler = new Thread(this);
    private static final boolean _debug = false;

    /**
     * Constructs a Delay queue.
     */
    public DelayQueue()
    {
        // Being a daemon, the scheduler does not keep the JVM running. Each DelayQueue starts its
        // own thread when it is constructed.
        _scheduler.setDaemon(true);
        _scheduler.setName("JMS Delay Queue");
        _scheduler.start();
    }

    /**
     * Put a delivery desc to the queue. If it becomes the first entry,
     * the scheduler thread is interrupted so that it recomputes its wait.
     *
     * @param dd the <code>DeliveryDesc</code> of the delayed message.
     */
    synchronized void add(DeliveryDesc dd)
    {
        _queue.add(dd);

        // A new head may be ready sooner than the one being waited on. The interrupt breaks the
        // timed wait, and the loop then recomputes the delay.
        if (_queue.first() == dd)
        {
            _scheduler.interrupt();
        }
        // Notify the scheduler thread that we have a message
        else if (_queue.size() == 1)
            notify();
    }

    public void run()
    {
        while (true)
        {
            DeliveryDesc dd;

            synchronized (this)
            {
                // Wait until a message is added.
                while (_queue.size() == 0)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                dd = _queue.first();

                // The ready time is the timestamp plus the delay. For example, a timestamp of
                // 1000, a delay of 500 and a current time of 1200 leave 300 ms to wait.
                long delay = dd.getMessageTimestamp() -
                    System.currentTimeMillis() + dd.getMessageDelay();

                // The current message is not ready to process yet.  We'll
                // process it if I ever wake up, otherwise, somebody else
                // (with presumably an earlier ready time) will interrupt
                // me.
                if (delay > 0)
                {
                    try
                    {
                        wait(delay);
                    }
                    catch (InterruptedException e)
                    {
                        continue;
                    }               
                    continue;
                }
            
                // The entry is removed under the queue lock. Delivery happens after the lock is
                // released, so the consumer's locks are never taken while the queue is held.
                _queue.remove(dd);
            }

            // Clear the message delay so the consumer does not put the
            // message back into the delay queue.
            dd.getMessageDesc().setDelay(0);

            try
            {            
                // A null store means a durable selector-ack flush started from here is not
                // recorded.
                dd.getConsumerDesc().addMessage(dd, null);
            }
            catch (JMSException e)
            {
                e.printStackTrace(System.err);
            }
        }
    }

    // Private inner class
    /**
     * Specialized delay list, ordered by message ready time.
     */
    private static final class DelayList
    {
        /**
         * The sentinel head has no consumer or message. The add loop stops at the head before
         * reading any delay from it.
         */
        private final DeliveryDesc _head = new DeliveryDesc(null, null);
        private int _size;

        DelayList()
        {
            _head.next(_head);
            _head.prev(_head);
        }

        void add(DeliveryDesc add)
        {
            long time = add.getMessageTimestamp() + add.getMessageDelay();
            DeliveryDesc entry;

            // The list is ordered by the ready time (timestamp plus delay). Equal ready times
            // keep their arrival order, because the scan passes entries whose ready time is equal.
            for (entry = (DeliveryDesc) _head.next();
                entry != _head
                    && time >= entry.getMessageTimestamp() + entry.getMessageDelay();
                entry = (DeliveryDesc) entry.next())
            {
                continue;
            }

            add.add(entry);
            ++_size;
        }

        DeliveryDesc first()
        {
            return ((DeliveryDesc) _head.next());
        }

        void remove(DeliveryDesc dd)
        {
            // The count is decremented without checking membership, so dd must be in this list.
            --_size;
            dd.remove();
        }

        int size()
        {
            return (_size);
        }
    } // End of class DelayList
} // End of class DelayQueue
