/*
 * Declares a policy's short value alongside copy, destroy and policy type.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.Policy;

public interface InvocationPolicyOperations
{
    short value ();

    Policy copy ();

    void destroy ();

    int policy_type ();
} // interface InvocationPolicyOperations
