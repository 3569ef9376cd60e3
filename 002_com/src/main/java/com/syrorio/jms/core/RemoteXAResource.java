package com.syrorio.jms.core;

/**
 * The server side of a client's XA resource.
 */
public interface RemoteXAResource
		extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity,
		com.syrorio.jms.core.RemoteXAResourceOperations {
}
