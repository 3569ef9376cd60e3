package com.syrorio.jms.core;

/**
 * This interface is implemented by the broker to provide access to
 * configured destinations.  This includes both topics and queues.
 */
public interface DestinationFactory
		extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity,
		com.syrorio.jms.core.DestinationFactoryOperations {
}
