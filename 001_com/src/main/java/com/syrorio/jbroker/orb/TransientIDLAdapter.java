/*
 * Exports IDL servants under 20-byte object keys stamped with this adapter's incarnation value,
 * and dispatches GIOP requests back to them. exportObject registers the servant in the
 * ObjectTable, then builds a single-profile IOR, runs the code-set interceptor and installs a
 * delegate. dispatch checks the key's server id, finds the servant by key, answers
 * object-reference operations itself and otherwise calls the servant, switching the thread's
 * context class loader if configured. InvokeHandler servants produce their own reply.
 * DynamicImplementation servants go through ServerRequestImpl.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.GIOP.ServerResponse;
import com.syrorio.jbroker.interceptor.CodeSetIORInterceptor;
import com.syrorio.jbroker.interceptor.IORInterceptor;
import com.syrorio.jbroker.util.JavaVMUtil;

import org.omg.CORBA.Any;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;

/** Implements an adapter for servers that are local to the process
 *  and have no persistence beyond the lifetime of the server.
 *  This adapter only adapts IOPProfile
**/
public class TransientIDLAdapter extends AdapterImplBase
{

  protected final ObjectTable _table;
  protected final Address[] _addrs;
  protected final int _incarnation;
  protected final boolean _setContextLoader;
  private static final IORInterceptor[] _iorInterceptors = 
    { new CodeSetIORInterceptor() };
  private static final boolean _isJava2 = JavaVMUtil.isPost11();
  private static final int OBJECT_KEY_SIZE = 20;

  public TransientIDLAdapter(ORB orb, Address[] addrs)
  {
    super(orb, 3);
    _addrs = addrs;
    // the incarnation identifies this adapter in the object keys it creates
    _incarnation = (int)System.currentTimeMillis();
    // A client-only ORB holds no servants, so no table is created.
    if(!_orb.get_properties().getBoolean("ORBClientOnly"))
    {
      _table = new ObjectTable(Constants.OBJECT_TABLE_SIZE);
    }
    else
      _table = null;

    _orb.getQosRegistry().putQos(4, 
      new GIOPQualityOfService(null, null, null, null, null)); 

    // Class loader switching needs the property, which defaults to true, and a post-1.1 VM; the
    // non-short-circuit & still evaluates both operands.
    _setContextLoader = _orb.get_properties().getBoolean("ORBSetContextClassLoader", true) & _isJava2;
  }

  public OutputStream dispatch(InputStream in)
  {
    // we know we have a ServerRequest reply object
    ServerRequest req = (ServerRequest) in;

    // let the request do its pre-reply processing
    req.doPreReplyProcessing();

    byte[] key = req.header().objectKey();
    // getServerId reads back the incarnation that exportObject stamped with setPrefix. Keys from
    // any other incarnation are rejected before the table lookup.
    if ( _incarnation != ObjectKey.getServerId(key)  )
    {
      throw new OBJECT_NOT_EXIST();
    }
    ServantObject servantObject = getServantObject(key, null, null, false);
    ObjectImpl servant = ( servantObject == null ) ? 
                                          null : (ObjectImpl)servantObject.servant;
    String operation = req.header().operation();
    // Object-reference operations are answered even when no servant was found, with null passed
    // for the ids.
    if ( Operations.isObjRefOperation(operation) )
    {
      return Operations.handleObjRefOperation(operation, req, servant,
          (servant != null) ? servant._ids() : null);
    } 
    else if ( servant == null )
    {
      throw new OBJECT_NOT_EXIST();
    }
    else if (_setContextLoader)
    {
      Thread thread = Thread.currentThread();
      ClassLoader servantCL = servantObject.getClassLoader();
      ClassLoader threadCL = thread.getContextClassLoader();
      // The finally restores the thread's own loader even if the servant throws. When both loaders
      // are the same, neither switch is made.
      try
      {
        if (servantCL != threadCL)
          ORBThread.setORBContextClassLoader(servantCL);

        return dispatchToServant(servant, operation, (ServerRequest)req);
      }
      finally
      {
        if (servantCL != threadCL)
          ORBThread.setORBContextClassLoader(threadCL);
      }
    }
    else
    {
      return dispatchToServant(servant, operation, (ServerRequest)req);
    }
  }

  public OutputStream dispatchToServant(ObjectImpl servant,
                                        String operation,
                                        ServerRequest req)
  {
    ServerResponse out = null;
    if ( servant instanceof InvokeHandler ) 
    {
      out = (ServerResponse)((InvokeHandler)servant)._invoke(
                                     operation, 
                                     (org.omg.CORBA.portable.InputStream)req, 
                                     (org.omg.CORBA.portable.ResponseHandler)req);
    } 
    else if ( servant instanceof DynamicImplementation) 
    {
      ServerRequestImpl sri = new ServerRequestImpl(req);
      ((DynamicImplementation)servant).invoke(sri);
      // A non-null Any here means the servant called set_exception, so an exception reply is built
      // instead of a normal one.
      Any ex = sri.getException();
      if (ex == null)
      {
        out = (ServerResponse)req.createReply();
        sri.writeResponse(out);
      }
      else
      {
        try
        {
          // The repository id of the exception's type decides between a system-exception reply and
          // a user-exception reply.
          if (Util.isSystemExceptionId(ex.type().id()))
          {
            out = (ServerResponse)req.createSystemExceptionReply();
          }
          else
          {
            out = (ServerResponse)req.createExceptionReply();
          }
        }
        catch(BadKind ex2)
        {
        }

        ex.write_value(out);
      }
    }
    return out;
  }

  /**
   * This adapter never forwards requests elsewhere.
   */
  public IOR locate(byte[] objKey)
  {
    return null;
  }

  public boolean isLocal(Profile profile)
  {
    IOPProfile iop = (IOPProfile)profile;
    // A profile is local only if the incarnation matches and at least one of its addresses equals
    // one of this adapter's addresses.
    if (ObjectKey.getServerId(iop.objectKey()) != _incarnation) 
    {
      return false;
    }

    Address[] addrs = iop.getAllAddresses();

    for (int i = 0; i < addrs.length; i++) 
    {
      for (int j = 0; j < _addrs.length; j++) 
      {
        if (addrs[i].equals(_addrs[j])) 
        {
          return true;
        }
      }
    }
    return false;
  }

  public final void exportObject(ObjectImpl servant)
  {
    synchronized (servant)
    {
      // Check for Re-exporting
      if (_table.contains(servant))
        return;

      // Generate the object key
      byte[] objKey = new byte[OBJECT_KEY_SIZE];
      // getServantObject passes the same offset, OBJECT_KEY_SIZE - 8 = 12, so storing and looking
      // up must agree on it.
      _table.putObject(servant, new ServantObject(servant), objKey, OBJECT_KEY_SIZE - 8);
      ObjectKey.setPrefix(objKey, 4, 3, _incarnation);

      // Create the IOP version of ior
      IOR iop = new IOR(_orb, servant._ids()[0],
                    new IOPProfile[] 
                    { 
                      new IOPProfile(_orb, _addrs, objKey, null, false) 
                    } );

      // Do some interceptor processing
      iop.runInterceptors(_iorInterceptors, servant, null);

      // create the delegate
      Delegate delegate = _orb.getDelegateFactory().create(objKey);

      // Set the delegates IOR
      delegate.setIOR(iop);

      // cache the constructed stub in the delegate
      delegate.setObjref(servant);

      // Set the server side delegate for it
      servant._set_delegate(delegate);
    }
  }

  public ServantObject getServantObject(byte[] objKey, 
                                        String operation, 
                                        Class returnType, 
                                        boolean preInvoke)
  {
    // The operation, returnType and preInvoke arguments are ignored; the lookup uses only the key.
    return (ServantObject) _table.getObjectData(objKey, OBJECT_KEY_SIZE - 8);
  }

  public final void unexportObject(ObjectImpl servant)
  {
    // This takes the same servant lock as exportObject, so an export and an unexport of one
    // servant do not interleave.
    synchronized (servant)
    {
      _table.removeObject(servant);
      servant._set_delegate(null);
    }
  }

  public int getNumberOfObjects()
  {
    return _table.count();
  }

}
