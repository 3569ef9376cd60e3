/*
 * Client-side proxy for the naming registry over RMI-IIOP, implementing Registry and Heartbeat.
 * Each method first asks Util.isLocal whether the servant lives in this ORB; if so, it calls the
 * RegistryImpl servant directly and passes arguments, results and exceptions through
 * Util.copyObject(s) to keep pass-by-value semantics. Otherwise it writes the arguments into a
 * request, invokes it and reads the reply. A declared application exception arrives as a
 * repository id string followed by the exception value; ids that don't match a declared exception
 * become UnexpectedException. RemarshalException makes the method call itself again, and a CORBA
 * SystemException is turned into a remote exception by Util.mapSystemException.
 */
package com.syrorio.jbroker.naming;

import com.syrorio.jbroker.util.Heartbeat;

import java.rmi.UnexpectedException;
import java.rmi.registry.Registry;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Stub that the ORB hands out for a remote RegistryImpl; it holds no registry state of its own,
 * only the delegate inherited from Stub.
 */
public class _RegistryImpl_Stub extends Stub implements Registry, Heartbeat
{
    /**
     * Repository ids of the remote interfaces, with the implementation class first; the same three
     * ids appear in _RegistryImpl_Tie.
     */
    private static final String[] __ids = {
        "RMI:com.syrorio.jbroker.naming.RegistryImpl:0000000000000000",
        "RMI:com.syrorio.jbroker.util.Heartbeat:0000000000000000",
        "RMI:java.rmi.registry.Registry:0000000000000000"
    };
    
    /**
     * Hands out the shared static array itself, so callers must not modify it.
     */
    public String[] _ids() { return __ids; }

    /**
     * Lazily filled Class caches used in the ternaries below; they are not synchronized, so two
     * first calls may both run classForName, and both store the Class for the same name.
     */
    static Class registryImplClass;
    static Class stringClass;
    static Class remoteClass;
    static Class notBoundExceptionClass;
    static Class alreadyBoundExceptionClass;
    /**
     * Filled from the array descriptor "[Ljava.lang.String;" so that list can read a String[]
     * value.
     */
    static Class stringArrayClass;

    /**
     * Returns the Remote bound to name, either by calling the servant in this ORB or by sending a
     * "lookup" request and reading an object reference back.
     */
    public java.rmi.Remote lookup(String name)
        throws java.rmi.RemoteException, java.rmi.NotBoundException, java.rmi.AccessException
    {
        // Same-ORB shortcut; if it doesn't apply, or preinvoke yields no servant, control falls
        // through to the remote path below.
        if (Util.isLocal(this)) {
            // The class argument is the type the servant must have for the local call; a null
            // result means the local call can't be made here.
            ServantObject so = 
                _servant_preinvoke("lookup",
                                   (registryImplClass==null ?
                                    (registryImplClass = classForName("com.syrorio.jbroker.naming.RegistryImpl")) :
                                    registryImplClass));
            if (so != null) {
                try {
                    // The result is copied before it is returned, so the caller gets the same kind
                    // of copy a remote call would give.
                    return 
                        (java.rmi.Remote) 
                        Util.copyObject
                        (((RegistryImpl) so.servant).lookup(name),
                         _orb());
                } catch (Throwable e) {
                    // The thrown exception is copied too; only the declared NotBoundException is
                    // rethrown as it is, and anything else goes through Util.wrapException.
                    Throwable e_ = (Throwable) Util.copyObject(e, _orb());
                    if (e_ instanceof java.rmi.NotBoundException) {
                        throw (java.rmi.NotBoundException) e_;
                    } else {
                        throw Util.wrapException(e_);
                    }
                } finally {
                    // Runs on return and on every throw, so each successful preinvoke is paired
                    // with exactly one postinvoke.
                    _servant_postinvoke(so);
                }
            }
        }
        // Starts as null so the finally block can release safely even when _invoke fails before a
        // reply stream exists.
        InputStream in = null;
        try {
            try {
                // The true flag marks the request as expecting a response, which the return value
                // needs.
                OutputStream out = (OutputStream) _request("lookup", true);
                out.write_value(name, 
                                (stringClass==null ?
                                 (stringClass=classForName("java.lang.String"))
                                 :stringClass));
                in = (InputStream) _invoke(out);
                // read_Object with the Remote class gives back an object reference or stub, not a
                // copy of the servant.
                return (java.rmi.Remote) in.read_Object((remoteClass==null?
                                                         (remoteClass=classForName("java.rmi.Remote"))
                                                         :remoteClass));
            } catch (ApplicationException e) {
                in = (InputStream) e.getInputStream();
                // The exception stream begins with the repository id string, which is read and
                // skipped before the exception value; _RegistryImpl_Tie writes them in that order.
                String id = e.getId();
                in.read_string();
                // Only the NotBoundException id is declared for lookup; for any other id the body
                // is left unread and UnexpectedException carries the id.
                if (id.equals("IDL:java/rmi/NotBoundEx:1.0")) {
                    throw (java.rmi.NotBoundException) 
                        in.read_value((notBoundExceptionClass==null ?
                                       (notBoundExceptionClass=classForName("java.rmi.NotBoundException"))
                                       :notBoundExceptionClass));
                } else {
                    throw new UnexpectedException(id);
                }
            } catch (RemarshalException e) {
                // Retries the whole call, local check included; in is still null here because
                // _invoke threw before returning a stream.
                return lookup(name);
            } finally {
                // Returns the reply stream to the ORB after the value or exception has been read
                // out of it.
                _releaseReply(in);
            }
        } catch (SystemException e) {
            // Reached for CORBA system exceptions from either path, including those thrown inside
            // the nested try.
            throw Util.mapSystemException(e);
        }
    }

    /**
     * Binds obj under name; a name that is already bound is reported as AlreadyBoundException on
     * both the local and the remote path.
     */
    public void bind(String name, java.rmi.Remote obj)
        throws java.rmi.RemoteException, java.rmi.AlreadyBoundException, java.rmi.AccessException
    {
        if (Util.isLocal(this)) {
            ServantObject so = 
                _servant_preinvoke("bind",
                                   (registryImplClass==null ?
                                    (registryImplClass = classForName("com.syrorio.jbroker.naming.RegistryImpl")) :
                                    registryImplClass));
            if (so != null) {
                try {
                    // Both arguments are copied in one call, so sharing between name and obj is
                    // kept the way RMI pass-by-value needs.
                    Object[] args = new Object[] {name, obj};
                    args = Util.copyObjects(args, _orb());
                    ((RegistryImpl) so.servant).bind
                        ((String) args[0], (java.rmi.Remote) args[1]);
                } catch (Throwable e) {
                    Throwable e_ = (Throwable) Util.copyObject(e, _orb());
                    // AlreadyBoundException is the only checked exception that comes back
                    // unwrapped.
                    if (e_ instanceof java.rmi.AlreadyBoundException) {
                        throw (java.rmi.AlreadyBoundException) e_;
                    } else {
                        throw Util.wrapException(e_);
                    }
                } finally {
                    _servant_postinvoke(so);
                }
                // Needed so that a successful local bind doesn't go on to send the remote request
                // as well.
                return;
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("bind", true);
                out.write_value(name,
                                (stringClass==null ?
                                 (stringClass=classForName("java.lang.String"))
                                 :stringClass));
                // Writes obj as a CORBA object reference rather than as a serialized value.
                Util.writeRemoteObject(out, obj);
                in = (InputStream) _invoke(out);
            } catch (ApplicationException e) {
                in = (InputStream) e.getInputStream();
                String id = e.getId();
                in.read_string();
                // An AlreadyBoundException id is rebuilt from the body; any other id becomes
                // UnexpectedException.
                if (id.equals("IDL:java/rmi/AlreadyBoundEx:1.0")) {
                    throw (java.rmi.AlreadyBoundException)
                        in.read_value((alreadyBoundExceptionClass==null ?
                                       (alreadyBoundExceptionClass=classForName("java.rmi.AlreadyBoundException"))
                                       :alreadyBoundExceptionClass));
                } else {
                    throw new UnexpectedException(id);
                }
            } catch (RemarshalException e) {
                // Retries the bind after a remarshal request; the method is void, so there is
                // nothing to return.
                bind(name, obj);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        }
    }

    /**
     * Removes the binding for name; NotBoundException is the declared failure on both paths.
     */
    public void unbind(String name)
        throws java.rmi.RemoteException, java.rmi.NotBoundException, java.rmi.AccessException
    {
        if (Util.isLocal(this)) {
            ServantObject so = 
                _servant_preinvoke("unbind",
                                   (registryImplClass==null ?
                                    (registryImplClass = classForName("com.syrorio.jbroker.naming.RegistryImpl")) :
                                    registryImplClass));
            // name is passed to the servant without a copy; strings are immutable, so nothing can
            // be changed through it.
            if (so != null) {
                try {
                    ((RegistryImpl) so.servant).unbind(name);
                } catch (Throwable e) {
                    Throwable e_ = (Throwable) Util.copyObject(e, _orb());
                    if (e_ instanceof java.rmi.NotBoundException) {
                        throw (java.rmi.NotBoundException) e_;
                    } else {
                        throw Util.wrapException(e_);
                    }
                } finally {
                    _servant_postinvoke(so);
                }
                // Stops the remote request from being sent after a successful local unbind.
                return;
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("unbind", true);
                out.write_value(name,
                                (stringClass==null ?
                                 (stringClass=classForName("java.lang.String"))
                                 :stringClass));
                in = (InputStream) _invoke(out);
            } catch (ApplicationException e) {
                in = (InputStream) e.getInputStream();
                String id = e.getId();
                in.read_string();
                // The NotBoundException id matches what the tie writes for unbind; any other id
                // becomes UnexpectedException.
                if (id.equals("IDL:java/rmi/NotBoundEx:1.0")) {
                    throw (java.rmi.NotBoundException)
                        in.read_value((notBoundExceptionClass==null ?
                                       (notBoundExceptionClass=classForName("java.rmi.NotBoundException"))
                                       :notBoundExceptionClass));
                } else {
                    throw new UnexpectedException(id);
                }
            } catch (RemarshalException e) {
                unbind(name);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        }
    }

    /**
     * Heartbeat check; on the wire it is the "_get_alive" operation, the getter name for a boolean
     * alive attribute, used on both the local and the remote path.
     */
    public boolean isAlive()
        throws java.rmi.RemoteException
    {
        if (Util.isLocal(this)) {
            ServantObject so = 
                _servant_preinvoke("_get_alive",
                                   (registryImplClass==null ?
                                    (registryImplClass = classForName("com.syrorio.jbroker.naming.RegistryImpl")) :
                                    registryImplClass));
            if (so != null) {
                try {
                    return ((RegistryImpl) so.servant).isAlive();
                } catch (Throwable e) {
                    // isAlive declares no application exception, so every throwable is copied and
                    // wrapped.
                    throw Util.wrapException((Throwable) Util.copyObject(e, _orb()));
                } finally {
                    _servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("_get_alive", true);
                in = (InputStream) _invoke(out);
                // The reply body is just the boolean the tie writes.
                return in.read_boolean();
            } catch (ApplicationException e) {
                in = (InputStream) e.getInputStream();
                String id = e.getId();
                in.read_string();
                // With no declared exceptions, any application exception id is unexpected.
                throw new UnexpectedException(id);
            } catch (RemarshalException e) {
                return isAlive();
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        }
    }

    /**
     * Replaces any existing binding for name, so unlike bind it declares no AlreadyBoundException.
     */
    public void rebind(String name, java.rmi.Remote obj)
        throws java.rmi.RemoteException, java.rmi.AccessException
    {
        if (Util.isLocal(this)) {
            ServantObject so = 
                _servant_preinvoke("rebind",
                                   (registryImplClass==null ?
                                    (registryImplClass = classForName("com.syrorio.jbroker.naming.RegistryImpl")) :
                                    registryImplClass));
            if (so != null) {
                try {
                    Object[] args = new Object[] {name, obj};
                    args = Util.copyObjects(args, _orb());
                    ((RegistryImpl) so.servant).rebind
                        ((String) args[0], (java.rmi.Remote) args[1]);
                } catch (Throwable e) {
                    throw Util.wrapException((Throwable)Util.copyObject(e, _orb()));
                } finally {
                    _servant_postinvoke(so);
                }
                // Stops the remote request from being sent after a successful local rebind.
                return;
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("rebind", true);
                out.write_value(name, 
                                (stringClass==null ?
                                 (stringClass=classForName("java.lang.String"))
                                 :stringClass));
                Util.writeRemoteObject(out, obj);
                in = (InputStream) _invoke(out);
            } catch (ApplicationException e) {
                in = (InputStream) e.getInputStream();
                String id = e.getId();
                in.read_string();
                // rebind declares no application exceptions, so every id is reported as
                // unexpected.
                throw new UnexpectedException(id);
            } catch (RemarshalException e) {
                rebind(name, obj);
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        }
    }

    /**
     * Returns the bound names as a String[], read as a value on the remote path.
     */
    public String[] list()
        throws java.rmi.RemoteException, java.rmi.AccessException
    {
        if (Util.isLocal(this)) {
            ServantObject so = 
                _servant_preinvoke("list",
                                   (registryImplClass==null ?
                                    (registryImplClass = classForName("com.syrorio.jbroker.naming.RegistryImpl")) :
                                    registryImplClass));
            if (so != null) {
                try {
                    // The array from the servant is copied, so the caller can't change the array
                    // the servant returned.
                    return
                        (String[]) Util.copyObject
                        (((RegistryImpl) so.servant).list(), _orb());
                } catch (Throwable e) {
                    throw Util.wrapException((Throwable)Util.copyObject(e, _orb()));
                } finally {
                    _servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("list", true);
                in = (InputStream) _invoke(out);
                // The array is read as a value of the cached String[] class, matching the tie's
                // write_value.
                return (String[]) 
                    in.read_value((stringArrayClass==null ?
                                   (stringArrayClass=classForName("[Ljava.lang.String;"))
                                   :stringArrayClass));
            } catch (ApplicationException e) {
                in = (InputStream) e.getInputStream();
                String id = e.getId();
                in.read_string();
                // list declares no application exceptions, so any id becomes UnexpectedException.
                throw new UnexpectedException(id);
            } catch (RemarshalException e) {
                // Retries after a remarshal request and returns the new result.
                return list();
            } finally {
                _releaseReply(in);
            }
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so lookups can sit inside
     * the caching ternaries without try blocks.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
