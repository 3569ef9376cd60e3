package com.syrorio.jbroker.util;

/**
 * Scavenger is a daemon thread that wakes up at a
 * fixed period and scavenges registered objects
 * that have timed out.
 */
public class Scavenger extends Thread
{
    /**
     * An object that can be checked for timeout and scavenged.
     */
    public interface Scavengable
    {
        /**
         * Clean the thing up!
	     * @return true if the item should be removed from the scavenger.
         */
        public boolean scavenge();

        /**
         * @return true if this item has timed out.
         */
        public boolean hasTimedOut();
    }

    private final int	_seconds;
    private final long	_msPerTick;
    private final String	_name;
    private		int		_tick = 0;
    private		boolean _shutdown = false;
    private		ArrayList	_scavengables1;
    private		ArrayList	_scavengables2;
    private		ArrayList	_scavengables3;
    /**
     * Lists 2 and 3 are scanned only every 5th and 25th tick, so items there can be checked up to
     * 5 or 25 periods apart.
     */
    private static final int		multiple2 = 5;
    private static final int		multiple3 = 25;
    private		boolean _debug = false;

    /**
     * Create the Scavenger with a cleanup period of 60 seconds, and
     * name it "ORB Scavenger"
     */
    public Scavenger()
    {
        this(60);
    }

    /**
     * Create the Scavenger with a cleanup period of the specified
     * seconds, and name it "ORB Scavenger".
     *
     * @param scavengingPeriod the number of seconds between checks for dead objects.
     */
    public Scavenger(int scavengingPeriod)
    {
        this(scavengingPeriod, "ORB Scavenger");
    }

    /**
     * Create the Scavenger with a cleanup period of the specified
     * seconds, and given name.
     *
     * @param scavengingPeriod the number of seconds between checks for dead objects.
     * @param name the name to give the thread
     */
    public Scavenger(int scavengingPeriod, String name)
    {
        super(name);
        setDaemon(true);
        _name = name;
        _seconds = scavengingPeriod;
        // This is int multiplication, so periods above about 2,147,483 seconds overflow before
        // widening to long.
        _msPerTick = scavengingPeriod * 1000;
        _scavengables1 = new ArrayList();
        _scavengables2 = new ArrayList();
        _scavengables3 = new ArrayList();
    }

    /**
     * for debugging
     */
    public void setDebug(boolean on)
    {
        _debug = on;
    }

    /**
     * For the given wakeup in seconds
     * return the correct queue to put it on.
     */
    ArrayList getList(int wakeup)
    {
        // Example with a 60-second period: wakeup 300 gives 5 ticks and goes on list 2, wakeup
        // 1500 gives 25 ticks and goes on list 3, and anything under 300 goes on list 1. A period
        // of 0 divides by zero here.
        int ticks = wakeup / _seconds;
        if (ticks >= multiple3) return _scavengables3;
        else if (ticks >= multiple2) return _scavengables2;
        return _scavengables1;
    }

    /**
     * add an object to the list
     */
    public synchronized void add(Scavengable item, int wakeup)
    {
        if (_debug) System.out.println("adding " + item + " wakeup " + wakeup);
        ArrayList v = getList(wakeup);
        // Duplicates are checked only within the chosen list, so the same item added with
        // different wakeups can sit in two lists.
        if (!v.contains(item)) {
            v.addElement(item);
        }
    }

    /**
     * remove an object from the list
     */
    public synchronized void remove(Scavengable item)
    {
        if (_debug) System.out.println("removing" + item);
        // Only the first match is removed, searching the longest-period list first.
        if (_scavengables3.remove(item)) return;
        if (_scavengables2.remove(item)) return;
        _scavengables1.remove(item);
    }

    /**
     * return the size of the Scavenger.
     */
    public synchronized int size()
    {
        return _scavengables1.size() + _scavengables2.size() + _scavengables3.size();
    }

    /**
     * the run method waits for the scavengingPeriod then checks
     * the lists for objects to scavenge.
     */
    public void run()
    {

        while (!_shutdown) {
            try {
                if (_debug) {
                        System.out.println("scavenger sleeping " + _msPerTick + " ms");
                }
                // An interrupt from shutdown throws out of wait, skipping the scan and tick, and
                // the loop then sees the flag.
                synchronized(this) {
                    wait(_msPerTick);
                }
                // The tick counts completed waits; list 1 is scanned on every tick.
                _tick++;
                if (_debug) System.out.println("scavenger active ...");
                synchronized(this) {
                    scanList(_scavengables1);
                    if ((_tick % multiple2) == 0) {
                        scanList(_scavengables2);
                    }
                    if ((_tick % multiple3) == 0) {
                        scanList(_scavengables3);
                    }
                }
                if (_shutdown) break;
            } catch(Throwable t) {
                if (_debug) t.printStackTrace();
            }
        }
    }

    /**
     * scan a specific list of scavengables
     */
    private void scanList(ArrayList al)
    {
        int size = al.size();
        if (_debug) System.out.println("number of scavengables = " + size);
        Scavengable item;
        // c counts items examined and i is the index. After a removal i steps back so the
        // shifted-down next item is not skipped. Example: removing index 2 of 5 moves the old
        // index 3 to index 2.
        for(int i = 0, c = 0; c < size; c++, i++) {
            item = (Scavengable)al.elementAt(i);
            if (_debug) System.out.println("checking " + item);
            if (item.hasTimedOut()) {
                // A timed-out item whose scavenge returns false stays listed and is checked again
                // on the next pass.
                if (item.scavenge()) {
                    if (_debug) System.out.println("scavenging " + item);
                    al.removeElementAt(i);
                    i--;
                    continue;
                }
            }
        }
    }

    /**
     * Stop the Scavenger thread.
     */
    public void shutdown()
    {
        shutdown(true);
    }

    /**
     * Stop the Scavenger thread.
     */
    public void shutdown(boolean interrupt)
    {
        // Without an interrupt, the thread finishes its current wait, up to one period, before
        // seeing the flag.
        _shutdown = true;
        if (interrupt)
        {
	        try {
	            interrupt();
	        } catch(Exception e) {};
        }
        boolean success = false;
        // Keeps joining through interrupts, so the caller returns only after the scavenger thread
        // has ended.
        while(!success) {try{join();success = true;}catch(InterruptedException e) {};}
    }
}
