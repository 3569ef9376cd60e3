/*
 * CORBA object interface for the message broker, joining its operations with a fixed initial
 * reference name.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.portable.IDLEntity;

public interface MessageBroker extends org.omg.CORBA.Object, IDLEntity, MessageBrokerOperations {

    public final static String INITIAL_REFERENCE = "$MessageBroker";
}
