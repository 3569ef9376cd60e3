/*
 * Specifies a short value, copying, destruction and policy type for this policy.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.Policy;

public interface TransactionPolicyOperations
{
    short value ();

    Policy copy ();

    void destroy ();

    int policy_type ();
} // interface TransactionPolicyOperations
