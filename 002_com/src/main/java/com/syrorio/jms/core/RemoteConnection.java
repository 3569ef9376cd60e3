package com.syrorio.jms.core;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Remote reference to a client's connection on the broker.
 */
public interface RemoteConnection extends org.omg.CORBA.Object, IDLEntity, RemoteConnectionOperations,
                                          HeartBeat, ServerSendBox, TxServerSession, DestinationFactory,
                                          RemoteXAResource, ServerReceiveBox, ServerSession {
}
