/*
 * Client-side RMI-IIOP proxy for the activation system interface: each method writes its arguments
 * into a CORBA request, invokes it on the remote object and reads the result from the reply. Every
 * method follows one pattern: open an output stream with _request, write the arguments, call
 * _invoke, then read the reply. A user-exception reply is turned back into ActivationException
 * when its repository id matches and into UnexpectedException otherwise. A RemarshalException
 * restarts the whole call, and CORBA system exceptions go through Util.mapSystemException. The
 * Class objects needed for value marshalling are resolved lazily through loadClass and kept in
 * static fields shared by every stub instance.
 */
package com.syrorio.jbroker.api.activation;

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
 * Extends javax.rmi.CORBA.Stub, which supplies _request, _invoke and _releaseReply through the ORB
 * delegate, and implements ActivationSystem so callers use it as a plain Java interface.
 */
public class _ActivationSystem_Stub extends Stub implements ActivationSystem
{
    /**
     * Repository id of the remote interface this stub stands for; _ids hands it to the ORB, which
     * matches it when checking whether a reference supports a type.
     */
    private static final String[] _type_ids = new String[]
        {
            "RMI:com.syrorio.jbroker.api.activation.ActivationSystem:0000000000000000"
        };
    
    /**
     * Returns the shared static array itself rather than a new one.
     */
    public String[] _ids() 
    { 
        return _type_ids; 
    }
    
    public void shutdownServer(String serverName)
        throws ActivationException, RemoteException
    {
        try 
        {
            org.omg.CORBA_2_3.portable.InputStream _in = null;
            try 
            {
                // The true flag asks for a reply, so the call is two-way and _invoke waits for the
                // server's answer.
                org.omg.CORBA_2_3.portable.OutputStream _out 
                    = (org.omg.CORBA_2_3.portable.OutputStream)
                        _request("shutdownServer", true);
                // The name is written as an RMI-IIOP value of class java.lang.String; the Class
                // object is resolved on the first call and cached in stringClass, so later calls
                // skip the lookup.
                _out.write_value(serverName, (stringClass == null) ? (stringClass=
                    loadClass("java.lang.String")) : stringClass);
                // On normal completion _invoke returns the reply stream; a user exception from the
                // server arrives instead as ApplicationException, and a request the ORB must
                // resend arrives as RemarshalException.
                _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
            } 
            catch (ApplicationException _ex) 
            {
                _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                // The exception body starts with its repository id, which read_string consumes so
                // the stream is positioned at the exception value; _id already holds the same id
                // from getId.
                _in.read_string();
                // ActivationException, matched by this IDL id, is the only user exception this
                // method declares; it is read back as a value of that class and rethrown to the
                // caller.
                if (_id.equals(
                        "IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
                    throw (ActivationException) _in.read_value(
                        (activationExceptionClass == null) ? (activationExceptionClass=
                        loadClass("com.syrorio.jbroker.api.activation.ActivationException")) : activationExceptionClass);
                // Any other user exception id is not declared here, so it surfaces as
                // UnexpectedException carrying the id as its message.
                throw new UnexpectedException(_id);
            } 
            catch (RemarshalException _ex) 
            {
                // RemarshalException means the ORB wants the request sent again; the method
                // recurses with the same argument and, being void, simply finishes once the retry
                // returns.
                shutdownServer( serverName);
            } 
            finally 
            {
                // The finally block hands the reply stream back to the ORB on every path,
                // including returns and thrown exceptions; _in is still null if no reply was
                // obtained.
                _releaseReply(_in);
            }
        } 
        catch (SystemException ex) 
        {
            // CORBA system exceptions raised anywhere in the call, including inside a retry, are
            // converted by Util.mapSystemException into the java.rmi exception form the method
            // declares.
            throw Util.mapSystemException(ex);
        }
    }

    public ServerDesc getServerDesc(String serverName)
        throws ActivationException, RemoteException
    {
        try 
        {
            org.omg.CORBA_2_3.portable.InputStream _in = null;
            try 
            {
                org.omg.CORBA_2_3.portable.OutputStream _out 
                    = (org.omg.CORBA_2_3.portable.OutputStream)
                        _request("getServerDesc", true);
                _out.write_value(serverName, (stringClass == null) ? (stringClass=
                    loadClass("java.lang.String")) : stringClass);
                _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
                // The reply body is a single ServerDesc value; its Class object is cached in
                // serverDescClass, which registerServer and setServerDesc share.
                return (ServerDesc) _in.read_value(
                    (serverDescClass == null) ? (serverDescClass=
                    loadClass("com.syrorio.jbroker.api.activation.ServerDesc")) : serverDescClass);
            } 
            catch (ApplicationException _ex) 
            {
                _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                _in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
                    throw (ActivationException) _in.read_value(
                        (activationExceptionClass == null) ? (activationExceptionClass=
                        loadClass("com.syrorio.jbroker.api.activation.ActivationException")) : activationExceptionClass);
                throw new UnexpectedException(_id);
            } 
            catch (RemarshalException _ex) 
            {
                // The retried call's result is returned directly, while the finally block still
                // releases this attempt's reply stream.
                return getServerDesc( serverName);
            } 
            finally 
            {
                _releaseReply(_in);
            }
        } 
        catch (SystemException ex) 
        {
            throw Util.mapSystemException(ex);
        }
    }

    /**
     * No application exception is declared, so this method has no ActivationException branch.
     */
    public String[] getRegisteredServers() throws RemoteException
    {
        try 
        {
            org.omg.CORBA_2_3.portable.InputStream _in = null;
            try 
            {
                // Under the Java-to-IDL mapping a getter maps to an attribute read, so the
                // operation is named _get_ plus the attribute name and carries no arguments.
                org.omg.CORBA_2_3.portable.OutputStream _out 
                    = (org.omg.CORBA_2_3.portable.OutputStream)
                        _request("_get_registeredServers", true);
                _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
                // The whole array comes back as one value; its class is loaded by its JVM binary
                // name and cached in stringArrayClass, which getActiveServers reuses.
                return (String[]) _in.read_value(
                    (stringArrayClass == null) ? (stringArrayClass=
                    loadClass("[Ljava.lang.String;")) : stringArrayClass);
            } 
            catch (ApplicationException _ex) 
            {
                _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                _in.read_string();
                // Because nothing is declared, every user exception id becomes
                // UnexpectedException.
                throw new UnexpectedException(_id);
            } 
            catch (RemarshalException _ex) 
            {
                return getRegisteredServers();
            } 
            finally 
            {
                _releaseReply(_in);
            }
        } 
        catch (SystemException ex) 
        {
            throw Util.mapSystemException(ex);
        }
    }

    public void unregisterServer(String serverName)
        throws ActivationException, RemoteException
    {
        try 
        {
            org.omg.CORBA_2_3.portable.InputStream _in = null;
            try 
            {
                org.omg.CORBA_2_3.portable.OutputStream _out 
                    = (org.omg.CORBA_2_3.portable.OutputStream)
                        _request("unregisterServer", true);
                _out.write_value(serverName, (stringClass == null) ? (stringClass=
                    loadClass("java.lang.String")) : stringClass);
                _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
            } 
            catch (ApplicationException _ex) 
            {
                _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                _in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
                    throw (ActivationException) _in.read_value(
                        (activationExceptionClass == null) ? (activationExceptionClass=
                        loadClass("com.syrorio.jbroker.api.activation.ActivationException")) : activationExceptionClass);
                throw new UnexpectedException(_id);
            } 
            catch (RemarshalException _ex) 
            {
                unregisterServer( serverName);
            } 
            finally 
            {
                _releaseReply(_in);
            }
        } 
        catch (SystemException ex) 
        {
            throw Util.mapSystemException(ex);
        }
    }

    public void shutdown(boolean kill)
        throws RemoteException
    {
        try 
        {
            org.omg.CORBA_2_3.portable.InputStream _in = null;
            try 
            {
                org.omg.CORBA_2_3.portable.OutputStream _out 
                    = (org.omg.CORBA_2_3.portable.OutputStream)_request("shutdown", true);
                // A primitive boolean is written directly with write_boolean, so no value class
                // lookup is needed.
                _out.write_boolean(kill);
                _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
            } 
            catch (ApplicationException _ex) 
            {
                _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                _in.read_string();
                throw new UnexpectedException(_id);
            } 
            catch (RemarshalException _ex) 
            {
                shutdown( kill);
            } 
            finally 
            {
                _releaseReply(_in);
            }
        } 
        catch (SystemException ex) 
        {
            throw Util.mapSystemException(ex);
        }
    }

    public void startServer(String serverName)
        throws ActivationException, RemoteException
    {
        try 
        {
            org.omg.CORBA_2_3.portable.InputStream _in = null;
            try 
            {
                org.omg.CORBA_2_3.portable.OutputStream _out 
                    = (org.omg.CORBA_2_3.portable.OutputStream)
                        _request("startServer", true);
                _out.write_value(serverName, (stringClass == null) ? (stringClass=
                    loadClass("java.lang.String")) : stringClass);
                _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
            } 
            catch (ApplicationException _ex) 
            {
                _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                _in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
                    throw (ActivationException) _in.read_value(
                        (activationExceptionClass == null) ? (activationExceptionClass=
                        loadClass("com.syrorio.jbroker.api.activation.ActivationException")) : activationExceptionClass);
                throw new UnexpectedException(_id);
            } 
            catch (RemarshalException _ex) 
            {
                startServer( serverName);
            } 
            finally 
            {
                _releaseReply(_in);
            }
        } 
        catch (SystemException ex) 
        {
            throw Util.mapSystemException(ex);
        }
    }

    /**
     * Same shape as getRegisteredServers, reading the attribute through _get_activeServers.
     */
    public String[] getActiveServers()
        throws RemoteException
    {
        try 
        {
            org.omg.CORBA_2_3.portable.InputStream _in = null;
            try 
            {
                org.omg.CORBA_2_3.portable.OutputStream _out 
                    = (org.omg.CORBA_2_3.portable.OutputStream)
                        _request("_get_activeServers", true);
                _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
                return (String[]) _in.read_value(
                    (stringArrayClass == null) ? (stringArrayClass=
                    loadClass("[Ljava.lang.String;")) : stringArrayClass);
            } 
            catch (ApplicationException _ex) 
            {
                _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                _in.read_string();
                throw new UnexpectedException(_id);
            } 
            catch (RemarshalException _ex) 
            {
                return getActiveServers();
            } 
            finally 
            {
                _releaseReply(_in);
            }
        } 
        catch (SystemException ex) 
        {
            throw Util.mapSystemException(ex);
        }
    }

    public void registerServer(ServerDesc desc)
        throws ActivationException, RemoteException
    {
        try 
        {
            org.omg.CORBA_2_3.portable.InputStream _in = null;
            try 
            {
                org.omg.CORBA_2_3.portable.OutputStream _out 
                    = (org.omg.CORBA_2_3.portable.OutputStream)
                        _request("registerServer", true);
                // The descriptor is written as a ServerDesc value using the same cached class that
                // getServerDesc reads with.
                _out.write_value(desc, (serverDescClass == null) ? (serverDescClass=
                    loadClass("com.syrorio.jbroker.api.activation.ServerDesc")) : serverDescClass);
                _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
            } 
            catch (ApplicationException _ex) 
            {
                _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                _in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
                    throw (ActivationException) _in.read_value(
                        (activationExceptionClass == null) ? (activationExceptionClass=
                        loadClass("com.syrorio.jbroker.api.activation.ActivationException")) : activationExceptionClass);
                throw new UnexpectedException(_id);
            } 
            catch (RemarshalException _ex) 
            {
                registerServer( desc);
            } 
            finally 
            {
                _releaseReply(_in);
            }
        } 
        catch (SystemException ex) 
        {
            throw Util.mapSystemException(ex);
        }
    }

    public ServerDesc setServerDesc(ServerDesc desc)
        throws ActivationException, RemoteException
    {
        try 
        {
            org.omg.CORBA_2_3.portable.InputStream _in = null;
            try 
            {
                org.omg.CORBA_2_3.portable.OutputStream _out 
                    = (org.omg.CORBA_2_3.portable.OutputStream)
                    _request("setServerDesc", true);
                _out.write_value(desc, (serverDescClass == null) ? (serverDescClass=
                    loadClass("com.syrorio.jbroker.api.activation.ServerDesc")) : serverDescClass);
                _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
                // The result is read with the same cached ServerDesc class used to write the
                // argument.
                return (ServerDesc) _in.read_value(
                    (serverDescClass == null) ? (serverDescClass=
                    loadClass("com.syrorio.jbroker.api.activation.ServerDesc")) : serverDescClass);
            } 
            catch (ApplicationException _ex) 
            {
                _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                _in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/activation/ActivationEx:1.0"))
                    throw (ActivationException) _in.read_value(
                        (activationExceptionClass == null) ? (activationExceptionClass=
                        loadClass("com.syrorio.jbroker.api.activation.ActivationException")) : activationExceptionClass);
                throw new UnexpectedException(_id);
            } 
            catch (RemarshalException _ex) 
            {
                return setServerDesc( desc);
            } 
            finally 
            { 
                _releaseReply(_in);
            }
        } 
        catch (SystemException ex) 
        {
            throw Util.mapSystemException(ex);
        }
    }
    
    /**
     * Lazily filled Class caches shared by all instances; each is set by the first call that needs
     * it, through the conditional expression at its use site.
     */
    static Class stringClass;    
    
    static Class activationExceptionClass;    

    static Class serverDescClass;
    
    static Class stringArrayClass;
    
    /**
     * Resolves a class by name through Class.forName, which uses the class loader that defined
     * this stub.
     */
    static Class loadClass(String className)
    {
        try 
        {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException ex) 
        {
            // A missing class is reported as NoClassDefFoundError, an unchecked Error, so the stub
            // methods need not declare ClassNotFoundException.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
