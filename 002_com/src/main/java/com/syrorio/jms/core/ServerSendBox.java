package com.syrorio.jms.core;

/**
 * Accepts messages sent by a client.
 */
public interface ServerSendBox
		extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity,
		com.syrorio.jms.core.ServerSendBoxOperations {
}
