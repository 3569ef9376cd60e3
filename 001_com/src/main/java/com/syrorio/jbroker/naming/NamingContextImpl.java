/*
 * Implements an in-memory CosNaming naming context in which a table maps each single name
 * component to a bound object and its binding type. Single-component names are handled against
 * this table. Longer names resolve their first component to a child context and forward the rest
 * of the name to it, so each level of a compound name is handled by its own context. Every change
 * to the table is made while holding its lock, and list snapshots the table into a
 * BindingIteratorImpl that hands out whatever does not fit in the first batch.
 */
package com.syrorio.jbroker.naming;

import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

public class NamingContextImpl extends org.omg.CosNaming._NamingContextExtImplBase {

    protected ORB _orb;

    /**
     * Seconds of idle time after which iterators created by list are scavenged; 0 keeps them until
     * they are destroyed.
     */
    protected int _timeOut;

    /**
     * Root of non-continous name space made as simple HashTable. The table is keyed by
     * BindingKey(name component), each entry of type is BindingValue.
     */
    protected Hashtable _bindings;

    /*
     * binding operations used internally apps: bind, rsp. rebind. contexts: bind_context, respective
     * rebind_context
     */

    final static int BIND_OBJECT = 0;

    /**
     * Operation codes for _bind: the rebind codes allow replacing an existing entry, and the
     * context codes store the entry as ncontext.
     */
    final static int BIND_CONTEXT = 1;

    final static int REBIND_OBJECT = 2;

    final static int REBIND_CONTEXT = 3;

    /**
     * Create a new Naming Context with TimeOut = 300 secs & initalHashtableSize = 11.
     */
    public NamingContextImpl(ORB orb) {
        this(orb, 11);
    }

    /**
     * Create a new NamingContext with timeOut = 300 sec
     * 
     * @param orb
     * @param initialHashtableSize
     *            initial size of hashtable.
     */
    public NamingContextImpl(ORB orb, int initialHashtableSize) {
        this(orb, initialHashtableSize, 300);
    }

    /**
     * Create a new Naming Context. 0 = no timeout.
     */
    public NamingContextImpl(ORB orb, int initialHashtableSize, int timeOut) {

        _orb = orb;
        _timeOut = timeOut;
        _bindings = new Hashtable(initialHashtableSize);
        // Each context connects itself to the ORB on creation, so new_context results are
        // reachable remotely with no further step.
        _orb.connect(this);
    }

    public void bind(NameComponent[] n, org.omg.CORBA.Object obj) throws NotFound, CannotProceed,
            InvalidName, AlreadyBound {
        _bind(n, obj, BIND_OBJECT);
    }

    public void bind_context(NameComponent[] n, NamingContext nc) throws NotFound, CannotProceed,
            InvalidName, AlreadyBound {
        _bind(n, nc, BIND_CONTEXT);
    }

    public void rebind(NameComponent[] n, org.omg.CORBA.Object obj) throws NotFound, CannotProceed,
            InvalidName {

        try {
            // The rebind operations never raise AlreadyBound, because _bind skips that check for
            // them; the catch only satisfies the exception _bind declares.
            _bind(n, obj, REBIND_OBJECT);

        } catch (AlreadyBound e) {
        }
    }

    public void rebind_context(NameComponent[] n, NamingContext nc) throws NotFound,
            CannotProceed, InvalidName {

        try {
            _bind(n, nc, REBIND_CONTEXT);
        } catch (AlreadyBound e) {
        }
    }

    /**
     * Binds or rebinds an object in this naming context, dispatching on the operation flag.
     */
    protected void _bind(NameComponent[] n, org.omg.CORBA.Object obj, int bindOp)
            throws NotFound, CannotProceed, InvalidName, AlreadyBound {

        if (n.length == 0) {
            throw new InvalidName();
        }

        // A context operation with a null target is rejected before any lookup, while a null
        // object for bind or rebind is accepted and stored.
        if (obj == null && isContext(bindOp)) {
            throw new org.omg.CORBA.BAD_PARAM();
        }

        if (n.length == 1) {
            // bind to this naming context

            if (NamingUtil.invalidName(n[0])) {
                throw new InvalidName();
            }

            BindingKey k = new BindingKey(n[0]);

            // Lookup and put happen under one lock, so two concurrent binds of the same name
            // cannot both pass the AlreadyBound check.
            synchronized (_bindings) {

                BindingValue bv = (BindingValue) _bindings.get(k);

                if (bv != null) {
                    if (isRebind(bindOp) == false) {
                        throw new AlreadyBound();
                    }
                    BindingType bt = bv._bt;
                    // A rebind keeps the existing binding type: rebinding an object over a context
                    // reports not_object, and a context over an object reports not_context.
                    if (bt == BindingType.ncontext && bindOp == REBIND_OBJECT) {
                        throw new NotFound(NotFoundReason.not_object, n);
                    }
                    if (bt == BindingType.nobject && bindOp == REBIND_CONTEXT) {
                        throw new NotFound(NotFoundReason.not_context, n);
                    }
                }

                _bindings.put(k,
                        new BindingValue(obj, isContext(bindOp) ? BindingType.ncontext
                                : BindingType.nobject));
            }

            return;
        }

        // For a name such as a/b/c, the first component must name a context here; the remaining
        // b/c is then passed to that context's operation of the same kind.
        NamingContext context = getFirstNamingContext(n);
        NameComponent[] newn = NamingUtil.tail(n);

        switch (bindOp) {
        case BIND_OBJECT:
            context.bind(newn, obj);
            break;
        case BIND_CONTEXT:
            context.bind_context(newn, (NamingContext) obj);
            break;
        case REBIND_OBJECT:
            context.rebind(newn, obj);
            break;
        case REBIND_CONTEXT:
            context.rebind_context(newn, (NamingContext) obj);
            break;
        }

    }

    /* Returns true when operation type binds contexts */
    private boolean isContext(int bindOp) {

        return bindOp == BIND_CONTEXT || bindOp == REBIND_CONTEXT;
    }

    /* Returns true when operation type overwrites binding */
    private boolean isRebind(int bindOp) {

        return bindOp == REBIND_OBJECT || bindOp == REBIND_CONTEXT;
    }

    public org.omg.CORBA.Object resolve(NameComponent[] n) throws NotFound, CannotProceed,
            InvalidName {

        if (n.length == 0) {
            throw new InvalidName();
        }
        if (n.length == 1) {
            if (NamingUtil.invalidName(n[0])) {
                throw new InvalidName();
            }

            BindingValue value = (BindingValue) _bindings.get(new BindingKey(n[0]));

            if (value == null) {
                throw new NotFound(NotFoundReason.missing_node, n);
            }

            // Returns the stored reference whatever its binding type, so resolving a context's
            // name yields the context itself.
            return value._obj;
        }

        NamingContext context = getFirstNamingContext(n);

        return context.resolve(NamingUtil.tail(n));
    }

    /**
     * Returns first naming context specified by name array. Checks types and existance.
     */
    private NamingContext getFirstNamingContext(NameComponent[] n) throws NotFound {

        BindingKey k = new BindingKey(n[0]);
        BindingValue bv = (BindingValue) _bindings.get(k);

        if (bv == null) {
            // A missing first component reports the whole name as the rest, while a non-context
            // one reports the name without that component.
            throw new NotFound(NotFoundReason.missing_node, n);
        }

        if (bv._bt != BindingType.ncontext) {
            throw new NotFound(NotFoundReason.not_context, NamingUtil.tail(n));
        }

        // In this class, entries typed ncontext are stored only by the context operations, which
        // take NamingContext arguments, so this cast holds for them.
        return (NamingContext) bv._obj;
    }

    public void unbind(NameComponent[] n) throws NotFound, CannotProceed, InvalidName {

        if (n.length == 0) {
            throw new InvalidName();
        }

        if (n.length == 1) {

            if (NamingUtil.invalidName(n[0])) {
                throw new InvalidName();
            }

            BindingKey k = new BindingKey(n[0]);

            // The existence check and the removal share the lock, so two concurrent unbinds of the
            // same name cannot both succeed.
            synchronized (_bindings) {
                if (_bindings.get(k) == null) {
                    throw new NotFound(NotFoundReason.missing_node, n);

                } else {

                    _bindings.remove(k);
                }
            }

        } else {
            NamingContext context = getFirstNamingContext(n);
            context.unbind(NamingUtil.tail(n));
        }
    }

    public void list(int max, BindingListHolder l, BindingIteratorHolder i) {

        Binding[] bindings = null;
        // The table is copied under its lock, so bindings added or removed meanwhile cannot make
        // the array size and the enumeration disagree.
        synchronized (_bindings) {

            Enumeration e = _bindings.keys();
            bindings = new Binding[_bindings.size()];

            for (int j = 0; j < bindings.length; j++) {

                BindingKey k = (BindingKey) e.nextElement();
                BindingValue v = (BindingValue) _bindings.get(k);

                bindings[j] = new Binding(new NameComponent[] { k._nc }, v._bt);
            }
        }

        BindingIteratorImpl bi = new BindingIteratorImpl(_orb, bindings, _timeOut);
        i.value = bi;
        // The iterator hands out entries from the end of the array, so l gets the first max of
        // them; a negative max raises BAD_PARAM there. Example: with 5 bindings and max 2, l gets
        // 2 and the iterator keeps the other 3.
        bi._next_n(max, l);

        /*
         * No iterator is needed when all bindings fit in the list
         */
        if (max >= bindings.length) {
            // When nothing remains, the iterator is disconnected and null is returned, so clients
            // get no iterator to destroy; max 0 on an empty context also takes this path.
            i.value.destroy();
            i.value = null;
        }
    }

    public NamingContext new_context() {
        // The new context is connected but bound to no name; callers bind it themselves or use
        // bind_new_context.
        return new NamingContextImpl(_orb);
    }

    public NamingContext bind_new_context(NameComponent[] n) throws NotFound, AlreadyBound,
            CannotProceed, InvalidName {

        NamingContext context = new_context();
        try {
            _bind(n, context, BIND_CONTEXT);
            return context;

        } catch (Exception e) {
            try {
                // Binding failed, so the fresh context, still empty, is destroyed to release its
                // ORB connection before the error is passed on.
                context.destroy();
            } catch (Exception ignore) {
            }

            if (e instanceof NotFound) {
                throw (NotFound) e;
            }
            if (e instanceof AlreadyBound) {
                throw (AlreadyBound) e;
            }
            if (e instanceof CannotProceed) {
                throw (CannotProceed) e;
            }
            if (e instanceof InvalidName) {
                throw (InvalidName) e;
            }
            // Any other exception, including CORBA system exceptions such as BAD_PARAM from _bind,
            // is reported as INTERNAL with the original's text.
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    public void destroy() throws NotEmpty {

        // Holding the lock through the disconnect keeps a bind from slipping in between the
        // emptiness check and the disconnect.
        synchronized (_bindings) {
            if (_bindings.isEmpty() == false) {
                throw new NotEmpty();
            }

            _orb.disconnect(this);
        }
    }

    public String to_string(NameComponent[] n) throws InvalidName {
        return NamingUtil.toString(n);
    }

    public NameComponent[] to_name(String sn) throws InvalidName {
        return NamingUtil.parseNameString(sn);
    }

    public String to_url(String addr, String sn) throws InvalidAddress, InvalidName {
        return NamingUtil.toURL(addr, sn);
    }

    public org.omg.CORBA.Object resolve_str(String n) throws NotFound, CannotProceed, InvalidName {
        // From CosNaming.NamingContextExt
        return resolve(NamingUtil.parseNameString(n));
    }
}
