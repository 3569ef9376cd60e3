package com.syrorio.jms.util;

/**
 * A common timeout mechanism for timer based events.
 */
public final class TimeoutQueue implements Runnable {

    public interface TimeoutListener {
        void timeout(Object o);
    }

    /**
     * Ordered by absolute due time in ms. compareTo returns the sign of the difference, because
     * casting a large long difference to int could flip its sign.
     */
    private static final class Job extends ListEntryImpl {
        long time;
        TimeoutListener listener;
        Object item;

        Job(long time, TimeoutListener lstener, Object item) {
            this.time = time;
            this.listener = lstener;
            this.item = item;
        }

        public int compareTo(ListEntry e) {
            long res = this.time - ((Job)e).time;
            if(res == 0)
                return 0;
            else if(res < 0)
                return -1;
            else
                return 1;
        }

        public String toString() {
            return "Job{time="+time+
                ",item="+item+",listener="+listener+"}";
        }
    }

    private final OrderedList _queue;
    private final Thread _scheduler;

    private static final boolean _debug = false;

    /**
     * Constructor.
     * This constructor starts a background thread to run the job queue
     */
    public TimeoutQueue() {
        _queue = new OrderedList("TimeoutQueue");
        _scheduler = new Thread(this);
        _scheduler.setDaemon(true);
        _scheduler.setName("JMS Timeout Queue");
        _scheduler.start();
    }

    /**
     * Schedule job.
     * @param delay - delay in milliseconds
     * @param listen - the <code>TimeoutListener</code> to trigger
     * @param item - the item to use when triggering the timeout
     * @see TimeoutListener#timeout(java.lang.Object)
     */
    public synchronized void add(long delay, TimeoutListener listen, Object item) {
        // The due time is absolute: a delay of 500 at time 1000 gives 1500. A zero or negative
        // delay fires on the scheduler's next pass.
        Job j = new Job(System.currentTimeMillis() + delay, listen, item);
        _queue.add(j);
        // When the new job becomes the head, the scheduler may be sleeping until a later time; the
        // interrupt makes it recompute its wait.
        if(_queue.next() == j) {
            //
            // We have a new schedule job, notify
            //
            _scheduler.interrupt();
        } else if(_queue.size() == 1) {
            //
            // We have a new scheduled job, notify
            //
            this.notify();
        }
    }

    /**
     * Remove a current job.
     * @param listen - the <code>TimeoutListener</code> to trigger
     * @param item - the item to use when triggering the timeout
     * @see TimeoutListener#timeout(java.lang.Object)
     */
    public synchronized void remove(TimeoutListener listen, Object item) {
        ListEntry e = _queue;
        for(int i=0, limit = _queue.size(); i < limit; i++) {
            Job j = (Job)e.next();
            // The listener is matched by identity and the item by equals, so a stored item must
            // not be null. Every matching job is removed.
            if(j.listener == listen && j.item.equals(item)) {
                // Step back to the predecessor so that next() continues after the removed job.
                e = j.prev();
                _queue.remove(j);
            } else {
                e = j;
            }
        }
        // Wakes the scheduler so it stops waiting on a head job that may have been removed.
        _scheduler.interrupt();
    }

    public synchronized int size() {
        return _queue.size();
    }

    public void run() {
        while(true) {
            Job j;
            synchronized(this) {
                while(_queue.size() == 0) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                //
                // We have a scheduled job now, wait for it to timeout
                //
                j = (Job)_queue.next();
                long cur = System.currentTimeMillis();
                if(j.time > cur) {
                    try {
                        // An interrupt restarts the loop and re-reads the head, which add or
                        // remove may have changed.
                        this.wait(j.time - cur);
                    } catch (InterruptedException ex) {
                        //
                        // interrupted, see if we have a new schedule
                        //
                        continue;
                    }
                }
                _queue.remove(j);
            }
            //
            // trigger the job
            //
            try {
                // The listener runs outside the lock so other threads can add or remove meanwhile.
                // Any Throwable is printed so the scheduler thread keeps running.
                j.listener.timeout(j.item);
            } catch (Throwable ex) {
                ex.printStackTrace(System.err);
            }
        }
    }
}
