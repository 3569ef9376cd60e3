/*
 * Error raised by the message store, carrying a reason and optionally a linked cause or an error
 * code.
 */
package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQJMSException;

/**
 * Exception raised by the message store.
 */
public class StoreException extends JMQJMSException
{
	//--------------------------------------------------------------
    // Constructors
	//--------------------------------------------------------------

    public StoreException(String reason)
    {
        super(reason);
    }


    public StoreException(String reason, Exception ex)
    {
        super(reason);
        setLinkedException(ex);
    }


    public StoreException(Throwable ex)
    {
        // Uses the cause's message, or its toString when the message is null or empty. A
        // non-Exception throwable is not linked, and its stack trace is printed only when the
        // JMQDebug system property is set.
        super(((ex.getMessage() == null) || 
               (ex.getMessage().length() == 0)) ?  ex.toString() : ex.getMessage());

        if (ex instanceof Exception) {
            setLinkedException((Exception)ex);
        }
        else if (System.getProperty("JMQDebug") != null) {
            ex.printStackTrace();
        }
    }


    public StoreException(String msg, String errorCode)
    {
        super(msg, errorCode);
    }
}
