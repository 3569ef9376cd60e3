package com.syrorio.jms.api.jni;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * NativeMessageListener is a wrapper class for a native
 * implementation of the MessageListener interface.
 * The interface has a single method, onMessage(), that is
 * called when a message is received.  The method takes
 * a single argument, the message received.
 */
public class NativeMessageListener implements MessageListener {

    static {
        // A load failure is only printed, so the class still initializes and onMessage throws
        // UnsatisfiedLinkError when called.
        try {
	    System.loadLibrary("jbrokermq");
	}
	catch ( UnsatisfiedLinkError e) {
	    System.err.println( "failed to load jbrokermq shared library" );
	}
    }

    /**
     * Calls the onMessage() method of the native message listener.
     */
    public native void onMessage( Message message );

}
