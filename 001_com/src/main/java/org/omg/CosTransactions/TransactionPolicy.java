package org.omg.CosTransactions;

import org.omg.CORBA.Policy;

/**
 * Unites the CORBA object, IDL entity and Policy types with the methods declared in
 * TransactionPolicyOperations.
 */
public interface TransactionPolicy extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity, TransactionPolicyOperations, Policy
{
} // interface TransactionPolicy
