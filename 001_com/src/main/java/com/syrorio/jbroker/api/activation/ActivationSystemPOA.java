/*
 * Server-side skeleton for the activation system. The ORB calls _invoke with an operation name,
 * which a static table maps to a case number. That case reads the arguments, calls the matching
 * abstract ActivationSystem method a subclass supplies, and writes the result into a reply.
 * ActivationException goes back as an exception reply, CORBA system exceptions pass through, and
 * any other throwable is wrapped in UnknownException.
 */
package com.syrorio.jbroker.api.activation;

import com.syrorio.jbroker.POA.ServantDelegate;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Skeleton that dispatches remote calls to the Activation System.
 */
public abstract class ActivationSystemPOA extends Servant implements InvokeHandler, ActivationSystem {

	// Constructors
	public ActivationSystemPOA() {
	}

	/**
	 * Maps each wire operation name to its case in _invoke; the getters for registeredServers and
	 * activeServers arrive as attribute reads prefixed _get_.
	 */
	private static Map _mtable = new HashMap();
	static {
		_mtable.put("shutdownServer", new Integer(0));
		_mtable.put("getServerDesc", new Integer(1));
		_mtable.put("_get_registeredServers", new Integer(2));
		_mtable.put("unregisterServer", new Integer(3));
		_mtable.put("shutdown", new Integer(4));
		_mtable.put("startServer", new Integer(5));
		_mtable.put("_get_activeServers", new Integer(6));
		_mtable.put("registerServer", new Integer(7));
		_mtable.put("setServerDesc", new Integer(8));
}

	public ORB orb() {
		return this._orb();
	}

	/**
	 * Setting the ORB goes through the delegate, which must be a ServantDelegate or the cast
	 * throws ClassCastException.
	 */
	public void orb(ORB orb) {
		((ServantDelegate) this._get_delegate()).orb(this, orb);
	}

	public OutputStream _invoke(String method, InputStream _in, ResponseHandler handler) {
		// The casts expect CORBA 2.3 streams, which provide the read_value and write_value calls
		// used below.
		org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) _in;
		org.omg.CORBA_2_3.portable.OutputStream out = null;
		try {
			Integer cmd = (Integer) _mtable.get(method);
			if (cmd == null) {
				// BAD_OPERATION is a SystemException, so the handler below rethrows it unchanged.
				throw new BAD_OPERATION(method);
			}
			switch (cmd.intValue()) {
			// shutdownServer
			case 0:
				{
				try {
					// The alias is read as a value of type String, the way RMI-IIOP marshals Java
					// strings.
					this.shutdownServer((String) in.read_value((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass));
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
				} catch (ActivationException _exception) {
					// The reply becomes an exception reply: the repository id string goes first so
					// the client can identify the exception, then the exception itself as a value.
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createExceptionReply();
				out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
				out.write_value(_exception);
				}
			break;			}
			// getServerDesc
			case 1:
				{
				try {
					com.syrorio.jbroker.api.activation.ServerDesc result;
					result = this.getServerDesc((String) in.read_value((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass));
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
					// The descriptor is written by value, so the client receives its state rather
					// than a remote reference.
					out.write_value(result, (serverDescClass == null) ? (serverDescClass = classForName("com.syrorio.jbroker.api.activation.ServerDesc")) : serverDescClass);
				} catch (ActivationException _exception) {
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createExceptionReply();
				out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
				out.write_value(_exception);
				}
			break;			}
			// _get_registeredServers
			case 2:
				{
				// Cases 2, 4 and 6 catch no ActivationException because their methods do not
				// declare it; a RemoteException from them falls to the Throwable handler.
				java.lang.String[] result;
				result = this.getRegisteredServers();
				out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
				out.write_value(result, (stringArrayClass == null) ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
			break;			}
			// unregisterServer
			case 3:
				{
				try {
					this.unregisterServer((String) in.read_value((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass));
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
				} catch (ActivationException _exception) {
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createExceptionReply();
				out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
				out.write_value(_exception);
				}
			break;			}
			// shutdown
			case 4:
				{
					// The flag is a primitive boolean, so it is read directly rather than as a
					// value.
					this.shutdown(in.read_boolean());
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
			break;				}
			// startServer
			case 5:
				{
				try {
					this.startServer((String) in.read_value((stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass));
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
				} catch (ActivationException _exception) {
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createExceptionReply();
				out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
				out.write_value(_exception);
				}
			break;			}
			// _get_activeServers
			case 6:
				{
				java.lang.String[] result;
				result = this.getActiveServers();
				out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
				out.write_value(result, (stringArrayClass == null) ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass);
			break;			}
			// registerServer
			case 7:
				{
				try {
					this.registerServer((com.syrorio.jbroker.api.activation.ServerDesc) in.read_value((serverDescClass == null) ? (serverDescClass = classForName("com.syrorio.jbroker.api.activation.ServerDesc")) : serverDescClass));
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
				} catch (ActivationException _exception) {
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createExceptionReply();
				out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
				out.write_value(_exception);
				}
			break;			}
			// setServerDesc
			case 8:
				{
				try {
					com.syrorio.jbroker.api.activation.ServerDesc result;
					// The incoming and returned descriptors are marshalled with the same cached
					// class.
					result = this.setServerDesc((com.syrorio.jbroker.api.activation.ServerDesc) in.read_value((serverDescClass == null) ? (serverDescClass = classForName("com.syrorio.jbroker.api.activation.ServerDesc")) : serverDescClass));
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createReply();
					out.write_value(result, (serverDescClass == null) ? (serverDescClass = classForName("com.syrorio.jbroker.api.activation.ServerDesc")) : serverDescClass);
				} catch (ActivationException _exception) {
					out = (org.omg.CORBA_2_3.portable.OutputStream) handler.createExceptionReply();
				out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
				out.write_value(_exception);
				}
			break;			}
			}

			// Every table entry has a case that sets out in both its normal and exception paths,
			// so a reply is always returned here.
			return out;
		}
		catch (SystemException ex) 
		{
			throw ex;
		}
		catch (java.lang.Throwable ex) 
		{
			// Any other failure, such as a RemoteException or runtime exception from the
			// implementation, reaches the client as UnknownException.
			throw new UnknownException(ex);
		}
	}

	private static final String[] __ids = {
		"RMI:com.syrorio.jbroker.api.activation.ActivationSystem:0000000000000000", 
	};

	/**
	 * The same id list is reported whatever POA and object id are passed.
	 */
	public String[] _all_interfaces(POA poa, byte[] objectId) {
		return __ids;
	}

	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException notFound) {
			throw new NoClassDefFoundError(notFound.getMessage());
		}
	}
	/**
	 * Caches filled on first use by the expressions in _invoke and shared by all instances; null
	 * until then.
	 */
	static Class stringClass;
	static Class serverDescClass;
	static Class stringArrayClass;
}
