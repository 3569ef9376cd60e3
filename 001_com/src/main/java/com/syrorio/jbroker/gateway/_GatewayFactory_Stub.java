/*
 * Client proxy for a remote gateway factory over RMI/IIOP: each method marshals a GIOP request,
 * invokes it through the stub's delegate and reads the reply. Both methods share one error path.
 * An application exception becomes UnexpectedException, a remarshal retries the call, and a system
 * exception is mapped to RemoteException. The reply stream is released in every case.
 */
package com.syrorio.jbroker.gateway;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * RMI/IIOP client stub for GatewayFactory; the wire names match _GatewayFactoryImpl_Tie.
 */
public class _GatewayFactory_Stub extends Stub implements GatewayFactory {

    private static final String[] __ids = {
	"RMI:com.syrorio.jbroker.gateway.GatewayFactory:0000000000000000"};

    public String[] _ids () {
	return __ids;
    }

    public Gateway getGateway () throws RemoteException {
	try {
	    InputStream in = null;
	    try {
		// getGateway is mapped as an attribute getter
		OutputStream out = (OutputStream) _request ("_get_gateway", true);
		in = (InputStream) _invoke (out);
		// The result is read as a reference to Gateway; the Class is looked up once and cached in
		// gatewayClass.
		return (Gateway) in.read_Object (gatewayClass != null ? gatewayClass : (gatewayClass = classForName ("com.syrorio.jbroker.gateway.Gateway")));
	    } catch (ApplicationException ex) {
		in = (InputStream) ex.getInputStream ();
		String id = ex.getId ();
		// Reads the exception's repository id off the reply; the interface declares no user
		// exceptions, so any one is reported as unexpected under that id.
		in.read_string ();
		throw new UnexpectedException (id);
	    } catch (RemarshalException ex) {
		// A remarshal asks for the request to be sent again, so the whole call repeats from the
		// start.
		return getGateway ();
	    } finally {
		_releaseReply (in);
	    }
	} catch (SystemException ex) {
	    throw Util.mapSystemException (ex);
	}
    }

    public void registerGateway (Gateway arg0) throws RemoteException {
	try {
	    InputStream in = null;
	    try {
		OutputStream out = (OutputStream) _request ("registerGateway", true);
		// The gateway goes out as a remote object reference; the reply carries no value, so
		// nothing is read from it.
		Util.writeRemoteObject (out, arg0);
		in = (InputStream) _invoke (out);
	    } catch (ApplicationException ex) {
		in = (InputStream) ex.getInputStream ();
		String id = ex.getId ();
		in.read_string ();
		throw new UnexpectedException (id);
	    } catch (RemarshalException ex) {
		registerGateway (arg0);
	    } finally {
		_releaseReply (in);
	    }
	} catch (SystemException ex) {
	    throw Util.mapSystemException (ex);
	}
    }

    static Class gatewayClass;
    static Class classForName (String className) {
	try {
	    return Class.forName (className);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError (ex.getMessage());
	}
    }
}
