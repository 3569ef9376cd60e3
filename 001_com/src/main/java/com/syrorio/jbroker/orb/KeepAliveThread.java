package com.syrorio.jbroker.orb;

/**
 * Non-daemon thread that keeps the VM alive until die() is called.
 */
class KeepAliveThread extends Thread {
    private boolean _die = false;

    KeepAliveThread() {
        super ("JBroker RMI/IIOP Keep Alive Thread");
        setDaemon (false);
    }

    public synchronized void run ()
    {
        // Looping on the flag keeps the thread parked through interrupts and spurious wakeups
        // until die() sets it.
        while (_die == false) {
            try {
                wait ();
            }
            catch (InterruptedException e){
            }
        }
    }

    public synchronized void die ()
    {
        _die = true;
        notifyAll ();
    }
}
