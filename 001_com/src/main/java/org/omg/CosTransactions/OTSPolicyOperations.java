/*
 * Declares a short policy value plus copy, destroy and type query.
 */
package org.omg.CosTransactions;

import org.omg.CORBA.Policy;

public interface OTSPolicyOperations
{
    short value ();

    Policy copy ();

    void destroy ();

    int policy_type ();
} // interface OTSPolicyOperations
