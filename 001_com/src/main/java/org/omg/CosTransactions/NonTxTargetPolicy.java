package org.omg.CosTransactions;

import org.omg.CORBA.Policy;

/**
 * Combines the CORBA object, IDL entity and Policy types with NonTxTargetPolicyOperations methods.
 */
public interface NonTxTargetPolicy extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity, NonTxTargetPolicyOperations, Policy
{
} // interface NonTxTargetPolicy
