package com.syrorio.jbroker.api.transport;

import org.omg.CORBA.Policy;

/**
* The TransportPolicy class is used to supply the application with
* a list of TCP addresses for this server object.
* <br><b>Note:</b>The addresses specified in the policy must be local.
*/
public interface TransportPolicy extends Policy {
									   
	/**
	 * Policy id associated with the policy
	 */
	final static int POLICY_TYPE = 1245839362;
	  
	/**
	* Retrieves the policy value.
	* @return Returns the value of the policy.
	*/
	TransportPolicyValue value();  
}
