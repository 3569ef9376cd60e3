/*
 * Declares a serializable per-reference value whose single method returns an int. It computes that
 * int from the object reference, operation name, completion status, primary and backup TCP address
 * arrays, and the current index.
 */
package com.syrorio.jbroker.cluster;

import com.syrorio.jbroker.api.transport.TCPAddress;

import java.io.Serializable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ObjectImpl;

public interface ClusterClientPolicyValue extends Serializable {

    public int selectAddress( ObjectImpl ref,
                              String op,
                              org.omg.CORBA.CompletionStatus status,
                              TCPAddress[] inAddresses,
                              int currentIndex,
                              TCPAddress[] inBackupAddresses );

}
