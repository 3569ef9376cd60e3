/*
 * Server-side skeleton that takes registry requests from the ORB and dispatches them to a
 * RegistryImpl target. _invoke maps the operation name to an opcode through the static _mtable and
 * reads the arguments in the order _RegistryImpl_Stub writes them. It then calls the target and
 * writes either a normal reply or an exception reply that holds the repository id string followed
 * by the exception value. setTarget must run before any request or direct call, since every path
 * goes through _target. thisObject lazily builds a _RegistryImpl_Stub that shares this tie's
 * delegate, and deactivate disconnects from the ORB and drops that stub.
 */
package com.syrorio.jbroker.naming;

import com.syrorio.jbroker.util.Heartbeat;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.registry.Registry;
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

/**
 * Tie for RegistryImpl; it also implements Registry and Heartbeat by forwarding straight to the
 * target.
 */
public class _RegistryImpl_Tie extends Stub implements Tie, Registry, Heartbeat
{
    /**
     * Stub made by thisObject; guarded by this object's lock and cleared by deactivate.
     */
    private ObjectImpl _thisObject;
    /**
     * Same repository ids as the stub, so the ORB reports the same interfaces for both.
     */
    private static final String[] __ids = {
        "RMI:com.syrorio.jbroker.naming.RegistryImpl:0000000000000000",
        "RMI:com.syrorio.jbroker.util.Heartbeat:0000000000000000",
        "RMI:java.rmi.registry.Registry:0000000000000000"
    };
    /**
     * Creates the stub by reflection on first use and hands it this tie's delegate, so requests
     * made through it reach this tie.
     */
    public synchronized org.omg.CORBA.Object thisObject() {
        if (_thisObject == null) {
            try {
                _thisObject = 
                    (ObjectImpl) Class.forName 
                    ("com.syrorio.jbroker.naming._RegistryImpl_Stub").newInstance();
                try {
                    // _get_delegate throws BAD_OPERATION while the tie is not yet connected; the
                    // stub is then kept without a delegate.
                    _thisObject._set_delegate(_get_delegate());
                } catch (BAD_OPERATION e) {}
            } catch (Exception e) {
                throw new RuntimeException("unable to create stub");
            }
        }
        return _thisObject;
    }

    public ORB orb() { return _orb(); }

    /**
     * Connecting to the ORB gives this tie its delegate, which thisObject then copies into the
     * stub.
     */
    public void orb(ORB orb) { orb.connect(this); }
    public String[] _ids() { return __ids; }

    /**
     * Synchronized with thisObject; clearing _thisObject means a later call builds a fresh stub.
     */
    public synchronized void deactivate() {
        _orb().disconnect(this);
        _thisObject = null;
    }

    /**
     * The cast means a target that isn't a RegistryImpl fails here with ClassCastException.
     */
    public void setTarget(java.rmi.Remote target) {
        _target = (RegistryImpl) target;
    }

    public java.rmi.Remote getTarget() {
        return _target;
    }

    /**
     * Dispatches one incoming request: an unknown method name raises BAD_OPERATION, and each
     * opcode reads its arguments, calls _target and builds the reply.
     */
    public OutputStream _invoke(String method,
                                InputStream _in,
                                ResponseHandler reply)
    {
        org.omg.CORBA_2_3.portable.InputStream in = 
            (org.omg.CORBA_2_3.portable.InputStream) _in;
        org.omg.CORBA_2_3.portable.OutputStream out = null;
        try {
            // Operation names come from _mtable; for example "_get_alive" maps to 3, the isAlive
            // case.
            Integer opcode = (Integer) _mtable.get(method);
            if (opcode == null)
                throw new BAD_OPERATION(method);
            switch (opcode.intValue()) {

                // public Remote lookup(String name) throws RemoteException, NotBoundException, AccessException
                case 0:
                // The try covers only NotBoundException; other exceptions go to the outer
                // handlers.
                try {
                    // read the input parameters
                    String name = 
                        (String)in.read_value((stringClass==null ?
                                               (stringClass=classForName("java.lang.String"))
                                               :stringClass));
                    // invoke the target method
                    java.rmi.Remote result = _target.lookup(name);
                    // marshal response into the output parameters
                    out = 
                        (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    // The result goes out as an object reference, which the stub reads with
                    // read_Object.
                    Util.writeRemoteObject(out,result);
                    return out;
                } catch (NotBoundException ex) {
                    // For a declared exception, the id string is written first and then the
                    // exception value; the stub reads them in that order.
                    out = 
                        (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();                    out.write_string("IDL:java/rmi/NotBoundEx:1.0");
                    out.write_value(ex);
                    return out;
                }
                // public void bind(String name, java.rmi.Remote obj) throws RemoteException, AlreadyBoundException, AccessException
                case 1:
                // Arguments are read in the stub's write order: name as a value, then obj as an
                // object reference.
                try {
                    // read the input parameters
                    String name = 
                        (String)in.read_value((stringClass==null ?
                                               (stringClass=classForName("java.lang.String"))
                                               :stringClass));
                    java.rmi.Remote obj = 
                        (java.rmi.Remote) in.read_Object((remoteClass==null ?
                                                          (remoteClass=classForName("java.rmi.Remote"))
                                                          :remoteClass));
                    // invoke the target method
                    _target.bind(name,obj);
                    // marshal response into the output parameters
                    out = 
                        (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    // bind is void, so the reply carries no body.
                    return out;
                } catch (AlreadyBoundException ex) {
                    out = 
                        (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();                    out.write_string("IDL:java/rmi/AlreadyBoundEx:1.0");
                    out.write_value(ex);
                    return out;
                }
                // public void unbind(String name) throws RemoteException, NotBoundException, AccessException
                case 2:
                // unbind reads only the name and sends an empty reply on success.
                try {
                    // read the input parameters
                    String name = 
                        (String)in.read_value((stringClass==null ?
                                               (stringClass=classForName("java.lang.String"))
                                               :stringClass));
                    // invoke the target method
                    _target.unbind(name);
                    // marshal response into the output parameters
                    out = 
                        (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    return out;
                } catch (NotBoundException ex) {
                    out = 
                        (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();                    out.write_string("IDL:java/rmi/NotBoundEx:1.0");
                    out.write_value(ex);
                    return out;
                }
                // public boolean isAlive() throws RemoteException
                case 3:
                {
                    // invoke the target method
                    boolean result = _target.isAlive();
                    // marshal response into the output parameters
                    out = 
                        (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    // The boolean is the whole reply body that the stub reads with read_boolean.
                    out.write_boolean(result);
                    return out;
                }
                // public void rebind(String name, java.rmi.Remote obj) throws RemoteException, AccessException
                case 4:
                {
                    // read the input parameters
                    String name = 
                        (String)in.read_value((stringClass==null ?
                                               (stringClass=classForName("java.lang.String"))
                                               :stringClass));
                    // rebind has no declared exception, so its block has no try; failures go to
                    // the outer handlers.
                    java.rmi.Remote obj = 
                        (java.rmi.Remote) in.read_Object((remoteClass==null ?
                                                          (remoteClass=classForName("java.rmi.Remote"))
                                                          :remoteClass));
                    // invoke the target method
                    _target.rebind(name,obj);
                    // marshal response into the output parameters
                    out = 
                        (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    return out;
                }
                // public String[] list() throws RemoteException, AccessException
                case 5:
                {
                    // invoke the target method
                    String[] result = _target.list();
                    // marshal response into the output parameters
                    out = 
                        (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    // The name array goes out as a value of the String[] class, matching the
                    // stub's read_value.
                    out.write_value(result, 
                                    (stringArrayClass==null?
                                     (stringArrayClass=classForName("[Ljava.lang.String;"))
                                     :stringArrayClass));
                    return out;
                }
                // Every opcode in _mtable, 0 to 5, has a case above, so this branch is not reached
                // with the current table.
                default:
                    break;
            }
        } catch (SystemException ex) {
            // CORBA system exceptions, BAD_OPERATION among them, are passed on unchanged.
            throw ex;
        } catch (Throwable ex) {
            // Any other throwable, such as a RemoteException or runtime exception from the target,
            // is wrapped in UnknownException.
            throw new UnknownException(ex);
        }
        return out;
    }

    /**
     * The direct Registry methods below forward to the target with no marshalling or copying.
     */
    public java.rmi.Remote lookup(String name)
        throws java.rmi.RemoteException,java.rmi.NotBoundException,java.rmi.AccessException
    {
        return _target.lookup(name);
    }

    public void bind(String name, java.rmi.Remote obj)
        throws java.rmi.RemoteException,java.rmi.AlreadyBoundException,java.rmi.AccessException
    {
        _target.bind(name,obj);
    }

    public void unbind(String name)
        throws java.rmi.RemoteException,java.rmi.NotBoundException,java.rmi.AccessException
    {
        _target.unbind(name);
    }

    public boolean isAlive()
        throws java.rmi.RemoteException
    {
        return _target.isAlive();
    }

    public void rebind(String name, java.rmi.Remote obj)
        throws java.rmi.RemoteException,java.rmi.AccessException
    {
        _target.rebind(name,obj);
    }

    public String[] list()
        throws java.rmi.RemoteException,java.rmi.AccessException
    {
        return _target.list();
    }

    /**
     * Maps wire operation names to opcodes in _invoke; it is filled once in the static block and
     * only read afterwards.
     */
    private static Map _mtable = new HashMap();
    static {
        _mtable.put("lookup", new Integer(0));
        _mtable.put("bind", new Integer(1));
        _mtable.put("unbind", new Integer(2));
        _mtable.put("_get_alive", new Integer(3));
        _mtable.put("rebind", new Integer(4));
        _mtable.put("list", new Integer(5));
    }
    /**
     * The RegistryImpl that every dispatch and direct call uses; it stays null until setTarget is
     * called.
     */
    private RegistryImpl _target;

    /**
     * Same helper as in the stub: a missing class becomes NoClassDefFoundError.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Lazily filled Class caches for the argument and result types read and written in _invoke.
     */
    static Class stringClass;
    static Class remoteClass;
    static Class stringArrayClass;

}
