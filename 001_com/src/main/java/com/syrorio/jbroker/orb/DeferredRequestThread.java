package com.syrorio.jbroker.orb;

/**
 * Executes the <code>Request.send_deferred</code> method so that the call returns immediately.
 *
 * @see org.omg.CORBA.Request#send_deferred
 */
class DeferredRequestThread extends Thread {
    private RequestImpl _request;
    DeferredRequestThread(RequestImpl r) { _request = r; }

    public void run() {
        _request.invoke();
        // Set only after invoke returns, so a caller seeing true knows the request has finished.
        _request._done = true;
    }
}
