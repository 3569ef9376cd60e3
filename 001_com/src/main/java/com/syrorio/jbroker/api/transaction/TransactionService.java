package com.syrorio.jbroker.api.transaction;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Interface to transaction handled by a remote ORB.  The transaction
 * sevice propagates transaction information in GIOP messages.
 * @see ThreadContext
 */
public interface TransactionService {
	/**
	 * Initializes the transaction service.  In addition to the       
	 * usual parameters to an ORB it takes an instance of ThreadContext
	 * through which the transaction service can propagate transaction information
	 * that is associated with a thread. 
	 * @param orb
	 * The current ORB instance.
	 * @param thrCon
	 * The ThreadContext instance associated with the TransactionService.
	 * @param props
	 * List of properties used to this to configure the transaction service.
	 *@see ThreadContext
	 *
	 */
	void initialize(ORB orb,ThreadContext thrCon, Properties props);

	/**
	 * Called when sending a request message.
	 * @param id The request ID
	 * @param out The GIOP output stream to which the service context
	 * should be written to.
	 *
	 * @see ThreadContext
	 */
	void sendingRequest(int id, OutputStream out);

	/**
	 * Called while receiving a reply message.
	 * @param id
	 * The request ID.
	 * @param in
	 * The GIOP input stream from which this can read the service context.
	 * @param exception
	 * The exception, if any, returned with the reply.
	 */
	void receivedReply(int id, InputStream in, Exception exception);

	/**
	 * Called while receiving a request message.
	 * @param id
	 * The request ID.
	 * @param in
	 * The GIOP input stream from which this can read the service context.
	 */
	void receivedRequest(int id,InputStream in);

	/**
	 * Called while sending a reply message.
	 * @param id
	 * The request ID.
	 * @param out
	 * The GIOP output stream to which this should write the service context.
	 */
	void sendingReply(int id,OutputStream out);
}
