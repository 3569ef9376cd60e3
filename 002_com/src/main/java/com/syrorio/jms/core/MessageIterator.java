/*
 * CORBA object interface joining message-iterator operations with object reference behaviour.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.portable.IDLEntity;

public interface MessageIterator extends org.omg.CORBA.Object, IDLEntity, MessageIteratorOperations {
}
