package com.syrorio.jms.core;

/**
 * Delivers a JMSMessage to a client.
 */
public interface ClientReceiveBox
		extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity,
		com.syrorio.jms.core.ClientReceiveBoxOperations {
}
