package com.syrorio.jbroker.api.session;

/**
 * The API interface to the session current.
 */
public interface SessionCurrent extends org.omg.CORBA.Object {

	/**
	 * Sets the CORBA session id.
	 * @param con
	 * The ORB connection's session id.
	 */
	void setORBSessionId(byte[] con);

	/**
	 * Sets the iBroker session id.
	 * @param id
	 * The iBroker session id.
	 */
	void setSessionId(byte[] id);

	/**
	 * Retrieves the iBroker session id.
	 * @return A session id.
	 */
	byte[] getSessionId();
}
