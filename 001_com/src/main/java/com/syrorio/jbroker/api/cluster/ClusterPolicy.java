/*
 * Policy whose value() yields the ClusterPolicyValue registered under POLICY_TYPE.
 */
package com.syrorio.jbroker.api.cluster;

import org.omg.CORBA.Policy;

public interface ClusterPolicy
	extends Policy
{
	int POLICY_TYPE = 1245839363;
	
	ClusterPolicyValue value();
}
