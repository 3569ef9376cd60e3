/*
 * Gives callers a RemoteConnection reference whose operations either call a servant in the same
 * process directly or marshal a request through the ORB and unpack the reply. Each method first
 * asks the delegate whether the target is local. If so, it gets the servant through
 * _servant_preinvoke, casts it to RemoteConnectionOperations, calls it, and pairs that with
 * _servant_postinvoke. Otherwise it writes its arguments into a request stream in a fixed order,
 * invokes it, reads any result, and releases the reply in a finally block. A user exception
 * carrying the JMSException repository id is rebuilt as JMSException, any other becomes UNKNOWN,
 * and a RemarshalException reruns the whole call; the only shared state is the lazily loaded
 * operations class and the static id list.
 */
package com.syrorio.jms.core;

import javax.jms.JMSException;
import javax.jms.JMSExceptionHelper;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

public class _RemoteConnectionStub extends ObjectImpl implements RemoteConnection
{
	/**
	 * Repository ids this stub reports through _ids(), with RemoteConnection's own id first and
	 * the ids of the other interfaces after it. ORB type checks such as is_a compare against this
	 * list, so the entries must match the IDL names exactly, including the version suffix.
	 */
	private static final String[] __ids = { "IDL:com/syrorio/jms/core/RemoteConnection:1.0", "IDL:com/syrorio/jms/core/HeartBeat:1.0", "IDL:com/syrorio/jms/core/ServerSendBox:1.0", "IDL:com/syrorio/jms/core/TxServerSession:1.0", "IDL:com/syrorio/jms/core/DestinationFactory:1.0", "IDL:com/syrorio/jms/core/RemoteXAResource:1.0", "IDL:com/syrorio/jms/core/ServerReceiveBox:1.0", "IDL:com/syrorio/jms/core/ServerSession:1.0" };
	
	// Lazily loaded operations interface used when dispatching to a local servant
	static Class _remoteConnectionOperationsClass;

	/**
	 * ObjectImpl starts without a delegate, and every method below calls _get_delegate(). The ORB
	 * or a helper must therefore attach a delegate with _set_delegate before any operation is
	 * invoked; otherwise _get_delegate throws BAD_OPERATION.
	 */
	public _RemoteConnectionStub() {
		super();
	}
	
	/**
	 * Returns a boolean and declares no JMSException. Unlike most operations here, it therefore
	 * maps every user exception from the server, whatever its id, to UNKNOWN.
	 */
	public boolean isAlive() {
		// is_local is true only when the servant is hosted by this ORB in the same process; in
		// that case the call can bypass marshalling entirely.
		if (this._get_delegate().is_local(this)) {
			// The operations class is loaded on the first local call and cached in the static
			// field, so later calls skip Class.forName. _servant_preinvoke returns null when the
			// servant cannot be used locally, for instance when it is not an instance of that
			// class, and the method then falls through to the remote path below.
			final ServantObject preinvoke = this._servant_preinvoke("isAlive", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).isAlive();
				}
				finally {
					// Postinvoke must follow every non-null preinvoke, even when the servant
					// throws, so the ORB can close the local dispatch it opened; the finally block
					// guarantees that pairing.
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		// Declared outside the try so the finally block can release whichever reply stream was
		// obtained, normal or exceptional. It remains null if the request failed before any reply
		// arrived.
		InputStream inStub = null;
		try {
			// The true flag asks the ORB to wait for a reply; every operation in this stub passes
			// true, since even the void ones need the reply to learn about exceptions.
			final OutputStream request = this._request("isAlive", true);
			inStub = this._invoke(request);
			// The reply body holds only the IDL boolean result. The return expression is evaluated
			// before the finally block runs, so the value is read before the stream is released.
			return inStub.read_boolean();
		}
		catch (ApplicationException ex) {
			String id = null;
			// The exception's stream is kept in inStub so that the finally block releases it like
			// a normal reply.
			inStub = ex.getInputStream();
			id = ex.getId();
			// UNKNOWN carries the repository id as its message, so the caller can still see which
			// user exception the server raised.
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			// RemarshalException tells the stub to send the request again, for example after the
			// ORB follows a location forward. The method calls itself with the same arguments, so
			// the retry builds a completely fresh request; each retry adds one stack frame.
			return this.isAlive();
		}
		finally {
			// Hands the reply stream back to the ORB. This runs on every exit from the remote
			// path, including the retry branch, where inStub is still null for the failed attempt.
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends one message. On the local path the servant receives the caller's own JMQMessage object
	 * rather than a marshalled copy, so any change the servant makes to it is visible to the
	 * caller.
	 */
	public void send(final JMQMessage jmqMessage) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("send", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).send(jmqMessage);
					// Returning here is what keeps a local call from also going through the remote
					// path below after the servant has run.
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("send", true);
			// JMQMessageHelper lays the message out in the format the server skeleton reads. For
			// every operation, the order of writes must match the order in which the skeleton
			// reads its arguments.
			JMQMessageHelper.write(request, jmqMessage);
			// A void operation's reply carries no body, so nothing is read; inStub is kept only so
			// it can be released.
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			// Only the JMSException repository id is turned back into a Java exception, rebuilt by
			// the helper from the stream. Any other id falls through to UNKNOWN on the next line.
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			// No return follows the retry, so once it completes, control leaves through finally
			// and releases this attempt's reply reference.
			this.send(jmqMessage);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Batch form of send: the whole array travels as one sequence argument in a single request
	 * instead of one request per message. Locally, the servant gets the same array object.
	 */
	public void bulkSend(final JMQMessage[] array) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("bulkSend", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).bulkSend(array);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("bulkSend", true);
			// JMQMessagesHelper is the sequence counterpart of JMQMessageHelper; the same helper
			// pair is used wherever an operation takes or returns a message array.
			JMQMessagesHelper.write(request, array);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.bulkSend(array);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Takes a wide string followed by a message batch. The server reads them in that order, so the
	 * string must be written before the sequence.
	 */
	public void forward(final String s, final JMQMessage[] array) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("forward", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).forward(s, array);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("forward", true);
			// write_wstring uses the wide-character encoding, which matches the read_wstring used
			// for string results elsewhere in this stub.
			request.write_wstring(s);
			JMQMessagesHelper.write(request, array);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			// The retry passes the same string and array, so a remarshalled forward resends
			// exactly the same batch.
			this.forward(s, array);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends a message batch together with session acknowledgements in one request, with the
	 * messages written first and the acks second.
	 */
	public void commit(final JMQMessage[] array, final JMQSessionAcks jmqSessionAcks) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("commit", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).commit(array, jmqSessionAcks);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("commit", true);
			JMQMessagesHelper.write(request, array);
			// JMQSessionAcksHelper is also used by xa_end, one_phase and bulkAcknowledgeSession,
			// so those operations share one wire format for acknowledgements.
			JMQSessionAcksHelper.write(request, jmqSessionAcks);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.commit(array, jmqSessionAcks);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Looks up a 64-bit value for a destination name. A Java long travels as IDL long long, so it
	 * is read back with read_longlong rather than read_long.
	 */
	public long getDestinationNum(final String s) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getDestinationNum", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getDestinationNum(s);
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getDestinationNum", true);
			request.write_wstring(s);
			inStub = this._invoke(request);
			// read_longlong consumes exactly eight bytes of the reply body; reading it with
			// read_long would return only part of the value and leave the stream misaligned.
			return inStub.read_longlong();
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getDestinationNum(s);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Returns the Property array for a destination name, decoded from the reply by
	 * PropertiesHelper.
	 */
	public Property[] getDestinationProps(final String s) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getDestinationProps", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getDestinationProps(s);
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getDestinationProps", true);
			request.write_wstring(s);
			inStub = this._invoke(request);
			// PropertiesHelper is the same helper setDestinationProps and createDestination use to
			// write properties, so reads and writes share one layout.
			return PropertiesHelper.read(inStub);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getDestinationProps(s);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Writes the destination name, then its properties. The reply has no body, but it is still
	 * awaited so that a JMSException from the server can reach the caller.
	 */
	public void setDestinationProps(final String s, final Property[] array) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("setDestinationProps", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).setDestinationProps(s, array);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("setDestinationProps", true);
			request.write_wstring(s);
			// The property array is written after the name; reversing these two writes would make
			// the server decode the wrong fields.
			PropertiesHelper.write(request, array);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.setDestinationProps(s, array);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Nothing is written after the operation name. The reply holds a string sequence decoded by
	 * StringSeqHelper.
	 */
	public String[] getTopics() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getTopics", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getTopics();
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getTopics", true);
			inStub = this._invoke(request);
			// The array returned here is freshly decoded from the reply, whereas the local path
			// returns whatever array the servant hands back.
			return StringSeqHelper.read(inStub);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getTopics();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Same wire shape as getTopics. Only the operation name differs, and the server uses that name
	 * to select which list to return.
	 */
	public String[] getQueues() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getQueues", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getQueues();
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getQueues", true);
			inStub = this._invoke(request);
			return StringSeqHelper.read(inStub);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getQueues();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Writes a name and its properties and returns the reply's object reference untyped. A caller
	 * needs a helper's narrow before using it as a specific interface.
	 */
	public org.omg.CORBA.Object createDestination(final String s, final Property[] array) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("createDestination", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).createDestination(s, array);
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("createDestination", true);
			request.write_wstring(s);
			PropertiesHelper.write(request, array);
			inStub = this._invoke(request);
			// read_Object decodes an IOR from the reply and yields a generic org.omg.CORBA.Object.
			return inStub.read_Object();
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.createDestination(s, array);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends only the destination name; success is signalled simply by the absence of an exception.
	 */
	public void deleteDestination(final String s) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("deleteDestination", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).deleteDestination(s);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("deleteDestination", true);
			request.write_wstring(s);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.deleteDestination(s);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Takes no arguments and returns the wide string carried in the reply body.
	 */
	public String createTempDestination() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("createTempDestination", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).createTempDestination();
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("createTempDestination", true);
			inStub = this._invoke(request);
			// Read as a wide string, matching the encoding the other string arguments in this stub
			// use.
			return inStub.read_wstring();
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.createTempDestination();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends one wide string and expects an empty reply, or a JMSException.
	 */
	public void deleteTempDestination(final String s) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("deleteTempDestination", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).deleteTempDestination(s);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("deleteTempDestination", true);
			request.write_wstring(s);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.deleteTempDestination(s);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends one wide string and decodes a SubscriberInfo sequence from the reply with
	 * SubscriberInfoSeqHelper.
	 */
	public SubscriberInfo[] getDurableSubscribers(final String s) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getDurableSubscribers", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getDurableSubscribers(s);
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getDurableSubscribers", true);
			request.write_wstring(s);
			inStub = this._invoke(request);
			return SubscriberInfoSeqHelper.read(inStub);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getDurableSubscribers(s);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * The value travels as IDL long, which is 32 bits wide and matches the Java int return type;
	 * it is read with read_long.
	 */
	public int get_timeout() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("get_timeout", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).get_timeout();
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("get_timeout", true);
			inStub = this._invoke(request);
			return inStub.read_long();
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.get_timeout();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Writes the new value as a 32-bit long and returns the boolean from the reply.
	 */
	public boolean set_timeout(final int n) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("set_timeout", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).set_timeout(n);
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("set_timeout", true);
			// write_long here is the 32-bit IDL long, unlike write_longlong used for the Java long
			// arguments elsewhere.
			request.write_long(n);
			inStub = this._invoke(request);
			return inStub.read_boolean();
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.set_timeout(n);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Writes the transaction identifier through otid_tHelper, then the session acks. All the xa_
	 * operations and one_phase put the identifier first.
	 */
	public void xa_end(final otid_t jtaid_t, final JMQSessionAcks jmqSessionAcks) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("xa_end", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).xa_end(jtaid_t, jmqSessionAcks);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("xa_end", true);
			// otid_tHelper is the single encoder for the transaction identifier type, shared with
			// the other transaction operations and, as a sequence, with xa_recover.
			otid_tHelper.write(request, jtaid_t);
			JMQSessionAcksHelper.write(request, jmqSessionAcks);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.xa_end(jtaid_t, jmqSessionAcks);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends three arguments in order: transaction identifier, message batch, then session acks.
	 * The skeleton reads them in that same order.
	 */
	public void one_phase(final otid_t jtaid_t, final JMQMessage[] array, final JMQSessionAcks jmqSessionAcks) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("one_phase", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).one_phase(jtaid_t, array, jmqSessionAcks);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("one_phase", true);
			otid_tHelper.write(request, jtaid_t);
			JMQMessagesHelper.write(request, array);
			JMQSessionAcksHelper.write(request, jmqSessionAcks);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.one_phase(jtaid_t, array, jmqSessionAcks);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends the identifier, a message batch and a boolean flag last. The flag is the final field,
	 * so it must be written after the sequence.
	 */
	public void xa_prepare(final otid_t jtaid_t, final JMQMessage[] array, final boolean b) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("xa_prepare", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).xa_prepare(jtaid_t, array, b);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("xa_prepare", true);
			otid_tHelper.write(request, jtaid_t);
			JMQMessagesHelper.write(request, array);
			request.write_boolean(b);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.xa_prepare(jtaid_t, array, b);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Writes only the transaction identifier and waits for an empty reply or a JMSException.
	 */
	public void xa_commit(final otid_t jtaid_t) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("xa_commit", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).xa_commit(jtaid_t);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("xa_commit", true);
			otid_tHelper.write(request, jtaid_t);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.xa_commit(jtaid_t);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Same wire shape as xa_commit, with a different operation name.
	 */
	public void xa_rollback(final otid_t jtaid_t) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("xa_rollback", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).xa_rollback(jtaid_t);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("xa_rollback", true);
			otid_tHelper.write(request, jtaid_t);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.xa_rollback(jtaid_t);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Same wire shape as xa_commit and xa_rollback: one identifier argument and a void reply.
	 */
	public void xa_forget(final otid_t jtaid_t) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("xa_forget", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).xa_forget(jtaid_t);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("xa_forget", true);
			otid_tHelper.write(request, jtaid_t);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.xa_forget(jtaid_t);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Takes no arguments and decodes a sequence of otid_t values from the reply with xidsHelper.
	 */
	public otid_t[] xa_recover() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("xa_recover", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).xa_recover();
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("xa_recover", true);
			inStub = this._invoke(request);
			return xidsHelper.read(inStub);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.xa_recover();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends two 64-bit values and decodes one JMQMessage from the reply.
	 */
	public JMQMessage receive(final long n, final long n2) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("receive", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).receive(n, n2);
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("receive", true);
			request.write_longlong(n);
			request.write_longlong(n2);
			inStub = this._invoke(request);
			// JMQMessageHelper.read mirrors the write used by send, so a message goes out and
			// comes back in one layout.
			return JMQMessageHelper.read(inStub);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.receive(n, n2);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends four numbers and returns a message array, with an IntHolder acting as an IDL out
	 * parameter. The caller passes in a holder and reads its value after the call returns.
	 */
	public JMQMessage[] bulkReceive(final long n, final int n2, final int n3, final long n4, final IntHolder intHolder) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("bulkReceive", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).bulkReceive(n, n2, n3, n4, intHolder);
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("bulkReceive", true);
			request.write_longlong(n);
			// n2 and n3 go as 32-bit longs, while n and n4 go as 64-bit long longs. These widths
			// must match the IDL signature or the server will read the wrong fields.
			request.write_long(n2);
			request.write_long(n3);
			request.write_longlong(n4);
			inStub = this._invoke(request);
			// The reply holds the return value first and the out parameter after it, so the array
			// must be read before the int; swapping these reads would misalign the stream.
			final JMQMessage[] array = JMQMessagesHelper.read(inStub);
			// On the local path the servant fills the holder itself; on this path the stub copies
			// the value from the reply into it.
			intHolder.value = inStub.read_long();
			return array;
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			// The retry reuses the caller's holder, so whichever attempt succeeds sets the value
			// the caller sees.
			return this.bulkReceive(n, n2, n3, n4, intHolder);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends two 64-bit values in order and expects an empty reply.
	 */
	public void acknowledge(final long n, final long n2) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("acknowledge", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).acknowledge(n, n2);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("acknowledge", true);
			request.write_longlong(n);
			request.write_longlong(n2);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.acknowledge(n, n2);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Writes one 64-bit value followed by a long array encoded by JavaLongsHelper, in a single
	 * request.
	 */
	public void bulkAcknowledge(final long n, final long[] array) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("bulkAcknowledge", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).bulkAcknowledge(n, array);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("bulkAcknowledge", true);
			request.write_longlong(n);
			// The whole array travels as one sequence argument.
			JavaLongsHelper.write(request, array);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.bulkAcknowledge(n, array);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends only the session acks object, using the same helper as commit and xa_end.
	 */
	public void bulkAcknowledgeSession(final JMQSessionAcks jmqSessionAcks) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("bulkAcknowledgeSession", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).bulkAcknowledgeSession(jmqSessionAcks);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("bulkAcknowledgeSession", true);
			JMQSessionAcksHelper.write(request, jmqSessionAcks);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.bulkAcknowledgeSession(jmqSessionAcks);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Writes three wide strings and then two booleans, and returns a 64-bit value read with
	 * read_longlong. deregisterConsumer, startConsumer and setConsumerMode each take a 64-bit
	 * value as their first argument.
	 */
	public long registerConsumer(final String s, final String s2, final String s3, final boolean b, final boolean b2) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("registerConsumer", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).registerConsumer(s, s2, s3, b, b2);
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("registerConsumer", true);
			request.write_wstring(s);
			request.write_wstring(s2);
			request.write_wstring(s3);
			// The two booleans follow the strings in the order given; their positions, not names,
			// tell the server which flag is which.
			request.write_boolean(b);
			request.write_boolean(b2);
			inStub = this._invoke(request);
			return inStub.read_longlong();
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.registerConsumer(s, s2, s3, b, b2);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends one 64-bit value and expects an empty reply.
	 */
	public void deregisterConsumer(final long n) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("deregisterConsumer", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).deregisterConsumer(n);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("deregisterConsumer", true);
			request.write_longlong(n);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.deregisterConsumer(n);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Writes a 64-bit value, then a Mode encoded by ModeHelper.
	 */
	public void setConsumerMode(final long n, final Mode mode) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("setConsumerMode", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).setConsumerMode(n, mode);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("setConsumerMode", true);
			request.write_longlong(n);
			ModeHelper.write(request, mode);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.setConsumerMode(n, mode);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends two wide strings and decodes a typed MessageIterator reference through its helper,
	 * unlike the untyped references returned by createDestination and getSecurityAdmin.
	 */
	public MessageIterator getIterator(final String s, final String s2) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getIterator", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getIterator(s, s2);
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getIterator", true);
			request.write_wstring(s);
			request.write_wstring(s2);
			inStub = this._invoke(request);
			return MessageIteratorHelper.read(inStub);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getIterator(s, s2);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends one wide string and expects an empty reply.
	 */
	public void unsubscribe(final String s) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("unsubscribe", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).unsubscribe(s);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("unsubscribe", true);
			request.write_wstring(s);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.unsubscribe(s);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Sends one 64-bit value and expects an empty reply.
	 */
	public void startConsumer(final long n) throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("startConsumer", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).startConsumer(n);
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("startConsumer", true);
			request.write_longlong(n);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.startConsumer(n);
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * No arguments and no result, like start, stop, close and disable, which differ only in the
	 * operation name sent.
	 */
	public void initialize() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("initialize", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).initialize();
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("initialize", true);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.initialize();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Same shape as initialize: the operation name is the whole request.
	 */
	public void start() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("start", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).start();
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("start", true);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.start();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Same shape as start; only the name sent to the server differs.
	 */
	public void stop() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("stop", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).stop();
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("stop", true);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.stop();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Same shape as start and stop. The remarshal branch resends close exactly like any other
	 * operation.
	 */
	public void close() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("close", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).close();
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("close", true);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.close();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Same argument-free, result-free shape as close.
	 */
	public void disable() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("disable", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					((RemoteConnectionOperations)preinvoke.servant).disable();
					return;
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("disable", true);
			inStub = this._invoke(request);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			this.disable();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Declares no JMSException, so like isAlive it maps every user exception to UNKNOWN and has no
	 * JMSExceptionHelper check.
	 */
	public String getClientId() {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getClientId", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getClientId();
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getClientId", true);
			inStub = this._invoke(request);
			// The result is the wide string in the reply body.
			return inStub.read_wstring();
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getClientId();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Declares no JMSException and decodes a typed MessageClient reference through
	 * MessageClientHelper.
	 */
	public MessageClient getMessageClient() {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getMessageClient", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getMessageClient();
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getMessageClient", true);
			inStub = this._invoke(request);
			return MessageClientHelper.read(inStub);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getMessageClient();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Returns an untyped object reference read with read_Object; a caller must narrow it before
	 * use.
	 */
	public org.omg.CORBA.Object getSecurityAdmin() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getSecurityAdmin", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getSecurityAdmin();
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getSecurityAdmin", true);
			inStub = this._invoke(request);
			return inStub.read_Object();
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getSecurityAdmin();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Takes no arguments and decodes a ConsumerInfo sequence from the reply with
	 * ConsumerInfoSeqHelper.
	 */
	public ConsumerInfo[] getInfo() throws JMSException {
		if (this._get_delegate().is_local(this)) {
			final ServantObject preinvoke = this._servant_preinvoke("getInfo", (_RemoteConnectionStub._remoteConnectionOperationsClass == null) ? (_RemoteConnectionStub._remoteConnectionOperationsClass = loadClass("com.syrorio.jms.core.RemoteConnectionOperations")) : _RemoteConnectionStub._remoteConnectionOperationsClass);
			if (preinvoke != null) {
				try {
					return ((RemoteConnectionOperations)preinvoke.servant).getInfo();
				}
				finally {
					this._servant_postinvoke(preinvoke);
				}
			}
		}
		InputStream inStub = null;
		try {
			final OutputStream request = this._request("getInfo", true);
			inStub = this._invoke(request);
			return ConsumerInfoSeqHelper.read(inStub);
		}
		catch (ApplicationException ex) {
			String id = null;
			inStub = ex.getInputStream();
			id = ex.getId();
			if (id.equals(JMSExceptionHelper.id())) {
				throw JMSExceptionHelper.read(inStub);
			}
			throw new UNKNOWN(id);
		}
		catch (RemarshalException ex2) {
			return this.getInfo();
		}
		finally {
			this._releaseReply(inStub);
		}
	}
	
	/**
	 * Returns the shared static array itself rather than a copy, so every stub instance reports
	 * the same list.
	 */
	public String[] _ids() {
		return _RemoteConnectionStub.__ids;
	}
	
	/**
	 * Class.forName resolves the name through the class loader of this stub. A missing class
	 * becomes NoClassDefFoundError, an unchecked Error, so the stub methods need not declare a
	 * checked exception for it.
	 */
	static Class loadClass(final String s) {
		try {
			return Class.forName(s);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
