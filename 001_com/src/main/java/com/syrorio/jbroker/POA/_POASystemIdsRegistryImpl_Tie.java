/*
 * Serves the server side of a remote call that returns the next system id for a server id and POA
 * port. The ORB passes each request to _invoke, which reads two ints, forwards them to the target
 * set by setTarget and writes back a long. The in-process getNextSystemId goes straight to the
 * same target. thisObject lazily builds and caches a stub sharing this tie's delegate, and
 * deactivate disconnects and drops that cache.
 */
package com.syrorio.jbroker.POA;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

public class _POASystemIdsRegistryImpl_Tie extends Stub
    implements Tie, POASystemIdsRegistry {
    
    /**
     * The stub is made by class name on the first call. A BAD_OPERATION from an unconnected tie is
     * swallowed, leaving the stub without a delegate, and any other failure becomes a
     * RuntimeException without its cause.
     */
    public synchronized org.omg.CORBA.Object thisObject() {
        if (_thisObject == null) {
            try {
                _thisObject = (org.omg.CORBA.portable.ObjectImpl)Class.forName("com.syrorio.jbroker.POA._POASystemIdsRegistry_Stub").newInstance();
                try {
                    _thisObject._set_delegate(_get_delegate());
                } catch (org.omg.CORBA.BAD_OPERATION ignored) {
                }
            } catch (Exception e) {
                throw new RuntimeException("unable to create stub");
            }
        }
        return _thisObject;
    }

    public org.omg.CORBA.ORB orb() {
        return _orb();
    }

    public void orb(org.omg.CORBA.ORB orb) {
        orb.connect(this);
    }

    private static final String[] __ids = {
        "RMI:com.syrorio.jbroker.POA.POASystemIdsRegistry:0000000000000000"
        
    };

    private org.omg.CORBA.portable.ObjectImpl _thisObject;
    private POASystemIdsRegistryImpl _target = null;

    public String[] _ids() {
        return __ids;
    }

    public synchronized void deactivate() {
        _orb().disconnect(this);
        _thisObject = null;
    }

    public void setTarget(Remote target) {
        _target = (POASystemIdsRegistryImpl)target;
    }

    public Remote getTarget() {
        return _target;
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String method,
                                                       org.omg.CORBA.portable.InputStream _input,
                                                       org.omg.CORBA.portable.ResponseHandler reply) {
        org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream)_input;
        org.omg.CORBA_2_3.portable.OutputStream out = null;
        
        try {
            // BAD_OPERATION for any other method name is a SystemException, so it reaches the ORB
            // unchanged.
            if (!method.equals("getNextSystemId"))
                throw new org.omg.CORBA.BAD_OPERATION(method);
            
            int serverId = in.read_long();
            int poaPort = in.read_long();
            long result = _target.getNextSystemId(serverId, poaPort);
            out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
            out.write_longlong(result);
            return out;
        } catch (org.omg.CORBA.SystemException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new org.omg.CORBA.portable.UnknownException(ex);
        }
    }

    public long getNextSystemId(int serverId, int poaPort) throws RemoteException {
        return _target.getNextSystemId(serverId, poaPort);
    }
}
