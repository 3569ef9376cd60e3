package com.syrorio.jms.core;

import org.omg.CORBA.portable.IDLEntity;

/**
 * CORBA object interface for a client callback that joins the client operations with the
 * receive-box and heartbeat interfaces.
 */
public interface MessageClient extends org.omg.CORBA.Object, IDLEntity, 
                                       com.syrorio.jms.core.MessageClientOperations, com.syrorio.jms.core.ClientReceiveBox, 
                                       com.syrorio.jms.core.HeartBeat {

}
