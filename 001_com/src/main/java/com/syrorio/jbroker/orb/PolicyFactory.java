/*
 * Interface for building ORB policies from a type code and an Any value, along with the type codes
 * of this ORB's own policies, numbered consecutively within one 0x4A42 range.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.Any;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;

public interface PolicyFactory
{
    public static final int SECURITY_POLICY = 0x4A420000;
    public static final int CSIv2_SECURITY_POLICY = 0x4A420001;
    public static final int TRANSPORT_POLICY = 0x4A420002;
    public static final int CLUSTER_POLICY  = 0x4A420003;

    public static final int CLUSTER_CLIENT_POLICY  = 0x4A420004;

    public Policy create_policy(int type, Any val) throws PolicyError;
}
