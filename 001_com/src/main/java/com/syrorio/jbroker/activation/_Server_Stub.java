/*
 * Client-side RMI-IIOP stub for the remote Server interface: each method opens a request by
 * operation name, writes its arguments, invokes it and reads the reply. All four calls handle
 * errors the same way. An application exception reply has its id read off the stream and is
 * rethrown as UnexpectedException, and a remarshal request repeats the call. The reply is released
 * in finally, and CORBA system exceptions become RemoteException subclasses.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.orb.Address;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _Server_Stub extends Stub implements Server {

	/**
	 * Repository ids returned by _ids(), so the ORB treats this object as both a Server and a
	 * Heartbeat.
	 */
	private static final String[] __ids = {
		"RMI:com.syrorio.jbroker.activation.Server:0000000000000000", 
		"RMI:com.syrorio.jbroker.util.Heartbeat:0000000000000000", 	
	};

	public String[] _ids() {
		return __ids;
	}

	public void shutdown(boolean followInverseOrder) throws RemoteException {
		try {
			InputStream in = null;

			try {
				// The second argument asks for a reply; the boolean flag is the only argument
				// written.
				OutputStream out = (OutputStream)this._request("shutdown", true);
				out.write_boolean(followInverseOrder);
				in = (InputStream)this._invoke(out);
			} catch (ApplicationException exc) {
				in = (InputStream)exc.getInputStream();
				String id = exc.getId();
				// Consumes the exception's repository id from the reply; this stub maps no
				// application exception, so any such reply surfaces as unexpected.
				in.read_string();
				throw new UnexpectedException(id);
			} catch (RemarshalException exc) {
				// Remarshal means the ORB wants the request sent again, so the whole call is
				// repeated with the same argument.
				this.shutdown(followInverseOrder);
			} finally {
				this._releaseReply(in);
			}

		} catch (SystemException sysExc) {
			throw Util.mapSystemException(sysExc);
		}
	}

	public boolean isAlive() throws RemoteException {
		try {
			InputStream in = null;

			try {
				// The isAlive getter travels as the attribute read _get_alive under the
				// Java-to-IDL mapping.
				OutputStream out = (OutputStream)this._request("_get_alive", true);
				in = (InputStream)this._invoke(out);
				boolean result = in.read_boolean();
				return result;
			} catch (ApplicationException exc) {
				in = (InputStream)exc.getInputStream();
				String id = exc.getId();
				in.read_string();
				throw new UnexpectedException(id);
			} catch (RemarshalException exc) {
				return this.isAlive();
			} finally {
				this._releaseReply(in);
			}

		} catch (SystemException sysExc) {
			throw Util.mapSystemException(sysExc);
		}
	}

	public Address[] getAddresses() throws RemoteException {
		try {
			InputStream in = null;

			try {
				OutputStream out = (OutputStream)this._request("_get_addresses", true);
				in = (InputStream)this._invoke(out);
				// The Address[] class is looked up on first use and kept in addressArrayClass for
				// later calls.
				Address[] result = (Address[])in.read_value((addressArrayClass == null) ? (addressArrayClass = classForName("[Lcom.syrorio.jbroker.orb.Address;")) : addressArrayClass);
				return result;
			} catch (ApplicationException exc) {
				in = (InputStream)exc.getInputStream();
				String id = exc.getId();
				in.read_string();
				throw new UnexpectedException(id);
			} catch (RemarshalException exc) {
				return this.getAddresses();
			} finally {
				this._releaseReply(in);
			}

		} catch (SystemException sysExc) {
			throw Util.mapSystemException(sysExc);
		}
	}

	public Address[] getAddresses(byte[] value) throws RemoteException {
		try {
			InputStream in = null;

			try {
				// This overload gets an operation name that carries its byte-array parameter type,
				// so the server can tell it apart from _get_addresses.
				OutputStream out = (OutputStream)this._request("getAddresses__org_omg_boxedRMI_seq1_octet", true);
				out.write_value(value, (byteArrayClass == null) ? (byteArrayClass = classForName("[B")) : byteArrayClass);
				in = (InputStream)this._invoke(out);
				Address[] result = (Address[])in.read_value((addressArrayClass == null) ? (addressArrayClass = classForName("[Lcom.syrorio.jbroker.orb.Address;")) : addressArrayClass);
				return result;
			} catch (ApplicationException exc) {
				in = (InputStream)exc.getInputStream();
				String id = exc.getId();
				in.read_string();
				throw new UnexpectedException(id);
			} catch (RemarshalException exc) {
				return this.getAddresses(value);
			} finally {
				this._releaseReply(in);
			}

		} catch (SystemException sysExc) {
			throw Util.mapSystemException(sysExc);
		}
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, which is unchecked, so the marshalling
	 * expressions need no checked-exception handling.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException notFound) {
			throw new NoClassDefFoundError(notFound.getMessage());
		}
	}
	static Class addressArrayClass;
	static Class byteArrayClass;
}
