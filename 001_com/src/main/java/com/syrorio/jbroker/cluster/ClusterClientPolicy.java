/*
 * Declares a CORBA policy under a fixed type constant that carries a ClusterClientPolicyValue and
 * can return a ClusterClientPolicy for a given policy type.
 */
package com.syrorio.jbroker.cluster;

import org.omg.CORBA.Policy;

public interface ClusterClientPolicy extends org.omg.CORBA.Policy {
    static final int POLICY_TYPE = 0x4A420004;

    ClusterClientPolicyValue value();

    com.syrorio.jbroker.cluster.ClusterClientPolicy
        getClusterClientPolicy( int policyType );
}
