package com.syrorio.jms.api.jni;

import com.syrorio.jms.api.JMQMessageBean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * NativeJMQMessageBean is a wrapper class for a native implementation
 * of the JMQMessageBean class.  JMQMessageBean is a wrapper class for a
 * a object that implements the JMS MessageListener interface.  The interface
 * has a single method, onMessage(), that is called when a message is
 * received. The method takes a single argument, the message received.
 */
public class NativeJMQMessageBean extends JMQMessageBean {

    static {
        // A load failure is only printed, so construction still succeeds and onMessage later
        // throws UnsatisfiedLinkError.
        try {
	    System.loadLibrary("jbrokermq");
	}
	catch ( UnsatisfiedLinkError e) {
	    System.err.println( "failed to load jbrokermq shared library" );
	}
    }

    /**
     * Each constructor only delegates to the matching JMQMessageBean constructor; static
     * initialization has already attempted the library load before any of them runs.
     */
    public NativeJMQMessageBean( ConnectionFactory factory,
				 Destination   dest )
	throws JMSException
    {
	super( factory, dest );
    }


    public NativeJMQMessageBean( ConnectionFactory factory,
				 Destination   dest,
				 String        selector )
	throws JMSException
    {
	super( factory, dest, selector );
    }


    public NativeJMQMessageBean( Connection  connection,
				 Destination dest )
	throws JMSException
    {
	super( connection, dest );
    }

    public NativeJMQMessageBean( Connection  connection,
				 Destination dest,
				 String      selector )
	throws JMSException
    {
	super( connection, dest, selector );
    }

    /**
     * Calls the onMessage() method of the native JMQMessageBean.
     */
    public native void onMessage( Message message );
}
