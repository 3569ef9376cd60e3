/*
 * Client-side RMI-IIOP proxy for a remote ManageableCollection. Every interface method first tries
 * in-process dispatch when Util.isLocal reports that the target lives in this ORB; it then calls
 * the servant directly, copying most arguments and results. Otherwise it marshals a CORBA request,
 * invokes it and unmarshals the reply. Both paths map errors the same way: methods that declare
 * ManageableException rethrow it with its own type, any other user-exception id becomes
 * UnexpectedException, and CORBA system exceptions become java.rmi exceptions through
 * Util.mapSystemException. The static Class fields are filled by loadClass on first use and shared
 * by all methods, and a RemarshalException makes a method call itself again with the same
 * arguments.
 */
package com.syrorio.jbroker.api.admin;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Extending javax.rmi.CORBA.Stub gives this class its ORB delegate, which backs the _request,
 * _invoke, _releaseReply, _servant_preinvoke and _servant_postinvoke calls used throughout.
 */
public class _ManageableCollection_Stub extends Stub implements ManageableCollection {
    /**
     * Repository ids this reference claims to support, most-derived interface first and its
     * Manageable base second; the ORB reads them through _ids when checking or narrowing the
     * reference.
     */
    private static final String[] ids = {
        "RMI:com.syrorio.jbroker.api.admin.ManageableCollection:0000000000000000",
        "RMI:com.syrorio.jbroker.api.admin.Manageable:0000000000000000"
    };
    /**
     * Class objects cached for all instances; null means not yet loaded. Each use site checks for
     * null, loads through loadClass and stores the result, so later calls reuse it for
     * _servant_preinvoke and for the stream read_value and write_value calls.
     */
    static Class manageableCollectionClass = null;
    static Class stringClass = null;
    static Class hashtableClass = null;
    static Class manageableExceptionClass = null;
    static Class stringArrayClass = null;
    static Class classArrayClass = null;
    static Class manageableClass = null;
    static Class classClass = null;
    static Class objectArrayClass = null;

    @Override
    public String[] _ids() {
        // The same static array is returned to every caller.
        return this.ids;
    }

    /**
     * Reads the name attribute. On the wire the operation is named _get_name, the IDL getter form
     * for an attribute, and it carries no arguments.
     */
    @Override
    public String getName() throws RemoteException {
        // Util.isLocal is true when the servant for this reference is reachable in the same
        // process, which lets the call skip marshalling entirely.
        if (Util.isLocal(this)) {
            // _servant_preinvoke returns null when the ORB declines local dispatch; execution then
            // falls through to the remote path below instead of failing.
            ServantObject so = _servant_preinvoke("_get_name", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    String __result = servant.getName();
                    return __result;
                } catch (Throwable ex) {
                    // The servant's exception is copied first so the caller never shares an object
                    // with the servant. getName declares only RemoteException, so the copy always
                    // goes to Util.wrapException, and whatever that returns is thrown.
                    throw Util.wrapException((Throwable) Util.copyObject(ex, this._orb()));
                } finally {
                    // Every preinvoke that returned a servant must be paired with postinvoke, so
                    // it sits in finally and also runs when the servant throws.
                    this._servant_postinvoke(so);
                }
            }
        }
        // in stays null until a reply stream exists, so the finally block may pass null to
        // _releaseReply when the request fails before any reply arrives.
        InputStream in = null;
        try {
            try {
                in = (InputStream) this._invoke((OutputStream) _request("_get_name", true));
                // The String result comes back as a value type and is read with the cached String
                // class.
                return (String) in.read_value((stringClass == null ? (stringClass = _ManageableCollection_Stub.loadClass("java.lang.String")) : stringClass));
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                // A user-exception reply starts with the exception's repository id. getId already
                // supplies it, so read_string here only moves the stream past it.
                String _id = ex.getId();
                in.read_string();
                // getName declares no user exceptions, so any id at all is reported as
                // UnexpectedException carrying that id as its message.
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                // RemarshalException means the ORB wants the request sent again, for instance
                // after a location forward. The method retries by calling itself, so each further
                // remarshal adds one level of recursion.
                String string = this.getName();
                return string;
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            // This outer catch wraps the whole exchange, so it also covers system exceptions
            // raised by _request and _invoke, and not only those raised while reading the reply.
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Sends a whole Hashtable of settings in one call. The operation returns void, so neither path
     * reads a result.
     */
    @Override
    public void setProperties(Hashtable props) throws RemoteException, ManageableException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("setProperties", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    // The table is copied before the servant sees it. This keeps pass-by-value
                    // semantics, so changes the servant makes to its Hashtable never reach the
                    // caller's object.
                    servant.setProperties((Hashtable) Util.copyObject(props, _orb()));
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable) Util.copyObject(ex, this._orb());
                    // Because setProperties declares ManageableException, a copied exception of
                    // that type is rethrown as itself; every other throwable goes through
                    // Util.wrapException.
                    if (exCopy instanceof ManageableException) {
                        throw (ManageableException) exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
                // The explicit return stops a finished local call from dropping into the remote
                // path and invoking the operation a second time.
                return;
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("setProperties", true);
                // Arguments are written between _request, which creates the stream, and _invoke,
                // which sends it. Their order must match the order in which the server reads
                // parameters.
                out.write_value(props, (hashtableClass == null ? (hashtableClass = _ManageableCollection_Stub.loadClass("java.util.Hashtable")) : hashtableClass));
                in = (InputStream) _invoke(out);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                // Only this repository id maps to ManageableException. The exception body follows
                // the id in the stream and is read as a value of the cached exception class.
                if (_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")) {
                    throw (ManageableException) in.read_value((manageableExceptionClass == null ? (manageableExceptionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableException")) : manageableExceptionClass));
                }
                // Any other user-exception id is unknown to this interface and surfaces as
                // UnexpectedException.
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                // The retry returns nothing, so after it control leaves through the finally block
                // with no reply to read.
                this.setProperties(props);
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Checks a single named property and returns a boolean, which the remote path reads as a
     * primitive with read_boolean rather than as a value type.
     */
    @Override
    public boolean isWritable(String prop) throws RemoteException, ManageableException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("isWritable", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    // On this path prop reaches the servant as the caller's own reference, while
                    // the remote path marshals it as a String value.
                    boolean __result = servant.isWritable(prop);
                    return __result;
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable) Util.copyObject(ex, this._orb());
                    if (exCopy instanceof ManageableException) {
                        throw (ManageableException) exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("isWritable", true);
                // The String argument is written as a value type, the counterpart of the
                // read_value used for String results.
                out.write_value(prop, (stringClass == null ? (stringClass = _ManageableCollection_Stub.loadClass("java.lang.String")) : stringClass));
                in = (InputStream) this._invoke(out);
                boolean __result = in.read_boolean();
                return __result;
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")) {
                    throw (ManageableException) in.read_value((manageableExceptionClass == null ? (manageableExceptionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableException")) : manageableExceptionClass));
                }
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                // The remarshal retry repeats the whole call, local check included, with the same
                // prop.
                boolean bl = this.isWritable(prop);
                return bl;
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Takes no arguments and returns a String array; on the local path the servant's array is
     * copied before it is returned, so the caller cannot alter it.
     */
    @Override
    public String[] propertyNames() throws RemoteException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("propertyNames", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    String[] __result = servant.propertyNames();
                    return (String[]) Util.copyObject(__result, this._orb());
                } catch (Throwable ex) {
                    throw Util.wrapException((Throwable) Util.copyObject(ex, this._orb()));
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                in = (InputStream) this._invoke((OutputStream) _request("propertyNames", true));
                // The array travels as a value type. Its class is loaded by binary name,
                // [Ljava.lang.String;, which is the form Class.forName expects for array types.
                return (String[]) in.read_value((stringArrayClass == null ? (stringArrayClass = _ManageableCollection_Stub.loadClass("[Ljava.lang.String;")) : stringArrayClass));
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                // propertyNames declares no user exceptions, so any user-exception reply is
                // unexpected.
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                String[] arrstring = this.propertyNames();
                return arrstring;
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Same shape as propertyNames, but the array holds Class objects, which RMI-IIOP sends by
     * value and which are read here with the cached Class[] type.
     */
    @Override
    public Class[] propertyTypes() throws RemoteException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("propertyTypes", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    Class[] __result = servant.propertyTypes();
                    // The copy keeps the caller's array separate from the servant's.
                    return (Class[]) Util.copyObject(__result, this._orb());
                } catch (Throwable ex) {
                    throw Util.wrapException((Throwable) Util.copyObject(ex, this._orb()));
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                in = (InputStream) this._invoke((OutputStream) _request("propertyTypes", true));
                return (Class[]) in.read_value((classArrayClass == null ? (classArrayClass = _ManageableCollection_Stub.loadClass("[Ljava.lang.Class;")) : classArrayClass));
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                Class[] arrclass = this.propertyTypes();
                return arrclass;
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Takes a name and returns a Manageable, or throws ManageableException.
     */
    @Override
    public Manageable getManageable(String name) throws ManageableException, RemoteException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("getManageable", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    Manageable __result = servant.getManageable(name);
                    // Locally the result goes through Util.copyObject before it is returned, like
                    // the other object results.
                    return (Manageable) Util.copyObject(__result, this._orb());
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable) Util.copyObject(ex, this._orb());
                    if (exCopy instanceof ManageableException) {
                        throw (ManageableException) exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("getManageable", true);
                out.write_value(name, (stringClass == null ? (stringClass = _ManageableCollection_Stub.loadClass("java.lang.String")) : stringClass));
                in = (InputStream) this._invoke(out);
                // Unlike the other results, this one is read with read_Object, as an object
                // reference for the Manageable interface, so the caller gets a reference to a
                // remote object rather than a serialized value.
                Manageable __result = (Manageable) in.read_Object((manageableClass == null ? (manageableClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.Manageable")) : manageableClass));
                return __result;
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                // The same id check as in setProperties; the id must match exactly, including
                // case, or the exception becomes UnexpectedException.
                if (_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")) {
                    throw (ManageableException) in.read_value((manageableExceptionClass == null ? (manageableExceptionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableException")) : manageableExceptionClass));
                }
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                Manageable _result = this.getManageable(name);
                return _result;
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Returns the Class for one named property; the remote reply carries it as a value type read
     * with the cached Class class.
     */
    @Override
    public Class getPropertyType(String prop) throws RemoteException, ManageableException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("getPropertyType", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    Class __result = servant.getPropertyType(prop);
                    return __result;
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable) Util.copyObject(ex, this._orb());
                    if (exCopy instanceof ManageableException) {
                        throw (ManageableException) exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("getPropertyType", true);
                out.write_value(prop, (stringClass == null ? (stringClass = _ManageableCollection_Stub.loadClass("java.lang.String")) : stringClass));
                in = (InputStream) this._invoke(out);
                // The Class value is cast from the Serializable that read_value returns.
                Class __result = (Class) in.read_value((classClass == null ? (classClass = _ManageableCollection_Stub.loadClass("java.lang.Class")) : classClass));
                return __result;
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")) {
                    throw (ManageableException) in.read_value((manageableExceptionClass == null ? (manageableExceptionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableException")) : manageableExceptionClass));
                }
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                Class class_ = this.getPropertyType(prop);
                return class_;
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Same pattern as propertyNames under the operation name list; both share the cached String[]
     * class and declare no user exceptions.
     */
    @Override
    public String[] list() throws RemoteException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("list", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    String[] __result = servant.list();
                    return (String[]) Util.copyObject(__result, this._orb());
                } catch (Throwable ex) {
                    throw Util.wrapException((Throwable) Util.copyObject(ex, this._orb()));
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                in = (InputStream) this._invoke((OutputStream) _request("list", true));
                // An empty or null array from the server is returned exactly as it was read.
                return (String[]) in.read_value((stringArrayClass == null ? (stringArrayClass = _ManageableCollection_Stub.loadClass("[Ljava.lang.String;")) : stringArrayClass));
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                String[] arrstring = this.list();
                return arrstring;
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Reads one property whose type is known only at run time, so the remote value travels as a
     * CORBA any instead of a typed value.
     */
    @Override
    public Object getProperty(String prop) throws RemoteException, ManageableException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("getProperty", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    Object __result = servant.getProperty(prop);
                    // The servant's value is copied so the caller gets its own object even when
                    // the servant keeps a live reference to it.
                    return Util.copyObject(__result, this._orb());
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable) Util.copyObject(ex, this._orb());
                    if (exCopy instanceof ManageableException) {
                        throw (ManageableException) exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("getProperty", true);
                out.write_value(prop, (stringClass == null ? (stringClass = _ManageableCollection_Stub.loadClass("java.lang.String")) : stringClass));
                in = (InputStream) this._invoke(out);
                // Util.readAny decodes the any from the reply and returns the Java object inside
                // it, which is why the declared return type is simply Object.
                return Util.readAny(in);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")) {
                    throw (ManageableException) in.read_value((manageableExceptionClass == null ? (manageableExceptionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableException")) : manageableExceptionClass));
                }
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                Object _result = this.getProperty(prop);
                return _result;
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Sets one property to a value of any type; like setProperties it returns nothing and may
     * throw ManageableException.
     */
    @Override
    public void setProperty(String prop, Object value) throws RemoteException, ManageableException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("setProperty", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    // Both arguments are copied in a single Util.copyObjects call, which keeps
                    // shared references between them shared in the copies. For example, if value
                    // were the same object as prop, both copies would point to one new object.
                    Object[] copies = Util.copyObjects((Object[])new Object[]{prop, value}, this._orb());
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    servant.setProperty((String) copies[0], copies[1]);
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable) Util.copyObject(ex, this._orb());
                    if (exCopy instanceof ManageableException) {
                        throw (ManageableException) exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
                // Return here, or the local call would continue into the remote path and set the
                // property twice.
                return;
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("setProperty", true);
                // The name is written first as a String value and the value second.
                out.write_value(prop, (stringClass == null ? (stringClass = _ManageableCollection_Stub.loadClass("java.lang.String")) : stringClass));
                // Util.writeAny wraps the value in an any, with its type code, so that any Java
                // type the ORB can encode can be sent.
                Util.writeAny(out, value);
                in = (InputStream) this._invoke(out);
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")) {
                    throw (ManageableException) in.read_value((manageableExceptionClass == null ? (manageableExceptionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableException")) : manageableExceptionClass));
                }
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                // The retry resends both arguments unchanged.
                this.setProperty(prop, value);
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    /**
     * Batch form of getProperty: an array of names goes out and an Object array comes back, both
     * passed by value.
     */
    @Override
    public Object[] getProperties(String[] props) throws RemoteException, ManageableException {
        if (Util.isLocal(this)) {
            ServantObject so = _servant_preinvoke("getProperties", manageableCollectionClass == null ? manageableCollectionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableCollection") : manageableCollectionClass);
            if (so != null) {
                try {
                    ManageableCollection servant = (ManageableCollection) so.servant;
                    // The names are copied before the servant sees them and the result is copied
                    // before the caller does, so neither side can change the other's array.
                    Object[] __result = servant.getProperties((String[]) Util.copyObject(props, this._orb()));
                    return (Object[]) Util.copyObject(__result, this._orb());
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable) Util.copyObject(ex, this._orb());
                    if (exCopy instanceof ManageableException) {
                        throw (ManageableException) exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        InputStream in = null;
        try {
            try {
                OutputStream out = (OutputStream) _request("getProperties", true);
                // The whole names array is written as one String[] value, not as separate strings.
                out.write_value(props, (stringArrayClass == null ? (stringArrayClass = _ManageableCollection_Stub.loadClass("[Ljava.lang.String;")) : stringArrayClass));
                in = (InputStream) this._invoke(out);
                // Values come back as one Object[] value type, not as individual anys as
                // getProperty reads them.
                return (Object[]) in.read_value((objectArrayClass == null ? (objectArrayClass = _ManageableCollection_Stub.loadClass("[Ljava.lang.Object;")) : objectArrayClass));
            } catch (ApplicationException ex) {
                in = (InputStream) ex.getInputStream();
                String _id = ex.getId();
                in.read_string();
                if (_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")) {
                    // The ManageableException body is read only after read_string has moved the
                    // stream past the id.
                    throw (ManageableException) in.read_value((manageableExceptionClass == null ? (manageableExceptionClass = _ManageableCollection_Stub.loadClass("com.syrorio.jbroker.api.admin.ManageableException")) : manageableExceptionClass));
                }
                throw new UnexpectedException(_id);
            } catch (RemarshalException remarshal) {
                Object[] arrobject = this.getProperties(props);
                return arrobject;
            } finally {
                this._releaseReply(in);
            }
        }
        catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

     /**
      * Resolves a class by name with Class.forName. A ClassNotFoundException is turned into
      * NoClassDefFoundError, an unchecked error carrying the original message, so the lazy-load
      * expressions at each call site need no checked-exception handling.
      */
     static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
