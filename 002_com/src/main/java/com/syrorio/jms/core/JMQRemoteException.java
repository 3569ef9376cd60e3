package com.syrorio.jms.core;

import org.omg.CORBA.SystemException;

/**
 * Signals an exception that happened across remote method calls.
 *
 */
public class JMQRemoteException extends JMQJMSException {

	/**
	 * Constructor.
	 */
	public JMQRemoteException(Exception e) {
		super(e);
	}

	/**
	 * Constructor.
	 */
	public JMQRemoteException(String s, Exception e) {
		super(s, e);
	}

	public static JMQRemoteException mapSystemException(SystemException se) {
		JMQRemoteException	jme;

		jme = new JMQRemoteException(se);
		return jme;
	}
}
