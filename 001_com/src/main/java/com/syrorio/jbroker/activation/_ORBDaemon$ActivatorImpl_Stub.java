/*
 * Client-side proxy that turns each Activator and ActivationMonitor call into a CORBA request to
 * the remote daemon object. Every method follows one pattern. _request opens a request under an
 * operation name, the arguments are written in a fixed order, _invoke sends it, and the reply is
 * read back with the same types. An ApplicationException reply is decoded as an
 * ActivationException or turned into an UnexpectedException, a RemarshalException repeats the
 * whole call, and a CORBA SystemException is mapped to a RemoteException by Util. The static Class
 * fields cache the marshalling types and are filled on first use through classForName.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.api.activation.ActivationException;
import com.syrorio.jbroker.api.activation.ServerDesc;
import com.syrorio.jbroker.orb.Address;

import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _ORBDaemon$ActivatorImpl_Stub extends Stub implements com.syrorio.jbroker.activation.Activator, com.syrorio.jbroker.activation.ActivationMonitor {

  /**
   * Repository ids the ORB reports for this reference; they are the same three ids, in the same
   * order, as the Tie's list.
   */
  public String[] _ids() {
    return __ids;
  }

  public String[] getActiveServers()
    throws java.rmi.RemoteException {
    // Stays null until a reply arrives, so the finally block may release a null stream when the
    // request fails before _invoke returns.
    InputStream in = null;
    try {
      try {
        // The operation string must equal a key of the Tie's method table, where
        // "_get_activeServers" selects index 0; the true flag asks for a response.
        OutputStream out = (OutputStream)_request("_get_activeServers", true);
        in = (InputStream)_invoke(out);
        // The ternary loads the String[] class once and keeps it in stringArrayClass for later
        // calls.
        return (String[])in.read_value(
          stringArrayClass == null ?
          (stringArrayClass = classForName("[Ljava.lang.String;")) :
          stringArrayClass
        );
      } catch (ApplicationException ex) {
        in = (InputStream) ex.getInputStream();
        // The exception body starts with the repository id string, which the Tie writes before the
        // exception value; read_string skips it so the stream is positioned at the value.
        String _id = ex.getId();
        in.read_string();
        // getActiveServers declares no application exception, so any id ends here as an
        // UnexpectedException carrying that id.
        throw new UnexpectedException(_id);
      } catch (RemarshalException e) {
        // The ORB asked for the request to be sent again, so the call is repeated by recursion
        // with a fresh request.
        return getActiveServers();
      } finally {
        _releaseReply(in);
      }
    } catch (org.omg.CORBA.SystemException ex) {
      // Converts the CORBA system exception into the matching java.rmi.RemoteException, which the
      // method declares.
      throw Util.mapSystemException(ex);
    }
  }

  public Address[] locateServer(int serverId)
    throws ActivationException, java.rmi.RemoteException {
    InputStream in = null;
    try {
      try {
        OutputStream out = (OutputStream)_request("locateServer", true);
        // serverId travels as a CORBA long, which is the type the Tie's case 1 reads first.
        out.write_long(serverId);
        in = (InputStream)_invoke(out);
        return (com.syrorio.jbroker.orb.Address[])in.read_value(
          addressArrayClass == null ?
          (addressArrayClass = classForName("[Lcom.syrorio.jbroker.orb.Address;")) :
          addressArrayClass
        );
      } catch (ApplicationException ex) {
        in = (InputStream) ex.getInputStream();
        String _id = ex.getId();
        in.read_string();
        // Only this id is decoded as an ActivationException; any other id becomes an
        // UnexpectedException carrying that id.
        if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
          throw (com.syrorio.jbroker.api.activation.ActivationException) in.read_value(
            activationExceptionClass == null ?
            (activationExceptionClass = classForName("com.syrorio.jbroker.api.activation.ActivationException")) :
            activationExceptionClass
          );
        else
          throw new UnexpectedException(_id);
      } catch (RemarshalException e) {
        return locateServer(serverId);
      } finally {
        _releaseReply(in);
      }
    } catch (org.omg.CORBA.SystemException ex) {
      throw Util.mapSystemException(ex);
    }
  }

  public int activeServer(String serverClass, com.syrorio.jbroker.activation.Server server)
    throws ActivationException, java.rmi.RemoteException {
    InputStream in = null;
    try {
      try {
        // The two activeServer overloads are told apart by these mangled names, which encode the
        // parameter types; the int overload uses the __long__ variant.
        OutputStream out = (OutputStream)_request("activeServer__CORBA_WStringValue__com_syrorio_jbroker_activation_Server", true);
        out.write_value(
          serverClass,
          stringClass == null ?
          (stringClass = classForName("java.lang.String")) :
          stringClass
        );
        // The Server is sent as an object reference, not by value, and the Tie reads it back with
        // read_Object.
        Util.writeRemoteObject(out, server);
        in = (InputStream)_invoke(out);
        // The int result comes back as a CORBA long, written on the other side with write_long.
        return in.read_long();
      } catch (ApplicationException ex) {
        in = (InputStream) ex.getInputStream();
        String _id = ex.getId();
        in.read_string();
        if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
          throw (com.syrorio.jbroker.api.activation.ActivationException) in.read_value(
            activationExceptionClass == null ?
            (activationExceptionClass = classForName("com.syrorio.jbroker.api.activation.ActivationException")) :
            activationExceptionClass
          );
        else
          throw new UnexpectedException(_id);
      } catch (RemarshalException e) {
        return activeServer(serverClass, server);
      } finally {
        _releaseReply(in);
      }
    } catch (org.omg.CORBA.SystemException ex) {
      throw Util.mapSystemException(ex);
    }
  }

  /**
   * No result is read, because the void call only needs the reply to arrive without an exception.
   */
  public void activeServer(int serverId, com.syrorio.jbroker.activation.Server server)
    throws ActivationException, java.rmi.RemoteException {
    InputStream in = null;
    try {
      try {
        OutputStream out = (OutputStream)_request("activeServer__long__com_syrorio_jbroker_activation_Server", true);
        out.write_long(serverId);
        Util.writeRemoteObject(out, server);
        in = (InputStream)_invoke(out);
      } catch (ApplicationException ex) {
        in = (InputStream) ex.getInputStream();
        String _id = ex.getId();
        in.read_string();
        if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
          throw (com.syrorio.jbroker.api.activation.ActivationException) in.read_value(
            activationExceptionClass == null ?
            (activationExceptionClass = classForName("com.syrorio.jbroker.api.activation.ActivationException")) :
            activationExceptionClass
          );
        else
          throw new UnexpectedException(_id);
      } catch (RemarshalException e) {
        // The retried call is not returned since the method is void; the finally block still
        // releases the first stream.
        activeServer(serverId, server);
      } finally {
        _releaseReply(in);
      }
    } catch (org.omg.CORBA.SystemException ex) {
      throw Util.mapSystemException(ex);
    }
  }

  public Address[] locatePOA(int serverId, byte[] poa)
    throws ActivationException, java.rmi.RemoteException {
    InputStream in = null;
    try {
      try {
        OutputStream out = (OutputStream)_request("locatePOA", true);
        out.write_long(serverId);
        // The POA name bytes go as a byte[] value after serverId, and the Tie reads them back in
        // that order.
        out.write_value(
          poa,
          byteArrayClass == null ?
          (byteArrayClass = classForName("[B")) :
          byteArrayClass
        );
        in = (InputStream)_invoke(out);
        return (com.syrorio.jbroker.orb.Address[])in.read_value(
          addressArrayClass == null ?
          (addressArrayClass = classForName("[Lcom.syrorio.jbroker.orb.Address;")) :
          addressArrayClass
        );
      } catch (ApplicationException ex) {
        in = (InputStream) ex.getInputStream();
        String _id = ex.getId();
        in.read_string();
        if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
          throw (com.syrorio.jbroker.api.activation.ActivationException) in.read_value(
            activationExceptionClass == null ?
            (activationExceptionClass = classForName("com.syrorio.jbroker.api.activation.ActivationException")) :
            activationExceptionClass
          );
        else
          throw new UnexpectedException(_id);
      } catch (RemarshalException e) {
        return locatePOA(serverId, poa);
      } finally {
        _releaseReply(in);
      }
    } catch (org.omg.CORBA.SystemException ex) {
      throw Util.mapSystemException(ex);
    }
  }

  public int activateServer(int serverId, ServerDesc sd, boolean asNeeded)
    throws ActivationException, java.rmi.RemoteException {
    InputStream in = null;
    try {
      try {
        OutputStream out = (OutputStream)_request("activateServer", true);
        out.write_long(serverId);
        out.write_value(
          sd,
          serverDescClass == null ?
          (serverDescClass = classForName("com.syrorio.jbroker.api.activation.ServerDesc")) :
          serverDescClass
        );
        // asNeeded is written last, matching the Tie's case 5 read sequence of long, value,
        // boolean.
        out.write_boolean(asNeeded);
        in = (InputStream)_invoke(out);
        return in.read_long();
      } catch (ApplicationException ex) {
        in = (InputStream) ex.getInputStream();
        String _id = ex.getId();
        in.read_string();
        if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
          throw (com.syrorio.jbroker.api.activation.ActivationException) in.read_value(
            activationExceptionClass == null ?
            (activationExceptionClass = classForName("com.syrorio.jbroker.api.activation.ActivationException")) :
            activationExceptionClass
          );
        else
          throw new UnexpectedException(_id);
      } catch (RemarshalException e) {
        return activateServer(serverId, sd, asNeeded);
      } finally {
        _releaseReply(in);
      }
    } catch (org.omg.CORBA.SystemException ex) {
      throw Util.mapSystemException(ex);
    }
  }

  public int getServerId(String serverClass)
    throws ActivationException, java.rmi.RemoteException {
    InputStream in = null;
    try {
      try {
        OutputStream out = (OutputStream)_request("getServerId", true);
        out.write_value(
          serverClass,
          stringClass == null ?
          (stringClass = classForName("java.lang.String")) :
          stringClass
        );
        in = (InputStream)_invoke(out);
        return in.read_long();
      } catch (ApplicationException ex) {
        in = (InputStream) ex.getInputStream();
        String _id = ex.getId();
        in.read_string();
        if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
          throw (com.syrorio.jbroker.api.activation.ActivationException) in.read_value(
            activationExceptionClass == null ?
            (activationExceptionClass = classForName("com.syrorio.jbroker.api.activation.ActivationException")) :
            activationExceptionClass
          );
        else
          throw new UnexpectedException(_id);
      } catch (RemarshalException e) {
        return getServerId(serverClass);
      } finally {
        _releaseReply(in);
      }
    } catch (org.omg.CORBA.SystemException ex) {
      throw Util.mapSystemException(ex);
    }
  }

  /**
   * Three ids: the implementation class followed by its two remote interfaces.
   */
  private static final String[] __ids = {
        "RMI:com.syrorio.jbroker.activation.ORBDaemon$ActivatorImpl:0000000000000000",
        "RMI:com.syrorio.jbroker.activation.ActivationMonitor:0000000000000000",
        "RMI:com.syrorio.jbroker.activation.Activator:0000000000000000"
  };

  /**
   * Lazy caches for the Class objects passed to read_value and write_value; each stays null until
   * the first call that needs it.
   */
  static Class stringArrayClass;
  static Class addressArrayClass;
  static Class activationExceptionClass;
  static Class stringClass;
  static Class byteArrayClass;
  static Class serverDescClass;
  /**
   * Returns the Class object associated
   * with the given name @param className @return _Class
   */
  static Class
  classForName( String className ) {
    try {
        return Class.forName( className );
    } catch( ClassNotFoundException cnfe ) {
        // A missing class becomes NoClassDefFoundError, an Error, so it escapes both the
        // ApplicationException and the SystemException handlers of the callers.
        throw new NoClassDefFoundError( cnfe.getMessage() );
    }
  }
}
