/*
 * Server-side dispatcher that receives CORBA requests for the activation daemon object and hands
 * them to an ORBDaemon.ActivatorImpl target. The ORB calls _invoke with an operation name, and
 * _mtable turns that name into an index. The matching case reads the arguments in the order the
 * stub wrote them, calls the target and writes the result through the ResponseHandler. setTarget
 * must be called before any request arrives, and orb(ORB) connects the tie so it can receive them.
 * thisObject lazily builds a stub sharing this tie's delegate, and deactivate disconnects the tie
 * and drops that stub.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.api.activation.ActivationException;

import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

public class _ORBDaemon$ActivatorImpl_Tie extends Stub
     implements Tie, Activator, ActivationMonitor {

    /**
     * Synchronized so concurrent callers share one lazily built stub. The stub is made by
     * reflection and given this tie's delegate, so both use the same ORB delegate.
     */
    public synchronized org.omg.CORBA.Object thisObject() {
        if (_thisObject == null) {
            try {
                _thisObject = (ObjectImpl)Class.forName("com.syrorio.jbroker.activation._ORBDaemon$ActivatorImpl_Stub").newInstance();
                try {
                    // If the tie is not yet connected, _get_delegate throws BAD_OPERATION and the
                    // stub is returned without a delegate.
                    _thisObject._set_delegate(_get_delegate());
                } catch (BAD_OPERATION e) {}
            } catch (Exception e) {
                // Any failure to load or instantiate the stub ends here, and the original
                // exception is not attached.
                throw new RuntimeException("unable to create stub");
            }
        }
        return _thisObject;
    }

    public ORB orb() {
        return _orb();
    }

    public void orb(ORB orb) {
        // Connecting registers this tie with the given ORB, and _orb() then works through the
        // delegate that connect sets.
        orb.connect(this);
    }
    
    public String[] _ids() {
        return __ids;               
    }

    public synchronized void deactivate() {
      // Clearing _thisObject lets a later thisObject call build a new stub for a reconnected tie.
      _orb().disconnect(this);
      _thisObject = null;
    }

    public void setTarget(java.rmi.Remote target) {
      // Any Remote that is not an ORBDaemon.ActivatorImpl fails this cast with ClassCastException.
      _target = (com.syrorio.jbroker.activation.ORBDaemon.ActivatorImpl)target;
    }

    public java.rmi.Remote getTarget() {
      return (java.rmi.Remote)_target;
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String method,
						       org.omg.CORBA.portable.InputStream inStream,
						       org.omg.CORBA.portable.ResponseHandler rh) {
      org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream)inStream;
      org.omg.CORBA_2_3.portable.OutputStream _out = null;
      try {
        // An unknown name gives BAD_OPERATION, a SystemException, which the handler below rethrows
        // unchanged to the ORB.
        Integer _in = (Integer)_mtable.get(method);
        if (_in == null)
          throw new BAD_OPERATION(method);
        // Each index stored in _mtable has a case here, and each case sets _out on both its normal
        // and its exception path, so the switch needs no default.
        switch (_in.intValue()) {
          case 0:
            {
              // getActiveServers takes no arguments, so nothing is read from the stream before
              // calling the target.
              String _result[] = _target.getActiveServers();
            _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createReply();
            _out.write_value(
              _result,
              stringArrayClass == null ?
              (stringArrayClass = classForName("[Ljava.lang.String;")) :
              stringArrayClass
            );
          }
          break;
          case 1:
            try {
            int serverIdX_ = in.read_long();
            com.syrorio.jbroker.orb.Address _result[] = _target.locateServer(serverIdX_);
            _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createReply();
            _out.write_value(
              _result,
              addressArrayClass == null ?
              (addressArrayClass = classForName("[Lcom.syrorio.jbroker.orb.Address;")) :
              addressArrayClass
            );
          } catch (ActivationException eX) {
              // The exception reply carries the repository id string first and then the exception
              // value; the stub reads them in that same order.
              _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createExceptionReply();
              _out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
              _out.write_value(eX);
            }
            break;
          case 2:
            try {
            String serverClassX_ = (String)in.read_value(
              stringClass == null ?
              (stringClass = classForName("java.lang.String")) :
              stringClass
            );
            // The Server argument arrives as an object reference, and read_Object is given the
            // Server class as the type to produce.
            com.syrorio.jbroker.activation.Server serverX_ = (com.syrorio.jbroker.activation.Server)in.read_Object(
              serverClass == null ?
              (serverClass = classForName("com.syrorio.jbroker.activation.Server")) :
              serverClass
            );
            int _result = _target.activeServer(serverClassX_, serverX_);
            _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createReply();
            _out.write_long(_result);
          } catch (ActivationException eX) {
              _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createExceptionReply();
              _out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
              _out.write_value(eX);
            }
            break;
          case 3:
            try {
            int serverIdX_ = in.read_long();
            com.syrorio.jbroker.activation.Server serverX_ = (com.syrorio.jbroker.activation.Server)in.read_Object(
              serverClass == null ?
              (serverClass = classForName("com.syrorio.jbroker.activation.Server")) :
              serverClass
            );
            _target.activeServer(serverIdX_, serverX_);
            // The void operation still calls createReply so the client receives an empty normal
            // reply.
            _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createReply();
          } catch (ActivationException eX) {
              _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createExceptionReply();
              _out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
              _out.write_value(eX);
            }
            break;
          case 4:
            try {
            int serverIdX_ = in.read_long();
            // Arguments are read in the order the stub's locatePOA writes them: serverId, then the
            // byte array value.
            byte[] poaX_ = (byte[])in.read_value(
              byteArrayClass == null ?
              (byteArrayClass = classForName("[B")) :
              byteArrayClass
            );
            com.syrorio.jbroker.orb.Address _result[] = _target.locatePOA(serverIdX_, poaX_);
            _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createReply();
            _out.write_value(
              _result,
              addressArrayClass == null ?
              (addressArrayClass = classForName("[Lcom.syrorio.jbroker.orb.Address;")) :
              addressArrayClass
            );
          } catch (ActivationException eX) {
              _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createExceptionReply();
              _out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
              _out.write_value(eX);
            }
            break;
          case 5:
            try {
            int serverIdX_ = in.read_long();
            com.syrorio.jbroker.api.activation.ServerDesc sdX_ = (com.syrorio.jbroker.api.activation.ServerDesc)in.read_value(
              serverDescClass == null ?
              (serverDescClass = classForName("com.syrorio.jbroker.api.activation.ServerDesc")) :
              serverDescClass
            );
            // asNeeded is read last, after the ServerDesc value.
            boolean asNeededX_ = in.read_boolean();
            int _result = _target.activateServer(serverIdX_, sdX_, asNeededX_);
            _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createReply();
            _out.write_long(_result);
          } catch (ActivationException eX) {
              _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createExceptionReply();
              _out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
              _out.write_value(eX);
            }
            break;
          case 6:
            try {
            String serverClassX_ = (String)in.read_value(
              stringClass == null ?
              (stringClass = classForName("java.lang.String")) :
              stringClass
            );
            int _result = _target.getServerId(serverClassX_);
            _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createReply();
            _out.write_long(_result);
          } catch (ActivationException eX) {
              _out = (org.omg.CORBA_2_3.portable.OutputStream)rh.createExceptionReply();
              _out.write_string("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0");
              _out.write_value(eX);
            }
            break;
        }
        return _out;
    } catch (org.omg.CORBA.SystemException eX_) {
        // CORBA system exceptions, including BAD_OPERATION for an unknown name, pass through as
        // they are.
        throw eX_;
    } catch (Throwable eX_rmi) {
        // Every other throwable, such as a RuntimeException or RemoteException from the target, is
        // wrapped so the ORB returns it as an unknown exception.
        throw new org.omg.CORBA.portable.UnknownException(eX_rmi);
        }
    }


    /**
     * These methods let local code call the target directly without going through the ORB. They
     * use _target, so setTarget must have been called first.
     */
    public String[] getActiveServers()
      throws java.rmi.RemoteException {
      return _target.getActiveServers();
    }

    public com.syrorio.jbroker.orb.Address[] locateServer(int serverId)
      throws ActivationException, java.rmi.RemoteException {
      return _target.locateServer(serverId);
    }

    public int activeServer(String serverClass, com.syrorio.jbroker.activation.Server server)
      throws ActivationException, java.rmi.RemoteException {
      return _target.activeServer(serverClass, server);
    }

    public void activeServer(int serverId, com.syrorio.jbroker.activation.Server server)
      throws ActivationException, java.rmi.RemoteException {
      _target.activeServer(serverId, server);
    }

    public com.syrorio.jbroker.orb.Address[] locatePOA(int serverId, byte[] poa)
      throws ActivationException, java.rmi.RemoteException {
      return _target.locatePOA(serverId, poa);
    }

    public int activateServer(int id, com.syrorio.jbroker.api.activation.ServerDesc desc, boolean asNeeded)
      throws ActivationException, java.rmi.RemoteException {
      return _target.activateServer(id, desc, asNeeded);
    }

    public int getServerId(String serverClass)
      throws ActivationException, java.rmi.RemoteException {
      return _target.getServerId(serverClass);
    }

    /**
     * Same ids as the stub's list; _ids reports them for this tie.
     */
    private static final String[] __ids = {
            "RMI:com.syrorio.jbroker.activation.ORBDaemon$ActivatorImpl:0000000000000000",
            "RMI:com.syrorio.jbroker.activation.ActivationMonitor:0000000000000000",
            "RMI:com.syrorio.jbroker.activation.Activator:0000000000000000"
    };
    private ObjectImpl _thisObject;
    /**
     * The object that all requests and local calls are delegated to; it is null until setTarget is
     * called.
     */
    private com.syrorio.jbroker.activation.ORBDaemon.ActivatorImpl _target;

    /**
     * Maps each operation name the stub sends to a case index; the static block fills it once and
     * it is only read afterwards.
     */
    private static Map _mtable = new HashMap();
    static Class stringArrayClass;
    static Class addressArrayClass;
    static Class stringClass;
    static Class serverClass;
    static Class byteArrayClass;
    static Class serverDescClass;
    static {
        // The overloaded activeServer gets two entries, 2 and 3, keyed by mangled names that carry
        // the parameter types.
        _mtable.put(
          "_get_activeServers",
          new Integer(0));
        _mtable.put(
          "locateServer",
          new Integer(1));
        _mtable.put(
          "activeServer__CORBA_WStringValue__com_syrorio_jbroker_activation_Server",
          new Integer(2));
        _mtable.put(
          "activeServer__long__com_syrorio_jbroker_activation_Server",
          new Integer(3));
        _mtable.put(
          "locatePOA",
          new Integer(4));
        _mtable.put(
          "activateServer",
          new Integer(5));
        _mtable.put(
          "getServerId",
          new Integer(6));
    }
/**
  * Returns the Class object associated
  * with the given name @param className @return _Class
  **/
    static Class
    classForName( String className ) {
        try {
            return Class.forName( className );
        } catch( ClassNotFoundException cnfe ) {
            // ClassNotFoundException becomes NoClassDefFoundError. Inside _invoke that Error is
            // caught as a Throwable and reaches the client as an UnknownException.
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
     }

}
