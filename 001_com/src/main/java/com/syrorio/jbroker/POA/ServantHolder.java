/*
 * Wraps a servant with a count of running invocations: preInvoke and postInvoke bracket each call,
 * and prepareForEtherealize blocks until the count drops to zero.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.ServantObject;

final class ServantHolder extends ServantObject {
    private int _invocations;
    private boolean _etherealize;

    ServantHolder(Object servant) {
        this.servant = servant;
        _invocations = 0;
        _etherealize = false;
    }

    public synchronized void prepareForEtherealize() {
        _etherealize = true;

        while (_invocations > 0)
        {
            try {
                // Interrupts are ignored and the wait resumes; only postInvoke's notify, once the
                // count reaches zero, ends it.
                wait();
            }
            catch (InterruptedException e) {
            }
        }
    }

    public synchronized void preInvoke() {
        _invocations++;
    }

    public synchronized void postInvoke() {
        _invocations--;

        if (_etherealize && _invocations == 0)
          notify();
    }
}
