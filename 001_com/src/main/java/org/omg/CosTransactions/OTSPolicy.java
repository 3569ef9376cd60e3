package org.omg.CosTransactions;

import org.omg.CORBA.Policy;

/**
 * Merges the CORBA object, IDL entity and Policy types with OTSPolicyOperations methods.
 */
public interface OTSPolicy extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity, OTSPolicyOperations, Policy
{
} // interface OTSPolicy
