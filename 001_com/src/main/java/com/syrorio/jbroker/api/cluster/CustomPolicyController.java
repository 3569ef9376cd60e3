/*
 * Callback that picks one TCPAddress from a sequence, given a CustomPolicyContext.
 */
package com.syrorio.jbroker.api.cluster;

import com.syrorio.jbroker.api.transport.TCPAddress;

import org.omg.CORBA.SystemException;

public interface CustomPolicyController
{
	TCPAddress getAddress(TCPAddress[] addrSequence, CustomPolicyContext ctx) throws SystemException;
}
