package com.syrorio.jbroker.naming.extended;

import com.syrorio.jbroker.api.naming.Access;
import com.syrorio.jbroker.api.naming.AccessPolicy;
import com.syrorio.jbroker.api.naming.BindingData;
import com.syrorio.jbroker.api.naming.DataStore;
import com.syrorio.jbroker.api.naming.NamingContextData;
import com.syrorio.jbroker.api.naming.NamingContextPOA;
import com.syrorio.jbroker.api.security.SecurityCurrent;
import com.syrorio.jbroker.naming.BindingIteratorImpl;
import com.syrorio.jbroker.naming.NamingUtil;
import com.syrorio.jbroker.orb.ORB;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

/**
 * The servant that serves the naming contexts of an extended name service. It enforces an access policy
 * and an optional security realm on each operation. Use add to bind multiple objects to a single name.
 */
public class NamingContextServant extends NamingContextPOA {
    private final ORB _orb;
    private final DataStore _dataStore;
    /**
     * Not final: setAccessPolicy replaces it. It is never null after construction.
     */
    private AccessPolicy _accessPolicy;
    private int _timeOut;
    private final String _realm;
    /**
     * The realm with "@" prepended, built once for the suffix check in enforceAccess. Null when
     * there is no realm.
     */
    private final String _realmStr;
    private final NameServiceImpl _nameService;
    private final SecurityCurrent _securityCurrent;

    /**
     * Bit flags: each kind is one operation bit ORed with one target bit. For example,
     * REBIND_CONTEXT = 8 | 2 = 10 and ADD_OBJECT = 16 | 1 = 17.
     */
    static final int OBJECT = 1;
    static final int CONTEXT = 2;
    static final int BIND = 4;
    static final int REBIND = 8;
    static final int ADD = 16;
    
    static final int BIND_OBJECT = BIND | OBJECT;
    static final int BIND_CONTEXT = BIND | CONTEXT;
    static final int REBIND_OBJECT = REBIND | OBJECT;
    static final int REBIND_CONTEXT = REBIND | CONTEXT;
    static final int ADD_OBJECT = ADD | OBJECT;
    static final int ADD_CONTEXT = ADD | CONTEXT;

    /**
     * Each test reads a single bit, so it holds for both the object and the context variant of a
     * kind.
     */
    static final boolean isContext(int kind) { return (kind & CONTEXT) > 0; }
    static final boolean isRebind(int kind) { return (kind & REBIND) > 0; }
    static final boolean isGroup(int kind) { return (kind & ADD) > 0; }


    /*
     * @param orb Orb instance used for additional services
     * @param dataStore Used for retrieving and storing NamingContextData.
     * @param policy The access policy used to control when and to whom operations are performed
     * @param realm Used on security permissions checking, if not null then authenticated identities must end with "@" and the realm
     * @param nameService Used for the creation/destruction of naming context instances
     * @param iteratorTimeout The time out for the binding iterators returned by list.
     */
    public NamingContextServant(ORB orb,
                                DataStore dataStore,
                                AccessPolicy policy,
                                String realm,
                                NameServiceImpl nameService,
                                int iteratorTimeout) {
        _orb = orb;
        _dataStore = dataStore;
        _realm = realm;
        _nameService = nameService;
        _timeOut = iteratorTimeout;
        
        // Goes through setAccessPolicy so that a null policy becomes a default AccessPolicy.
        setAccessPolicy(policy);
        // For example, realm "corp" gives "@corp".
        _realmStr = (_realm != null) ? ("@" + _realm) : null;
        
        try {
            // Resolved once per servant. If the lookup fails, construction fails with INITIALIZE.
            _securityCurrent = (SecurityCurrent) _orb.resolve_initial_references("SecurityCurrent");
        } catch (Exception e) {
            throw new INITIALIZE("unable to get security current");
        }
    }

    /*
     * @see NamingContextOperations#bind(org.omg.CosNaming.NameComponent[], org.omg.CORBA.Object)
     */
    public void bind(NameComponent[] name, org.omg.CORBA.Object objectRef) throws NotFound, CannotProceed, InvalidName, AlreadyBound {
        _bind(name, objectRef, BIND_OBJECT);
    }

    /*
     * @see NamingContextOperations#bind_context(org.omg.CosNaming.NameComponent[], NamingContext)
     */
    public void bind_context(NameComponent[] name, NamingContext namingContext) throws NotFound, CannotProceed, InvalidName, AlreadyBound {
        _bind(name, namingContext, BIND_CONTEXT);
    }

    /*
     * @see NamingContextOperations#rebind(org.omg.CosNaming.NameComponent[], org.omg.CORBA.Object)
     */
    public void rebind(NameComponent[] name, org.omg.CORBA.Object objectRef) throws NotFound, CannotProceed, InvalidName {
        // Exception should never be thrown, but it never hurts to be safe!
        try { _bind(name, objectRef, REBIND_OBJECT); }
        catch (AlreadyBound ae) {}
    }

    /*
     * @see NamingContextOperations#rebind_context(org.omg.CosNaming.NameComponent[], NamingContext)
     */
    public void rebind_context(NameComponent[] name, NamingContext namingContext) throws NotFound, CannotProceed, InvalidName {
        // Exception should never be thrown, but it never hurts to be safe!
        try { _bind(name, namingContext, REBIND_CONTEXT); }
        catch (AlreadyBound ae) {}
    }

    /*
     * @see NamingContextOperations#resolve(org.omg.CosNaming.NameComponent[])
     */
    public org.omg.CORBA.Object resolve(NameComponent[] name) throws NotFound, CannotProceed, InvalidName {
        // An empty name is rejected before the data store is read.
        if (name.length == 0) throw new InvalidName();

        // If this context has no data in the store, NotFound is thrown with the full name.
        NamingContextData ncdata = getContextData(name);

        if (name.length == 1) {
            if (NamingUtil.invalidName(name[0])) throw new InvalidName();
            // Read access is checked only after the component passes validation.
            enforceAccess(_accessPolicy.read_binding);

            BindingData bindingData = ncdata.getBindingData(name[0]);

            if (bindingData == null) throw new NotFound(NotFoundReason.missing_node, name);

            return bindingData.getObject();
        }

        // For longer names, read access is checked here. The rest of the name is resolved by the
        // context bound under the first component, which applies its own checks.
        return getFirstNamingContext(ncdata, name).resolve(NamingUtil.tail(name));

    }

    /*
     * @see NamingContextOperations#unbind(org.omg.CosNaming.NameComponent[])
     */
    public void unbind(NameComponent[] name) throws NotFound, CannotProceed, InvalidName {
        if (name.length == 0) throw new InvalidName();

        NamingContextData ncdata = getContextData(name);

        if (name.length == 1) {
            if (NamingUtil.invalidName(name[0])) throw new InvalidName();
            enforceAccess(_accessPolicy.delete_binding);

            // A null from removeBinding means nothing was bound under that component.
            if (ncdata.removeBinding(name[0]) == null) throw new NotFound(NotFoundReason.missing_node, name);

            return;
        }

        getFirstNamingContext(ncdata, name).unbind(NamingUtil.tail(name));
    }

    /*
     * Time out used for the binding iterators created by list.
     */
    void setIteratorTimeOut(int timeout) { _timeOut = timeout; }
    int getIteratorTimeOut() {return _timeOut; }

    /*
     * @see NamingContextOperations#list(int, BindingListHolder, BindingIteratorHolder)
     */
    public void list(int how_many, BindingListHolder bl, BindingIteratorHolder bi) {
        NamingContextData ncdata;

        // There is no name to report, so a missing context becomes OBJECT_NOT_EXIST.
        try { ncdata = getContextData(null); } catch (NotFound e) { throw new OBJECT_NOT_EXIST(); }

        enforceAccess(_accessPolicy.read_binding);

        Binding [] bindings = ncdata.listBindings();

        // The iterator goes into the holder before the first batch is read from it.
        BindingIteratorImpl test = new BindingIteratorImpl(_orb, bindings, _timeOut);
        bi.value = test;
        test._next_n(how_many, bl);

        // When the first batch covers every binding, the iterator is destroyed and null is
        // returned. With 3 bindings, how_many 3 or more puts all 3 in bl and leaves bi.value null.
        // With how_many 2, the iterator keeps the third.
        if (how_many >= bindings.length) {
            bi.value.destroy();
            bi.value = null;
        }
    }

    /*
     * @see NamingContextOperations#new_context()
     */
    public NamingContext new_context() {
        // Access is checked before any reference is created.
        enforceAccess(_accessPolicy.create_context);

        com.syrorio.jbroker.api.naming.NamingContext context = _nameService.createContext();

        // Without this store entry, calls on the new reference would fail with OBJECT_NOT_EXIST.
        _dataStore.createContext(_nameService.getObjectId(context), context);

        return context;
    }

    /*
     * @see NamingContextOperations#bind_new_context(org.omg.CosNaming.NameComponent[])
     */
    public NamingContext bind_new_context(NameComponent[] name) throws NotFound, AlreadyBound, CannotProceed, InvalidName {
        // Creating needs create_context access and binding then needs write_binding, so either
        // check can fail.
        NamingContext context = new_context();

        try {
            _bind(name, context, BIND_CONTEXT);
            return context;
        } catch (Exception e) {
            // The new context is destroyed on failure. Errors from destroy are ignored so the
            // original exception reaches the caller.
            try { context.destroy(); } catch (Exception ex) {}
            if (e instanceof NotFound) throw (NotFound) e;
            if (e instanceof AlreadyBound) throw (AlreadyBound) e;
            if (e instanceof CannotProceed) throw (CannotProceed) e;
            if (e instanceof InvalidName) throw (InvalidName) e;
            // Any other exception, including runtime ones such as NO_PERMISSION, is rethrown as
            // INTERNAL.
            throw new INTERNAL(e.toString());
        }

    }

    /*
     * @see NamingContextOperations#destroy()
     */
    public void destroy() throws NotEmpty {
        NamingContextData ncdata;

        try { ncdata = getContextData(null); } catch (NotFound e) { throw new OBJECT_NOT_EXIST(); }

        enforceAccess(_accessPolicy.delete_context);

        byte [] id = ncdata.getObjectId();
        // The context is removed from the store before the POA call, so later calls on this
        // reference fail with OBJECT_NOT_EXIST.
        _dataStore.destroyContext(id);
        _nameService.deleteContext(id);
    }

    /*
     * @see NamingContextExt#access_policy()
     */
    public AccessPolicy access_policy() {
        return _accessPolicy;
    }

    /*
     * @see NamingContextExt#security_realm()
     */
    public String security_realm() {
        return _realm;
    }

    /*
     * @see NamingContext#add(org.omg.CosNaming.NameComponent[], org.omg.CORBA.Object)
     */
    public void add(NameComponent[] name, org.omg.CORBA.Object objectRef) throws NotFound, CannotProceed, InvalidName, AlreadyBound {
        _bind(name, objectRef, ADD_OBJECT);
    }

    /*
     * @see NamingContext#add_context(org.omg.CosNaming.NameComponent[], NamingContext)
     */
    public void add_context(NameComponent[] name, NamingContext namingContext) throws NotFound, CannotProceed, InvalidName, AlreadyBound {
        _bind(name, namingContext, ADD_CONTEXT);
    }

    /*
     * @see NamingContextExtOperations#to_string(org.omg.CosNaming.NameComponent[])
     */
    public String to_string(NameComponent[] name) throws InvalidName {
        return NamingUtil.toString(name);
    }

    /*
     * @see NamingContextExtOperations#to_name(String)
     */
    public NameComponent[] to_name(String sn) throws InvalidName {
        return NamingUtil.parseNameString(sn);
    }

    /*
     * @see NamingContextExtOperations#to_url(String, String)
     */
    public String to_url(String addr, String sn) throws InvalidAddress, InvalidName {
        return NamingUtil.toURL(addr, sn);
    }

    /*
     * @see NamingContextExtOperations#resolve_str(String)
     */
    public org.omg.CORBA.Object resolve_str(String sn) throws NotFound, CannotProceed, InvalidName {
        return resolve(NamingUtil.parseNameString(sn));
    }

    /*
     * Method used to handle all binding methods(with additional bind method ADD). Checks the binding access policy
     * and performs the requested binding into the context at the end of name.
     *
     * @param name the name that denotes a subcontext in this context at which to perform the binding
     * @param objectRef the bound object or context that corresponds to a subcontext at name
     * @param kind the type of binding(bind, rebind, add for objects or contexts)
     */
    protected void _bind(NameComponent[] name, org.omg.CORBA.Object objectRef, int kind) throws NotFound, CannotProceed, InvalidName, AlreadyBound {
        if (name.length == 0) throw new InvalidName();
        // Object bindings may carry a null reference. Context kinds require one.
        if ((objectRef == null) && (isContext(kind))) throw new BAD_PARAM();

        // The target context's data must exist even when the name has several components.
        NamingContextData ncdata = getContextData(name);

        if (name.length == 1) {
            NameComponent nc = name[0]; //Extract the name component of this binding.

            if (NamingUtil.invalidName(nc)) throw new InvalidName();

            // Access is checked after name validation and before the store is modified.
            checkBindAccess(kind); //Throws NO_PERMISSION if not authorized

            // The flags are decoded from kind, so each of the six kinds passes its own context,
            // group and rebind combination.
            ncdata.addBinding(nc, objectRef, isContext(kind), isGroup(kind), isRebind(kind));

            return;
        }

        // A multi-component name is forwarded with the same kind to the next context, which
        // enforces its own policy.
        NamingContext context = getFirstNamingContext(ncdata, name);
        NameComponent [] tail = NamingUtil.tail(name);

        switch (kind) {
            case BIND_OBJECT : context.bind(tail, objectRef); break;
            case BIND_CONTEXT : context.bind_context(tail, (NamingContext) objectRef); break;
            case REBIND_OBJECT : context.rebind(tail, objectRef); break;
            case REBIND_CONTEXT : context.rebind_context(tail, (NamingContext) objectRef); break;
            // The add cases require the intermediate context to be an extended naming context.
            case ADD_OBJECT : ((com.syrorio.jbroker.api.naming.NamingContext)context).add(tail, objectRef); break;
            case ADD_CONTEXT : ((com.syrorio.jbroker.api.naming.NamingContext)context).add_context(tail, (NamingContext) objectRef); break;
        }
    }

    /*
     * Private method which retrieves the naming context bound under the first component of name, after checking
     * read access. NotFound is thrown if the binding is missing or is not a context.
     *
     * @param ncdata the NamingContextData which holds the bindingdata to retrieve by name parameter.
     * @param name the sequence of name components that denotes the binding to be returned
     *
     * @return NamingContext reference contained in the first bindingdata under name.
     */
    private NamingContext getFirstNamingContext(NamingContextData ncdata, NameComponent[] name) throws NotFound {
        // Passing through this context requires read_binding on it.
        enforceAccess(_accessPolicy.read_binding);

        // Get the first name component of this binding.
        BindingData bindingData = ncdata.getBindingData(name[0]);

        if (bindingData == null) throw new NotFound(NotFoundReason.missing_node, name);
        // missing_node reports the full name. not_context reports the remainder after the first
        // component.
        if (!bindingData.isContext()) throw new NotFound(NotFoundReason.not_context, NamingUtil.tail(name));

        return (NamingContext) bindingData.getObject();
    }

    /*
     * Private method which retrieves the data of the target naming context from the dataStore,
     * identified by the object id of the target.
     *
     * @param name the sequence of name components that denote the failed binding, or null
     *
     * @return NamingContextData associated with the target's object id.
     */
    private NamingContextData getContextData(NameComponent[] name) throws NotFound {
        // One default servant serves every context, so the object id of the current request
        // selects which context's data is used.
        NamingContextData ncdata = _dataStore.getContext(_object_id());

        if (ncdata == null) {
            // A null name means the caller has nothing to report, so OBJECT_NOT_EXIST is thrown
            // instead of NotFound.
            if (name != null) throw new NotFound(NotFoundReason.missing_node, name);
            throw new OBJECT_NOT_EXIST();
        }

        return ncdata;
    }

    /*
     * Package private method to set the access policy for this NamingContextServant.
     * If null then use a default access policy.
     *
     * @param policy reference to a new access policy to use
     */
    void setAccessPolicy(AccessPolicy policy) {
        // A null policy is replaced by a default AccessPolicy, so later field reads never see
        // null.
        _accessPolicy = (policy == null) ? new AccessPolicy() : policy;
    }

    /*
     * Private method which checks whether this principal has authorization
     * to perform the operation that causes the binding(bindType).
     *
     * @param bindType to check access for.
     *
     * @exception org.omg.CORBA.NO_PERMISSION if access is denied.
     */
    private void checkBindAccess(int bindType) {
        switch (bindType) {
            case BIND_OBJECT :
            case BIND_CONTEXT :
                enforceAccess(_accessPolicy.write_binding);
                break;

            // A rebind may replace an existing binding, so both delete and write access are
            // required.
            case REBIND_OBJECT :
            case REBIND_CONTEXT :
                enforceAccess(_accessPolicy.delete_binding);
                enforceAccess(_accessPolicy.write_binding);
                break;

            // Add operations use their own policy entries, independent of write_binding.
            case ADD_OBJECT :
                enforceAccess(_accessPolicy.add_binding);
                break;

            case ADD_CONTEXT :
                enforceAccess(_accessPolicy.add_context);
                break;
        }
    }

    /*
     * Enforces an access policy.
     *
     * @param access the policy that needs to be enforced
     *
     * @exception org.omg.CORBA.NO_PERMISSION if the requested access is not allowed
     */
    private void enforceAccess(Access access) {
        // A null Access, or any value other than 1 or 2, allows the operation.
        if (access != null) {
            switch (access.value()) {
                case 1 : // deny
                    throw new NO_PERMISSION();
                case 2 : // authenticated, checked against the realm
                    // With no realm, value 2 lets any caller through. With realm "corp", principal
                    // "x@corp" passes and "x@other" is refused.
                    if ((_realmStr != null) && (!_securityCurrent.getPrincipal().getName().endsWith(_realmStr)))
                        throw new NO_PERMISSION();
            }
        }
    }
}
