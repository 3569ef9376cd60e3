package com.syrorio.jbroker.transport;

import com.syrorio.jbroker.GIOP.Response;

import org.omg.CORBA.SystemException;

/**
 * A class representing a status on a response channel. A Waiter represents the
 * status of a thread that is waiting for a either a response or becomming the response
 * reader. When once is selected to becomme the response reader, the Chaneel must
 * send a BECOME_READER event to the Waiter.
 */
public final class Waiter
{
    /**
     * A NULL_EVENT signifies that no event has been delivered to the Waiter yet.
     */
    private static final int NULL_EVENT = 0;

    /** Waiter has been selected to become the reader */
    public static final int BECOME_READER = 1;

    /** Waiter has received a reply for a GET_REPONSE */
    public static final int GET_RESPONSE = 2;

    /** Waiter has received an EXCEPTION */
    public static final int EXCEPTION = 3;

    private final Thread _thread;
    private final int _requestId;
    private final int _index;

    /**
     * Stays NULL_EVENT until a setter runs, which is how waitForEvent sees early events. Each
     * setter overwrites it, so the last call wins.
     */
    private int _event = NULL_EVENT;
    private Response _response;
    private SystemException _exception;

    public Waiter(Thread thread, int requestId, int index)
    {
        _thread = thread;
        _requestId = requestId;
        _index = index;
    }

    public int requestId()
    {
        return _requestId;
    }

    public int getEvent()
    {
        return _event;
    }

    public int getIndex()
    {
        return _index;
    }

    public Response getResponse()
    {
        return _response;
    }

    public SystemException getException()
    {
        return _exception;
    }

    public synchronized void setException(SystemException throwable)
    {
        _exception = throwable;
        _event = EXCEPTION;
        notifyAll();
    }

    public synchronized void setResponse(Response response)
    {
        _response = response;
        _event = GET_RESPONSE;
        notify();
    }

    /**
     * Returns the waiting thread to the caller after signalling it to become the reader.
     */
    public synchronized Thread becomeReader()
    {
        _event = BECOME_READER;
        notify();
        return _thread;
    }

    public synchronized int waitForEvent()
    {
        // An event delivered before the wait began is returned at once, so a notify sent earlier
        // is not missed.
        if (_event != NULL_EVENT)
        {
            return _event;
        }
        while (true)
        {
            try
            {
                // Returns after the first wakeup that finds an event delivered; interrupts and
                // spurious wakeups are swallowed and waiting resumes.
                wait();
            } catch (InterruptedException ie)
            {
                // keep waiting when interrupted
                continue;
            }

            if (_event != NULL_EVENT)
            {
                return _event;
            }
        }
    }

}
