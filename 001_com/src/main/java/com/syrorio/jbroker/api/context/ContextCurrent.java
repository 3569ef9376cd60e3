package com.syrorio.jbroker.api.context;

/**
 * Gives access to the ORB context and to the per-thread context.
 */
public interface ContextCurrent extends org.omg.CORBA.Object {

	//.....................................................................
	// public methods
	//.....................................................................
	
	/**
	 * Sets the ORB context.
	 *
	 */
	void setORBContext(byte[] context);


	/**
	 * Set the context as a byte array for a single thread.
	 *
	 */
	void setContext(byte[] context);



	/**
	 * Get the context as a byte array for a single thread.
	 *
	 */
	byte[] getContext();
}
