/*
 * Server-side tie that receives RMI/IIOP requests for a gateway and forwards them to the
 * GatewayImpl set with setTarget. Only the attribute read _get_alive is dispatched. The tie also
 * serves as its own reference through a lazily created _Gateway_Stub that shares its delegate;
 * deactivate disconnects the tie and discards that stub.
 */
package com.syrorio.jbroker.gateway;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/**
 * RMI/IIOP tie of GatewayImpl, the object a gateway server exports as "Gateway".
 */
public class _GatewayImpl_Tie
    extends Stub
    implements Tie, com.syrorio.jbroker.gateway.Gateway
{
    public _GatewayImpl_Tie ()
    {
    }

    private ObjectImpl _thisObject;

    public synchronized org.omg.CORBA.Object thisObject ()
    {
	if (_thisObject == null) {
	    try {
		// The stub is made reflectively and given this tie's delegate, so the reference talks to
		// the same connected object; before the tie is connected it has no delegate, and the
		// BAD_OPERATION is ignored.
		_thisObject = (ObjectImpl)Class.forName("com.syrorio.jbroker.gateway._Gateway_Stub").newInstance();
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
	"RMI:com.syrorio.jbroker.gateway.Gateway:0000000000000000",
	"RMI:com.syrorio.jbroker.util.Heartbeat:0000000000000000"};

    public String[] _ids ()
    {
	return __ids;
    }

    public synchronized void deactivate ()
    {
	_orb().disconnect (this);
	_thisObject = null;
    }

    private GatewayImpl _target;

    public void setTarget (Remote target)
    {
	// Any target that is not a GatewayImpl fails here with ClassCastException.
	_target = (GatewayImpl) target;
    }

    public Remote getTarget ()
    {
	return _target;
    }

    private static Map _mtable = new HashMap ();
    static {
	_mtable.put ("_get_alive", new Integer (0));
    }

    public OutputStream _invoke (String method,
				 InputStream input,
				 ResponseHandler response)
    {
	org.omg.CORBA_2_3.portable.OutputStream out = null;
	try {
	    // Operation names are looked up in _mtable; an unknown name gets BAD_OPERATION, which the
	    // SystemException clause passes on unchanged.
	    Integer cmd = (Integer) _mtable.get (method);
	    if (cmd == null)
		throw new BAD_OPERATION (method);
	    switch (cmd.intValue()) {
	    case 0:
		{
		    // isAlive()
		    boolean result = _target.isAlive();
		    out = (org.omg.CORBA_2_3.portable.OutputStream) response
			.createReply ();
		    out.write_boolean (result);
		    break;
		}
	    }
	    return out;
	} catch (SystemException ex) {
	    throw ex;
	} catch (Throwable ex) {
	    // Any other Throwable from the target is wrapped as UnknownException for the client.
	    throw new UnknownException (ex);
	}
    }

    public boolean isAlive ()
	throws RemoteException
    {
	return _target.isAlive();
    }
}
