package com.syrorio.jms.core;

/**
 * Hands messages to a client that pulls them, and takes the client's
 * acknowledgements.
 */
public interface ServerReceiveBox
		extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity,
		com.syrorio.jms.core.ServerReceiveBoxOperations {
}
