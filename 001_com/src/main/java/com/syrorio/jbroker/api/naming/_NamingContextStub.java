/*
 * Client-side proxy for a naming context: each operation either calls a servant in the same
 * process or sends a two-way request to a remote object and decodes the reply. Every method first
 * asks its delegate whether the target is local; if so, it borrows the servant through
 * _servant_preinvoke, casts it to NamingContextOperations, calls the same operation, and always
 * hands it back with _servant_postinvoke. When no local servant is handed out, the method writes
 * its arguments to a request stream in a fixed order, invokes it, and reads results from the
 * reply. Declared user exceptions are rebuilt by matching repository ids, and a RemarshalException
 * makes the method call itself again. The only shared state is the static type-id array and the
 * lazily cached operations class that all local calls pass to _servant_preinvoke.
 */
package com.syrorio.jbroker.api.naming;

import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;

public class _NamingContextStub extends ObjectImpl implements NamingContext {
    /**
     * Repository ids this proxy claims to support, returned by _ids; the ORB uses such a list to
     * answer type checks such as is_a without a remote call.
     */
    private static final String[] ids = {
            "IDL:com/syrorio/jbroker/api/naming/NamingContext:1.0",
            "IDL:omg.org/CosNaming/NamingContext:1.0",
            "IDL:omg.org/CosNaming/NamingContextExt:1.0"};
    /**
     * Cached Class for NamingContextOperations, filled on the first local call by whichever method
     * runs first and reused by the rest; it stays null until some operation takes the local
     * branch.
     */
    static Class namingContextOperationsClass;

    /**
     * No setup is done here; the delegate must be attached later through ObjectImpl._set_delegate,
     * since every method calls _get_delegate first and ObjectImpl throws BAD_OPERATION when none
     * is set.
     */
    public _NamingContextStub() {
    }

    public void bind(NameComponent nc[], org.omg.CORBA.Object obj) throws
            NotFound, CannotProceed, InvalidName, AlreadyBound {
        // Local check: when the target object lives in this ORB's process, the call can skip
        // marshalling entirely.
        if (_get_delegate().is_local(this)) {
            // The operation name and the expected servant class let the ORB decide whether to hand
            // out the servant; the ternary loads and caches the class only when the field is still
            // null.
            ServantObject servanto = _servant_preinvoke("bind",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            // A null result means the ORB declined a direct call (for example the servant is not
            // of the expected type), so control drops through to the remote path below.
            if (servanto != null) {
                try {
                    ((NamingContextOperations) servanto.servant).
                            bind(nc, obj);
                } finally {
                    // Runs even when the servant throws NotFound or another declared exception, so
                    // the borrowed servant is always returned before the exception propagates
                    // unchanged.
                    _servant_postinvoke(servanto);
                }
                // Without this return a void operation would fall through and also send the same
                // request remotely, performing the bind twice.
                return;
            }
        }
        // Kept outside the try so the finally block can release whichever stream ends up holding
        // the reply, normal or exceptional.
        org.omg.CORBA.portable.InputStream in = null;
        try {
            // The true flag asks for a response, so _invoke below blocks until the server replies
            // or raises.
            org.omg.CORBA.portable.OutputStream out = _request("bind", true);
            // Arguments must be written in the order the server reads them: the name sequence
            // first, then the object reference.
            org.omg.CosNaming.NameHelper.write(out, nc);
            out.write_Object(obj);
            in = _invoke(out);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            // The repository id of the user exception the server raised; it is compared against
            // each declared exception's helper id in turn.
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.read(in);
            }
            // Any id that matches none of the declared exceptions is reported as a CORBA UNKNOWN
            // system exception carrying that id as its message.
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // The ORB asks for the request to be rebuilt (for example after a forward), so the
            // whole operation, including the local check, is retried with the same arguments.
            bind(nc, obj);
        } finally {
            // Releases the reply stream back to the ORB; in is still null if the request failed
            // before any reply arrived or the remarshal branch ran.
            _releaseReply(in);
        }
    }

    public void bind_context(NameComponent nc[], org.omg.CosNaming.NamingContext ctx) throws
            NotFound, CannotProceed, InvalidName, AlreadyBound {
        // Same local-then-remote flow as bind, but the second argument is a naming context rather
        // than a plain object reference.
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("bind_context",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);

            if (servanto != null) {
                try {
                    ((NamingContextOperations) servanto.servant).bind_context(nc, ctx);
                } finally {
                    _servant_postinvoke(servanto);
                }
                return;
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("bind_context", true);
            org.omg.CosNaming.NameHelper.write(out, nc);
            // The context is marshalled through NamingContextHelper rather than write_Object; the
            // name sequence must still precede it.
            org.omg.CosNaming.NamingContextHelper.write(out, ctx);
            in = _invoke(out);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries bind_context from the start when the ORB requests remarshalling.
            bind_context(nc, ctx);
        } finally {
            _releaseReply(in);
        }
    }

    public void rebind(NameComponent nc[], org.omg.CORBA.Object obj) throws
            NotFound, CannotProceed, InvalidName {
        // Replaces any existing binding, so unlike bind its declared exceptions do not include
        // AlreadyBound.
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("rebind",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    ((NamingContextOperations) servanto.servant).
                            rebind(nc, obj);
                } finally {
                    _servant_postinvoke(servanto);
                }
                return;
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("rebind", true);
            org.omg.CosNaming.NameHelper.write(out, nc);
            out.write_Object(obj);
            in = _invoke(out);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            // AlreadyBound is not checked for rebind, so a server raising it would surface here as
            // UNKNOWN.
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            rebind(nc, obj);
        } finally {
            _releaseReply(in);
        }
    }

    public void rebind_context(NameComponent nc[], org.omg.CosNaming.NamingContext ctx) throws
            NotFound, CannotProceed, InvalidName {
        // Context variant of rebind; the flow mirrors bind_context apart from the omitted
        // AlreadyBound case.
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("rebind_context",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    ((NamingContextOperations) servanto.servant).rebind_context(nc, ctx);
                } finally {
                    _servant_postinvoke(servanto);
                }
                return;
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("rebind_context", true);
            org.omg.CosNaming.NameHelper.write(out, nc);
            org.omg.CosNaming.NamingContextHelper.write(out, ctx);
            in = _invoke(out);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries rebind_context from the start when the ORB requests remarshalling.
            rebind_context(nc, ctx);
        } finally {
            _releaseReply(in);
        }
    }

    public org.omg.CORBA.Object resolve(NameComponent nc[]) throws NotFound,
            CannotProceed, InvalidName {
        // Value-returning operations return straight from the servant call, so no separate return
        // is needed to stop the remote path.
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("resolve",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    // The finally block still runs after this return, so the servant is released
                    // before the value reaches the caller.
                    return ((NamingContextOperations) servanto.servant).resolve(nc);
                } finally {
                    _servant_postinvoke(servanto);
                }
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("resolve", true);
            org.omg.CosNaming.NameHelper.write(out, nc);
            in = _invoke(out);
            // The reply body holds only the resolved object reference, which is read and returned.
            org.omg.CORBA.Object result = in.read_Object();
            return result;
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // The retried call's result is returned directly; the finally block of this attempt
            // still releases its own reply stream.
            org.omg.CORBA.Object obj = resolve(nc);
            return obj;
        } finally {
            _releaseReply(in);
        }
    }

    public void unbind(NameComponent nc[]) throws NotFound, CannotProceed,
            InvalidName {
        // Removes a binding; the local path and exception mapping follow the same pattern as
        // resolve but nothing is returned.
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("unbind",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    ((NamingContextOperations) servanto.servant).
                            unbind(nc);
                } finally {
                    _servant_postinvoke(servanto);
                }
                return;
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("unbind", true);
            // Only the name sequence is sent; the reply carries no body on success.
            org.omg.CosNaming.NameHelper.write(out, nc);
            in = _invoke(out);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries unbind from the start when the ORB requests remarshalling.
            unbind(nc);
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Results come back through the two holders rather than a return value: the first batch of
     * bindings and an iterator for the rest.
     */
    public void list(int i, BindingListHolder bindinglistholder,
                     BindingIteratorHolder bindingiteratorholder) {
        // In the local case the servant fills the holders itself; the return after it prevents a
        // second, remote list call.
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("list",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    ((NamingContextOperations) servanto.servant).list(
                            i, bindinglistholder, bindingiteratorholder);
                } finally {
                    _servant_postinvoke(servanto);
                }
                return;
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("list", true);
            // The int is written as an IDL unsigned long, so a negative count such as -1 is seen
            // by the server as 4294967295.
            out.write_ulong(i);
            in = _invoke(out);
            // The binding list must be read before the iterator because the reply carries them in
            // that order.
            bindinglistholder.value = org.omg.CosNaming.BindingListHelper.read(in);
            bindingiteratorholder.value = org.omg.CosNaming.BindingIteratorHelper.read(in);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            // No user exceptions are declared for list, so every application exception becomes
            // UNKNOWN.
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries list with the same holders, which the retried call fills.
            list(i, bindinglistholder, bindingiteratorholder);
        } finally {
            _releaseReply(in);
        }
    }

    public org.omg.CosNaming.NamingContext new_context() {
        // Creates an unbound context; there are no arguments and no user exceptions to map.
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("new_context",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    return ((NamingContextOperations) servanto.servant).new_context();
                } finally {
                    _servant_postinvoke(servanto);
                }
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("new_context", true);
            in = _invoke(out);
            // The reply holds a single naming-context reference, narrowed by NamingContextHelper.
            org.omg.CosNaming.NamingContext result = org.omg.CosNaming.NamingContextHelper.read(in);
            return result;
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            // No user exceptions are declared for new_context, so any application exception
            // becomes UNKNOWN.
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries new_context and returns whatever the retried call produces.
            org.omg.CosNaming.NamingContext ctx = new_context();
            return ctx;
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Creates a context and binds it under the given name in one request, returning the new
     * context.
     */
    public org.omg.CosNaming.NamingContext bind_new_context(NameComponent nc[]) throws
            NotFound, AlreadyBound, CannotProceed, InvalidName {
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("bind_new_context",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    return ((NamingContextOperations) servanto.servant).bind_new_context(nc);
                } finally {
                    _servant_postinvoke(servanto);
                }
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("bind_new_context", true);
            org.omg.CosNaming.NameHelper.write(out, nc);
            in = _invoke(out);
            org.omg.CosNaming.NamingContext ctx = org.omg.CosNaming.NamingContextHelper.read(in);
            return ctx;
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            // The ids are distinct, so checking AlreadyBound before CannotProceed here gives the
            // same result as the order used by bind.
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries bind_new_context and returns whatever the retried call produces.
            org.omg.CosNaming.NamingContext result = bind_new_context(nc);
            return result;
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Asks the target context to destroy itself; no arguments are sent and no body is expected
     * back.
     */
    public void destroy() throws NotEmpty {
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("destroy",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    ((NamingContextOperations) servanto.servant).
                            destroy();
                } finally {
                    _servant_postinvoke(servanto);
                }
                return;
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("destroy", true);
            in = _invoke(out);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            // NotEmpty is the only declared exception here; anything else becomes UNKNOWN.
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotEmptyHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotEmptyHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries destroy from the start when the ORB requests remarshalling.
            destroy();
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Converts a name sequence to its string form, either on the local servant or on the server.
     */
    public String to_string(NameComponent nc[]) throws InvalidName {
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("to_string",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    return ((NamingContextOperations) servanto.servant).
                            to_string(nc);
                } finally {
                    _servant_postinvoke(servanto);
                }
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("to_string", true);
            org.omg.CosNaming.NameHelper.write(out, nc);
            in = _invoke(out);
            // The reply body is a single string holding the stringified name.
            String result = in.read_string();
            return result;
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries to_string and returns whatever the retried call produces.
            String s = to_string(nc);
            return s;
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Inverse of to_string: sends one string and receives a name sequence.
     */
    public NameComponent[] to_name(String s) throws InvalidName {
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("to_name",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    return ((NamingContextOperations) servanto.servant).to_name(s);
                } finally {
                    _servant_postinvoke(servanto);
                }
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("to_name", true);
            out.write_string(s);
            in = _invoke(out);
            // The reply is decoded as a full name sequence through NameHelper.
            NameComponent _result[] = org.omg.CosNaming.NameHelper.read(in);
            return _result;
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries to_name and returns whatever the retried call produces.
            NameComponent compt[] = to_name(s);
            return compt;
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Builds a URL string from an address and a stringified name; it is the only operation that
     * can raise InvalidAddress.
     */
    public String to_url(String address, String name) throws InvalidAddress,
            InvalidName {
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("to_url",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    return ((NamingContextOperations) servanto.servant).to_url(address, name);
                } finally {
                    _servant_postinvoke(servanto);
                }
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("to_url", true);
            // Address is written before name, matching the parameter order the server reads.
            out.write_string(address);
            out.write_string(name);
            in = _invoke(out);
            String result = in.read_string();
            return result;
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            // InvalidAddress comes from the NamingContextExt exception package, unlike the other
            // exceptions mapped in this class.
            if (idx.equals(org.omg.CosNaming.NamingContextExtPackage.InvalidAddressHelper.id())) {
                throw org.omg.CosNaming.NamingContextExtPackage.InvalidAddressHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries to_url and returns whatever the retried call produces.
            String s = to_url(address, name);
            return s;
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Resolves a name given in string form; the server does the parsing, so only the raw string
     * travels.
     */
    public org.omg.CORBA.Object resolve_str(String s) throws NotFound,
            CannotProceed, InvalidName {
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("resolve_str",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    return ((NamingContextOperations) servanto.servant).
                            resolve_str(s);
                } finally {
                    _servant_postinvoke(servanto);
                }
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("resolve_str", true);
            out.write_string(s);
            in = _invoke(out);
            // The reply body is the resolved object reference.
            org.omg.CORBA.Object result = in.read_Object();
            return result;
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries resolve_str and returns whatever the retried call produces.
            org.omg.CORBA.Object obj = resolve_str(s);
            return obj;
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Takes the same arguments, marshalling and exception set as bind, but sends the operation
     * name add.
     */
    public void add(NameComponent nc[], org.omg.CORBA.Object obj) throws
            NotFound, CannotProceed, InvalidName, AlreadyBound {
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("add",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    ((NamingContextOperations) servanto.servant).add
                            (nc, obj);
                } finally {
                    _servant_postinvoke(servanto);
                }
                return;
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("add", true);
            org.omg.CosNaming.NameHelper.write(out, nc);
            // The name sequence goes first, then the object reference, mirroring bind.
            out.write_Object(obj);
            in = _invoke(out);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries add from the start when the ORB requests remarshalling.
            add(nc, obj);
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Context form of add; arguments and exceptions mirror bind_context.
     */
    public void add_context(NameComponent nc[], org.omg.CosNaming.NamingContext ctx) throws
            NotFound, CannotProceed, InvalidName, AlreadyBound {
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("add_context",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    ((NamingContextOperations) servanto.servant).add_context(nc, ctx);
                } finally {
                    _servant_postinvoke(servanto);
                }
                return;
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("add_context", true);
            org.omg.CosNaming.NameHelper.write(out, nc);
            // The context is written through NamingContextHelper after the name sequence.
            org.omg.CosNaming.NamingContextHelper.write(out, ctx);
            in = _invoke(out);
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.NotFoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.NotFoundHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.CannotProceedHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.InvalidNameHelper.read(in);
            }
            if (idx.equals(org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.id())) {
                throw org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper.read(in);
            }
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries add_context from the start when the ORB requests remarshalling.
            add_context(nc, ctx);
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Reads the access_policy attribute; both the local and remote paths use the attribute-getter
     * operation name rather than the plain method name.
     */
    public AccessPolicy access_policy() {
        if (_get_delegate().is_local(this)) {
            // The _get_ prefix is the wire operation name for reading an IDL attribute, so the
            // servant lookup must use it too.
            ServantObject servanto = _servant_preinvoke("_get_access_policy",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    return ((NamingContextOperations) servanto.servant).access_policy();
                } finally {
                    _servant_postinvoke(servanto);
                }
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("_get_access_policy", true);
            in = _invoke(out);
            // The reply carries one AccessPolicy value decoded by AccessPolicyHelper.
            AccessPolicy accesspolicy = AccessPolicyHelper.read(in);
            return accesspolicy;
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            // Attribute reads declare no user exceptions, so any application exception becomes
            // UNKNOWN.
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries the attribute read and returns whatever the retried call produces.
            AccessPolicy accesspolicy = access_policy();
            return accesspolicy;
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Reads the security_realm string attribute through its _get_ operation, following the same
     * pattern as access_policy.
     */
    public String security_realm() {
        if (_get_delegate().is_local(this)) {
            ServantObject servanto = _servant_preinvoke("_get_security_realm",
                    (namingContextOperationsClass == null) ? (namingContextOperationsClass = classForName("com.syrorio.jbroker.api.naming.NamingContextOperations")) : namingContextOperationsClass);
            if (servanto != null) {
                try {
                    return ((NamingContextOperations) servanto.servant).security_realm();
                } finally {
                    _servant_postinvoke(servanto);
                }
            }
        }
        org.omg.CORBA.portable.InputStream in = null;
        try {
            org.omg.CORBA.portable.OutputStream out = _request("_get_security_realm", true);
            in = _invoke(out);
            // The reply body is one string holding the realm value.
            String result = in.read_string();
            return result;
        } catch (org.omg.CORBA.portable.ApplicationException ex) {
            in = ex.getInputStream();
            String idx = ex.getId();
            throw new UNKNOWN(idx);
        } catch (org.omg.CORBA.portable.RemarshalException ex) {
            // Retries the attribute read and returns whatever the retried call produces.
            String s = security_realm();
            return s;
        } finally {
            _releaseReply(in);
        }
    }

    /**
     * Returns the shared static array itself rather than a copy.
     */
    public String[] _ids() {
        return ids;
    }

    /**
     * Loads a class by name with the caller's class loader; used inline in the servant lookups,
     * where a checked exception could not be thrown.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // The checked ClassNotFoundException is turned into an unchecked error so callers need
            // no try block; only its message is carried over.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
