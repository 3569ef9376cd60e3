/*
 * Builds and runs a dynamic (DII) request. Callers add arguments, a return type, exceptions and
 * contexts, then invoke, send one way, or send deferred. The argument list, exception list,
 * context list, environment and result are created on first use when they were not given to the
 * constructor. _invoke marshals every non-out argument and the contexts through the target's
 * delegate, then reads back the result and every non-in argument in list order, and records
 * failures in the environment. poll_response and get_response work only after send_deferred has
 * started a DeferredRequestThread for the request.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;

public final class RequestImpl extends Request
{
    private ORB              _orb;
    private ObjectImpl       _target;
    private String           _operation;
    private NVList           _argsList;
    private NamedValue       _result;
    private ExceptionList    _excList;
    private ContextList      _ctxList;
    private Environment      _env;
    private Context          _ctx;

    private Thread           _thread;
    /**
     * Volatile so that poll_response sees a value written from another thread.
     */
    protected volatile boolean _done;

    private static final boolean _debug = false;

    /**
     * Leaves every list, the result and the context null; the accessors and add methods create
     * them when needed.
     */
    RequestImpl(ORB orb, org.omg.CORBA.Object target, String opName)
    {
        this(orb, target, opName, null, null, null, null, null);
    }

    RequestImpl(ORB               orb,
                org.omg.CORBA.Object   target,
                String            opName,
                NVList            argsList,
                NamedValue        result,
                ExceptionList     excList,
                ContextList       ctxList,
                Context           ctx)
    {
        _orb       = orb;
        _target    = (ObjectImpl)target;
        _operation = opName;
        _argsList  = argsList;
        _result    = result;
        _excList   = excList;
        _ctxList   = ctxList;
        _ctx       = ctx;
        _env       = null;
    }

    public org.omg.CORBA.Object target()
    {
        return _target;
    }

    public String operation()
    {
        return _operation;
    }

    public NVList arguments()
    {
        return _argsList;
    }

    public NamedValue result()
    {
        return _result;
    }

    public Environment env()
    {
        if ( _env == null )
            _env = new EnvironmentImpl();
        return _env;
    }

    public ExceptionList exceptions()
    {
        if ( _excList == null )
            _excList = new ExceptionListImpl(_orb);
        return _excList;
    }

    public ContextList contexts()
    {
        if ( _ctxList == null )
            _ctxList = new ContextListImpl();
        return _ctxList;
    }

    public Context ctx()
    {
        return _ctx;
    }

    public void ctx(Context newCtx)
    {
        _ctx = newCtx;
    }


    /**
     * Each add method creates the argument list on first use and returns the new entry's Any,
     * which the caller fills with the argument value.
     */
    public Any add_in_arg()
    {
        if ( _argsList == null )
            _argsList = new NVListImpl(_orb, 5);
        return _argsList.add(ARG_IN.value).value();
    }

    public Any add_named_in_arg(String name)
    {
        if ( _argsList == null )
            _argsList = new NVListImpl(_orb, 5);
        return _argsList.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg()
    {
        if ( _argsList == null )
            _argsList = new NVListImpl(_orb, 5);
        return _argsList.add(ARG_INOUT.value).value();
    }

    public Any add_named_inout_arg(String name)
    {
        if ( _argsList == null )
            _argsList = new NVListImpl(_orb, 5);
        return _argsList.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg()
    {
        if ( _argsList == null )
            _argsList = new NVListImpl(_orb, 5);
        return _argsList.add(ARG_OUT.value).value();
    }

    public Any add_named_out_arg(String name)
    {
        if ( _argsList == null )
            _argsList = new NVListImpl(_orb, 5);
        return _argsList.add_item(name, ARG_OUT.value).value();
    }

    /**
     * Creates an unnamed result with flags 0 if none exists; the type set here decides whether
     * _invoke reads a return value at all.
     */
    public void set_return_type(TypeCode tc)
    {
        if ( _result == null )
            _result = new NamedValueImpl(null, new AnyImpl(_orb), 0);
        _result.value().type(tc);
    }

    /**
     * After invoke returns, this Any holds the decoded return value.
     */
    public Any return_value()
    {
        if ( _result == null )
            _result = new NamedValueImpl(null, new AnyImpl(_orb), 0);
        return _result.value();
    }

    public void invoke()
    {
        _invoke(true); // responseExpected = true
    }

    public void send_oneway()
    {
        _invoke(false); // responseExpected = false
    }

    private void _invoke(boolean responseExpected)
    {
        org.omg.CORBA.portable.InputStream    in          = null;
        org.omg.CORBA.portable.Delegate       delegate    = _target._get_delegate();
        org.omg.CORBA.portable.OutputStream   out         = delegate.request(_target, _operation, responseExpected);

        if ( _argsList != null )
        {
            int count = _argsList.count();
            try
            {
                for ( int i = 0; i < count; i++ )
                {
                    NamedValue value = _argsList.item(i);
                    // Out arguments carry no value to the server, so only in and inout values are
                    // written, in list order.
                    if ( value.flags() != ARG_OUT.value )
                        value.value().write_value(out);
                }
            }
            catch (Bounds e) {}
        }

        // Contexts are written only when a context list exists.
        if ( _ctxList != null )
            out.write_Context(_ctx, _ctxList);

        try
        {
            in = delegate.invoke(_target, out);
            // The return value is read before the out and inout arguments; a void return reads
            // nothing.
            if ( _result != null )
            {
                Any value = _result.value();
                TypeCode type = value.type();
                if ( type.kind() != TCKind.tk_void )
                    value.read_value(in, type);
            }

            if ( _argsList != null )
            {
                int count = _argsList.count();
                try
                {
                    for ( int i = 0; i < count; i++ )
                    {
                        NamedValue value = _argsList.item(i);
                        // Out and inout values are read back into their own Anys using the type
                        // each Any already holds, so the type of every out argument must be set
                        // before invoking.
                        if ( value.flags() != ARG_IN.value )
                        {
                            Any any = value.value();
                            any.read_value(in, any.type());
                        }
                    }
                }
                catch (Bounds e) {}
            }
        }
        catch (ApplicationException e)
        {
            // A user exception is decoded only if its repository id matches a TypeCode in the
            // exception list. A match is stored in the environment as an UnknownUserException and
            // not thrown. An unmatched id, or a failure while decoding, is stored as UNKNOWN
            // instead.
            String exceptionId = e.getId();
            try
            {
                if ( _excList != null )
                {
                    for ( int i=0; i<_excList.count(); i++ )
                    {
                        TypeCode tc = _excList.item(i);
                        if ( tc.id().equals(exceptionId) )
                        {
                           Any any = new AnyImpl(_orb);
                           any.read_value(e.getInputStream(), tc);
                           env().exception(new UnknownUserException(any));
                           return;
                        }
                    }
                }
                env().exception(new UNKNOWN("exception with id "+exceptionId+" not found in exception list"));
            }
            catch (Exception ex)
            {
                env().exception(new UNKNOWN(ex.toString()));
            }
        }
        catch (SystemException e)
        {
            // System exceptions are recorded and also rethrown; user and other exceptions are only
            // recorded.
            env().exception(e);
            throw e;
        }
        catch (Throwable t)
        {
            env().exception(new UNKNOWN(t.toString()));
        }
    }

    /**
     * Resets _done and starts a new thread that runs this request; calling it again replaces the
     * thread reference that poll_response and get_response use.
     */
    public void send_deferred()
    {
        _done = false;
        _thread = new DeferredRequestThread(this);
        _thread.start();
    }

    public boolean poll_response()
    {
        // Valid only after send_deferred; otherwise it throws BAD_OPERATION.
        if ( _thread == null )
            throw new BAD_OPERATION("request is not deferred");
        return _done;
    }

    public void get_response()
        throws WrongTransaction
    {
        if ( _thread == null )
            throw new BAD_OPERATION ("request is not deferred");
        try
        {
            // Blocks until the deferred thread ends; an interrupt ends the wait early without an
            // error.
            _thread.join(); // wait until reply is received (block)
        }
        catch (InterruptedException e) {}
    }
}
