package com.syrorio.jms.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Stand-in for the bridge to the Windows service control manager, which is not on these
 * machines. It turns the stop signals this OS sends a process into the manager's events:
 * INT (Ctrl-C at the console) into event 1, TERM (a stop, as kill or a service manager sends
 * it) into event 2 and HUP (the console closed) into event 3.
 *
 * The signals are caught only while listeners are registered; the handlers in place before
 * are put back when the last one is removed. The events reach the listeners on a thread of
 * the manager's own, never on the JVM's signal thread nor in a shutdown hook: a listener may
 * call System.exit, which waits for the shutdown hooks to finish.
 */
public final class SCMEventManager implements Runnable
{
    private static SCMEventManager _instance;

    // the signals caught and the event each one becomes
    private static final String[] SIGNALS = { "INT", "TERM", "HUP" };
    private static final int[]    EVENTS  = { 1, 2, 3 };

    private final List _listeners = new ArrayList();

    // events waiting for the dispatch thread
    private final LinkedList _events = new LinkedList();

    // the handlers replaced, by index in SIGNALS; null while the signals aren't caught
    private SignalHandler[] _previous;

    private Thread _thread;

    private SCMEventManager()
    {
    }

    public static synchronized SCMEventManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new SCMEventManager();
        }
        return _instance;
    }

    public synchronized void addSCMEventListener(SCMEventListener listener)
    {
        _listeners.add(listener);
        if (_previous == null)
        {
            catchSignals();
        }
    }

    public synchronized void removeSCMEventListener(SCMEventListener listener)
    {
        _listeners.remove(listener);
        if (_listeners.isEmpty() && _previous != null)
        {
            releaseSignals();
        }
    }

    private void catchSignals()
    {
        if (_thread == null)
        {
            _thread = new Thread(this, "SCM Event Manager");
            _thread.setDaemon(true);
            _thread.start();
        }

        _previous = new SignalHandler[SIGNALS.length];
        for (int i = 0; i < SIGNALS.length; i++)
        {
            final int event = EVENTS[i];
            try
            {
                _previous[i] = Signal.handle(new Signal(SIGNALS[i]), new SignalHandler()
                {
                    public void handle(Signal signal)
                    {
                        post(event);
                    }
                });
            }
            catch (IllegalArgumentException e)
            {
                // the signal isn't known here, or the JVM keeps it (it was ignored when the
                // process started, as for INT in a background job)
            }
        }
    }

    private void releaseSignals()
    {
        for (int i = 0; i < SIGNALS.length; i++)
        {
            if (_previous[i] != null)
            {
                Signal.handle(new Signal(SIGNALS[i]), _previous[i]);
            }
        }
        _previous = null;
    }

    /**
     * Runs on the JVM's signal thread: only queues the event.
     */
    private void post(int event)
    {
        synchronized(_events)
        {
            _events.addLast(new SCMEvent(event));
            _events.notifyAll();
        }
    }

    public void run()
    {
        for (;;)
        {
            SCMEvent event;
            synchronized(_events)
            {
                while (_events.isEmpty())
                {
                    try
                    {
                        _events.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // keep waiting
                    }
                }
                event = (SCMEvent)_events.removeFirst();
            }

            Object[] listeners;
            synchronized(this)
            {
                listeners = _listeners.toArray();
            }
            for (int i = 0; i < listeners.length; i++)
            {
                try
                {
                    ((SCMEventListener)listeners[i]).handleSCMEvent(event);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }
}
