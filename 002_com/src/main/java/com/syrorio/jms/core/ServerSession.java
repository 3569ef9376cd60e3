package com.syrorio.jms.core;

/**
 * The server side of a client session: registers and controls its
 * consumers and browsers.
 */
public interface ServerSession
		extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity,
		com.syrorio.jms.core.ServerSessionOperations {
}
