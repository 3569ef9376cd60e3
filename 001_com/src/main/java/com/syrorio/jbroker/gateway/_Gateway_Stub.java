/*
 * Client proxy for a remote gateway whose one remote call, isAlive, is sent as the IDL attribute
 * read _get_alive and answered with a boolean.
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
 * RMI/IIOP client stub for Gateway; the wire names match _GatewayImpl_Tie.
 */
public class _Gateway_Stub extends Stub implements Gateway {

    private static final String[] __ids = {
	"RMI:com.syrorio.jbroker.gateway.Gateway:0000000000000000",
	"RMI:com.syrorio.jbroker.util.Heartbeat:0000000000000000"};

    public String[] _ids () {
	return __ids;
    }

    public boolean isAlive () throws RemoteException {
	try {
	    InputStream in = null;
	    try {
		// isAlive is mapped as an attribute getter
		OutputStream out = (OutputStream) _request ("_get_alive", true);
		in = (InputStream) _invoke (out);
		return in.read_boolean ();
	    } catch (ApplicationException ex) {
		in = (InputStream) ex.getInputStream ();
		String id = ex.getId ();
		in.read_string ();
		// The reply's exception id is read off the stream and reported as UnexpectedException,
		// since isAlive declares only RemoteException.
		throw new UnexpectedException (id);
	    } catch (RemarshalException ex) {
		// On remarshal the whole call is repeated; a SystemException from any attempt becomes a
		// RemoteException through Util.mapSystemException.
		return isAlive ();
	    } finally {
		_releaseReply (in);
	    }
	} catch (SystemException ex) {
	    throw Util.mapSystemException (ex);
	}
    }
}
