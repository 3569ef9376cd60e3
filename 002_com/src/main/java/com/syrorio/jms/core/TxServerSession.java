/*
 * CORBA object type combining ServerSession with a transactional commit operation.
 */
package com.syrorio.jms.core;

import org.omg.CORBA.portable.IDLEntity;

public interface TxServerSession extends org.omg.CORBA.Object, IDLEntity, TxServerSessionOperations, ServerSession
{
}
