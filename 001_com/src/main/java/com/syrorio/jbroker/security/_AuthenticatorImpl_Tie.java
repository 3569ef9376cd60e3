/*
 * Server-side RMI-IIOP tie that receives calls for the remote authenticator and forwards them to
 * an AuthenticatorImpl target. _invoke maps the operation name through a static table to an index,
 * reads the arguments from the request stream in a fixed order, calls the target, and writes the
 * result or a SecurityException into a reply. thisObject builds the matching stub lazily by
 * reflection, and deactivate discards it. The plain interface methods call the target directly, so
 * setTarget has to run before any call arrives.
 */
package com.syrorio.jbroker.security;

import com.syrorio.jbroker.api.security.AuthenticatedPrincipal;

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

public class _AuthenticatorImpl_Tie extends Stub
    implements Tie, RemoteAuthenticator {

    private ObjectImpl _thisObject;
    
    /**
     * Synchronized together with deactivate, so the stub is created once per activation; a
     * delegate is attached only if this tie already has one.
     */
    public synchronized org.omg.CORBA.Object thisObject() {
        if (_thisObject == null) {
            try{
                // The stub class is loaded by name; any failure to load or instantiate it becomes
                // a RuntimeException.
                _thisObject = (ObjectImpl) Class.forName("com.syrorio.jbroker.security._RemoteAuthenticator_Stub").newInstance();            
                try {
                    _thisObject._set_delegate(_get_delegate());
                } catch(BAD_OPERATION e) {
                    // not connected yet; the stub is left without a delegate
                } 
            } catch(Exception e){
               throw new RuntimeException("unable to create stub");
            }
        }
        return _thisObject;
    } 

    public ORB orb() { return _orb(); }

    /**
     * Setting the ORB connects this tie to it rather than storing it.
     */
    public void orb(ORB orb) { orb.connect(this); }

    /**
     * The single repository id returned by _ids, naming the RemoteAuthenticator interface.
     */
    private static final String[] __ids = {
        "RMI:com.syrorio.jbroker.security.RemoteAuthenticator:0000000000000000"
    };
    public String[] _ids() { return __ids; }

    public synchronized void deactivate() {
        // Clearing the stub makes the next thisObject call build a fresh one.
        _orb().disconnect(this);
        _thisObject = null;
    }
    
    private AuthenticatorImpl _target;

    /**
     * Keys are operation names as they arrive on the wire; the _get_ entries are the
     * attribute-style names for getNonce, getAllRealms and getActivatedRealms. Each index must
     * match a case in _invoke.
     */
    private static Map _mtable = new HashMap();

    static {
        _mtable.put("authenticateBasic", new Integer(0));
        _mtable.put("_get_nonce", new Integer(1));
        _mtable.put("_get_allRealms", new Integer(2));
        _mtable.put("_get_activatedRealms", new Integer(3));
        _mtable.put("authenticateDigest", new Integer(4));
    }

    public void setTarget(Remote target) {
        // Throws ClassCastException if target is not an AuthenticatorImpl.
        _target = (AuthenticatorImpl) target;
    }

    public Remote getTarget() {
        return _target;
    }

    public OutputStream _invoke(String method,
                                InputStream _in,
                                ResponseHandler reply) {

        org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) _in;
        org.omg.CORBA_2_3.portable.OutputStream out = null;

        try {
            Integer opsIndex = (Integer)_mtable.get(method);
            // An unknown name raises BAD_OPERATION, which is a SystemException and so passes
            // through the outer handler unchanged.
            if (null == opsIndex)
                throw new BAD_OPERATION(method);
            switch(opsIndex.intValue()) {
            case 0: // authenticateBasic
            {
                try
                {
                    // Arguments are read in the order the client wrote them; reordering these
                    // reads breaks the wire format.
                    String username = (java.lang.String) in.read_value(java.lang.String.class);
                    String password = (java.lang.String) in.read_value(java.lang.String.class);
                    byte[] challenge = (byte[]) in.read_value(byte[].class);
                    AuthenticatedPrincipal __result = null;

                    __result = _target.authenticateBasic(username, password, challenge);
                    
                    // The normal reply is created only after the target returns, so a
                    // SecurityException can still be answered with an exception reply.
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    out.write_value(__result, com.syrorio.jbroker.api.security.AuthenticatedPrincipal.class);
                }
                catch (com.syrorio.jbroker.api.security.SecurityException __ex)
                    {
                        out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
                        // The repository id string is written ahead of the exception value so the
                        // client can tell which exception was raised.
                        out.write_string("IDL:com/syrorio/jbroker/api/security/SecurityEx:1.0");
                        out.write_value(__ex);
                    }
                break;
            }
            case 1: // _get_nonce
            {
                byte[] __result = null;

                // Getter operations take no arguments, so nothing is read from the input stream.
                __result = _target.getNonce();
                    
                out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                out.write_value(__result, byte[].class);
                break;
            }
            case 2: // _get_allRealms
            {
                String[] __result = null;

                __result = _target.getAllRealms();
                    
                out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                out.write_value(__result, String[].class);
                break;
            }
            case 3: // _get_activatedRealms
            {
                String[] __result = null;

                __result = _target.getActivatedRealms();
                    
                out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                out.write_value(__result, String[].class);
                break;
            }
            case 4: // authenticateDigest
            {
                try
                {
                    String username = (java.lang.String) in.read_value(java.lang.String.class);
                    String realm = (java.lang.String) in.read_value(java.lang.String.class);
                    // The digest variant adds a realm and sends a password hash instead of the
                    // plain password.
                    byte[] password_hash = (byte[]) in.read_value(byte[].class);
                    byte[] challenge = (byte[]) in.read_value(byte[].class);
                    AuthenticatedPrincipal __result = null;

                    __result = _target.authenticateDigest(username, realm, password_hash, challenge);

                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    out.write_value(__result, com.syrorio.jbroker.api.security.AuthenticatedPrincipal.class);
                }
                catch (com.syrorio.jbroker.api.security.SecurityException __ex)
                    {
                        out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
                        out.write_string("IDL:com/syrorio/jbroker/api/security/SecurityEx:1.0");
                        out.write_value(__ex);
                    }
                break;
            }
            }

        } catch (SystemException ex) {
            // CORBA system exceptions propagate as they are; any other throwable, including
            // runtime errors from the target, is wrapped in UnknownException.
            throw ex;
        } catch (java.lang.Throwable ex) {
            throw new UnknownException(ex);
        }

        // out is set on every path that reaches here, since each index in the table, 0 to 4, has a
        // case that assigns it.
        return out;
    }

    public AuthenticatedPrincipal authenticateBasic(String username, String password, byte[] challenge)
        throws com.syrorio.jbroker.api.security.SecurityException, RemoteException {
        // The direct methods skip marshalling and call the target in-process.
        return _target.authenticateBasic(username, password, challenge);
    }

    public byte[] getNonce()
        throws RemoteException {
        return _target.getNonce();
    }

    public String[] getAllRealms()
        throws RemoteException {
        return _target.getAllRealms();
    }

    public String[] getActivatedRealms()
        throws RemoteException {
        return _target.getActivatedRealms();
    }

    public AuthenticatedPrincipal authenticateDigest(String username, String realm, byte[] password_hash, byte[] challenge)
        throws com.syrorio.jbroker.api.security.SecurityException, RemoteException {
        return _target.authenticateDigest(username, realm, password_hash, challenge);
    }
}
