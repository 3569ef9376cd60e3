package com.syrorio.jms.core;

/**
 * The server side of a client's XA resource.
 */
public interface RemoteXAResourceOperations {

	/**
	 * Get the transaction timeout, in seconds.
	 */
	public int get_timeout() throws javax.jms.JMSException;

	/**
	 * Set the transaction timeout, in seconds.
	 */
	public boolean set_timeout(int seconds) throws javax.jms.JMSException;

	/**
	 * End the work of a transaction branch, with the session's
	 * acknowledgements.
	 */
	public void xa_end(com.syrorio.jms.core.otid_t xid, com.syrorio.jms.core.JMQSessionAcks acks) throws javax.jms.JMSException;

	/**
	 * Commit a transaction branch in one phase, with its messages and
	 * acknowledgements.
	 */
	public void one_phase(com.syrorio.jms.core.otid_t xid, com.syrorio.jms.core.JMQMessage[] messages, com.syrorio.jms.core.JMQSessionAcks acks) throws javax.jms.JMSException;

	/**
	 * Prepare a transaction branch with its messages.
	 *
	 * @param end   Whether the branch's work is also ended.
	 */
	public void xa_prepare(com.syrorio.jms.core.otid_t xid, com.syrorio.jms.core.JMQMessage[] messages, boolean end) throws javax.jms.JMSException;

	/**
	 * Commit a prepared transaction branch.
	 */
	public void xa_commit(com.syrorio.jms.core.otid_t xid) throws javax.jms.JMSException;

	/**
	 * Roll back a transaction branch.
	 */
	public void xa_rollback(com.syrorio.jms.core.otid_t xid) throws javax.jms.JMSException;

	/**
	 * Forget a heuristically completed transaction branch.
	 */
	public void xa_forget(com.syrorio.jms.core.otid_t xid) throws javax.jms.JMSException;

	/**
	 * Get the prepared transaction branches.
	 */
	public com.syrorio.jms.core.otid_t[] xa_recover() throws javax.jms.JMSException;
}
