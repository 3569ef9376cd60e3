/*
 * Lists the operations of this policy: short value, copy, destroy and policy type.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.Policy;

public interface NonTxTargetPolicyOperations
{
    short value ();

    Policy copy ();

    void destroy ();

    int policy_type ();
} // interface NonTxTargetPolicyOperations
