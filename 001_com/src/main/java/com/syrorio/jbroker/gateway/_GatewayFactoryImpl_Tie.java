/*
 * Server-side RMI-IIOP tie for GatewayFactoryImpl: _invoke maps an incoming operation name to a
 * case, unmarshals the arguments, calls the target and marshals the reply. The target must be set
 * with setTarget, and the tie connected through orb(ORB), before calls arrive. thisObject lazily
 * builds a _GatewayFactory_Stub that shares the tie's delegate, and deactivate disconnects and
 * drops that cached stub.
 */
package com.syrorio.jbroker.gateway;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

public class _GatewayFactoryImpl_Tie
    extends Stub
    implements Tie, com.syrorio.jbroker.gateway.GatewayFactory
{
    public _GatewayFactoryImpl_Tie ()
    {
    }

    private ObjectImpl _thisObject;

    public synchronized org.omg.CORBA.Object thisObject ()
    {
	if (_thisObject == null) {
	    try {
		_thisObject = (ObjectImpl)Class.forName("com.syrorio.jbroker.gateway._GatewayFactory_Stub").newInstance();
		// A tie that is not yet connected has no delegate, so _get_delegate throws BAD_OPERATION
		// and the stub is returned without one.
		try {
		    _thisObject._set_delegate (this._get_delegate());
		} catch (BAD_OPERATION ex) {}
	    } catch (Exception e) {
		throw new RuntimeException ("unable to create stub");
	    }
	}
	return _thisObject;
    }

    public ORB orb ()
    {
	return _orb ();
    }

    public void orb (ORB orb)
    {
	orb.connect (this);
    }

    private static final String[] __ids = {
	"RMI:com.syrorio.jbroker.gateway.GatewayFactory:0000000000000000"};

    public String[] _ids ()
    {
	return __ids;
    }

    public synchronized void deactivate ()
    {
	_orb().disconnect (this);
	// Clearing the cached stub makes the next thisObject call build a fresh one.
	_thisObject = null;
    }

    private GatewayFactoryImpl _target;

    public void setTarget (Remote target)
    {
	// Any target that is not a GatewayFactoryImpl fails here with ClassCastException.
	_target = (GatewayFactoryImpl) target;
    }

    public Remote getTarget ()
    {
	return _target;
    }

    private static Map _mtable = new HashMap ();
    static {
	// _get_gateway is the RMI-IIOP name for getGateway, which is mapped as a read-only attribute
	// getter.
	_mtable.put ("_get_gateway", new Integer (0));
	_mtable.put ("registerGateway", new Integer (1));
    }

    public OutputStream _invoke (String method,
				 InputStream input,
				 ResponseHandler response)
    {
	org.omg.CORBA_2_3.portable.InputStream in =
	    (org.omg.CORBA_2_3.portable.InputStream) input;
	org.omg.CORBA_2_3.portable.OutputStream out = null;
	try {
	    Integer cmd = (Integer) _mtable.get (method);
	    // An unknown operation name raises BAD_OPERATION, which passes through the SystemException
	    // branch unchanged.
	    if (cmd == null)
		throw new BAD_OPERATION (method);
	    switch (cmd.intValue()) {
	    case 0:
		{
		    // getGateway()
		    com.syrorio.jbroker.gateway.Gateway result = _target
			.getGateway();
		    out = (org.omg.CORBA_2_3.portable.OutputStream) response
			.createReply ();
		    Util.writeRemoteObject(out, result);
		    break;
		}
	    case 1:
		{
		    // registerGateway(com.syrorio.jbroker.gateway.Gateway)
		    com.syrorio.jbroker.gateway.Gateway arg0 = (com.syrorio.jbroker.gateway.Gateway)
			in.read_Object(gatewayClass != null ? gatewayClass : (gatewayClass = classForName("com.syrorio.jbroker.gateway.Gateway")));
		    _target .registerGateway(arg0);
		    out = (org.omg.CORBA_2_3.portable.OutputStream) response
			.createReply ();
		    break;
		}
	    }
	    return out;
	} catch (SystemException ex) {
	    throw ex;
	} catch (Throwable ex) {
	    throw new UnknownException (ex);
	}
    }

    public com.syrorio.jbroker.gateway.Gateway getGateway ()
	throws RemoteException
    {
	return _target.getGateway();
    }

    public void registerGateway (com.syrorio.jbroker.gateway.Gateway arg0)
	throws RemoteException
    {
	_target.registerGateway(arg0);
    }

    static Class gatewayClass;
    static Class classForName (String className)
    {
	try {
	    return Class.forName (className);
	} catch (ClassNotFoundException ex) {
	    // A missing class becomes NoClassDefFoundError, which _invoke wraps in UnknownException.
	    throw new NoClassDefFoundError (ex.getMessage());
	}
    }
}
