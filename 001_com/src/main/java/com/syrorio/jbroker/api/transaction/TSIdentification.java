package com.syrorio.jbroker.api.transaction;

/**
 * Identifies the iBroker transaction service.
 */
public interface TSIdentification extends org.omg.CORBA.Object {

	/**
	 * Sets the transaction service.
	 * @param ts
	 * The iBroker transaction service instance.
	 */
	void identifyTransactionService(TransactionService ts);
}
