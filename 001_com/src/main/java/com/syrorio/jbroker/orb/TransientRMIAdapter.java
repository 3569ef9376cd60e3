package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.interceptor.CodeBaseIORInterceptor;
import com.syrorio.jbroker.interceptor.CodeSetIORInterceptor;
import com.syrorio.jbroker.interceptor.IORInterceptor;
import com.syrorio.jbroker.util.JavaVMUtil;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;

/** Implements an adapter for services that are local to the process
 *  and have no persistence beyond the lifetime of the service.
 *  This adapter only adapts IOPProfile
**/
public class TransientRMIAdapter extends AdapterImplBase
{

  protected final ObjectTable _table;
  protected final Address[] _addrs;
  protected final int _incarnation;
  protected final boolean _setContextLoader;
  /**
   * Keep-alive holders counted apart from exported objects. The keep-alive thread is stopped when
   * table count plus this count reaches zero.
   */
  protected int _count;
  private static final IORInterceptor[] _iorInterceptors = 
    { new CodeSetIORInterceptor(), 
      new CodeBaseIORInterceptor() };
  private static final int OBJECT_KEY_SIZE = 20;
  private static final boolean _debug = false;
  private static final boolean _isJava2 = JavaVMUtil.isPost11();

  public TransientRMIAdapter(ORB orb, Address[] addrs)
  {
    super(orb, 0);
    _addrs = addrs;
    // the incarnation identifies this adapter in the object keys it creates
    _incarnation = (int)System.currentTimeMillis();
    if(!_orb.get_properties().getBoolean("ORBClientOnly"))
    {
      _table = new ObjectTable(Constants.OBJECT_TABLE_SIZE);
    }
    else
      _table = null;

    _orb.getQosRegistry().putQos(1, 
      new GIOPQualityOfService(null, null, null, null, null)); 

    _setContextLoader = _orb.get_properties().getBoolean("ORBSetContextClassLoader", true) & _isJava2;
  }

  public OutputStream dispatch(InputStream in)
  {
    // we know we have a ServerRequest reply object
    ServerRequest req = (ServerRequest) in;

    // let the request do its pre-reply processing
    req.doPreReplyProcessing();

    byte[] key = req.header().objectKey();
    if ( _incarnation != ObjectKey.getServerId(key)  )
    {
      throw new OBJECT_NOT_EXIST();
    }
    ServantObject servantObject = getServantObject(key, null, null, false);
    InvokeHandler servant = ( servantObject == null ) ? 
            null : (InvokeHandler)servantObject.getTie();
    String operation = req.header().operation();
    if ( Operations.isObjRefOperation(operation) )
    {
      // Unlike the IDL adapter, no repository ids are passed here.
      return Operations.handleObjRefOperation(operation, req, servant, null);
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
      try
      {
        // The servant's loader is installed only when it differs from the thread's. The finally
        // block restores the thread's loader even if _invoke throws.
        if (servantCL != threadCL)
          ORBThread.setORBContextClassLoader(servantCL);

        return (OutputStream)servant._invoke(operation, 
                          (org.omg.CORBA.portable.InputStream)req, 
                          (org.omg.CORBA.portable.ResponseHandler)req);
      }
      finally
      {
        if (servantCL != threadCL)
          ORBThread.setORBContextClassLoader(threadCL);
      }
    }
    else
    {
      return (OutputStream)servant._invoke(operation, 
                          (org.omg.CORBA.portable.InputStream)req, 
                          (org.omg.CORBA.portable.ResponseHandler)req);
    }
  }

  public IOR locate(byte[] objKey)
  {
    return null;
  }

  public boolean isLocal(Profile profile)
  {
    IOPProfile iop = (IOPProfile)profile;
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

  /**
   * ObjectImpl._get_delegate throws when no delegate is set. That case, and any other failure,
   * yields null.
   */
  private final Delegate getDelegate(ObjectImpl obj)
  {
    Delegate result;
    try
    {
      result = (Delegate)obj._get_delegate();
    }
    catch (Exception e)
    {
      result = null;
    }
    return result;
  }

  /**
   * A DummyDelegate counts as not exported. Its class is loaded on first use and then cached.
   */
  private final boolean nullDelegate(Delegate delegate)
  {
    return ( delegate == null ||
             delegate.getClass() == (dummyDelegateClass == null ?
                 (dummyDelegateClass = classForName("com.syrorio.jbroker.orb.DummyDelegate")) :
                 dummyDelegateClass
             )
    );
  }

  public final void exportObject(Remote obj, Tie servant)
  {
    ObjectImpl stub = (ObjectImpl)servant.thisObject();

    // This unlocked check skips the lock for stubs that are already exported. It is repeated under
    // the lock because another thread may export in between.
    if ( !nullDelegate(getDelegate(stub)) )
    {
      return;
    }

    synchronized (servant)
    {
      // Check for Re-exporting
      Delegate current = getDelegate(stub);
      if ( !nullDelegate(current) ) {
        return;
      }

      // Cache the target
      servant.setTarget(obj);

      // Generate the object key
      byte[] objKey = new byte[OBJECT_KEY_SIZE];
      // getServantObject must pass the same OBJECT_KEY_SIZE - 8 argument, so lookups match the key
      // stored here.
      _table.putObject(new ServantObject(obj, servant), obj, 
        objKey, OBJECT_KEY_SIZE - 8);
      ObjectKey.setPrefix(objKey, 1, 0, _incarnation);

      // Create the IOP version of ior
      IOR ior = new IOR(_orb, stub._ids()[0],
                    new IOPProfile[] 
                    { 
                      new IOPProfile(_orb, _addrs, objKey, null, false) 
                    } );

      // Do some interceptor processing
      ior.runInterceptors(_iorInterceptors, obj, null);

      // create the delegate
      Delegate delegate = _orb.getDelegateFactory().create(objKey);

      // Set the delegates IOR
      delegate.setIOR(ior);

      // A tie that is its own stub takes the stub held by its dummy delegate
      if (current != null && servant == stub)
      {
        stub = ((DummyDelegate)current).getStub();
      }

      // These two statements must be in sequence and without any code in
      // between.  It caused a type of deadlock between a client dereferencing
      // an orphan delegate and simultaneously exporting.  The potential 
      // race was between the sequence of the two updates to the stub 
      // and client delegate.  The rule is get the client delegate's
      // lock before custodying the servant delegate's lock.
      synchronized (stub) 
      {
        ((ObjectImpl)servant)._set_delegate(delegate);
        stub._set_delegate(delegate);
        // Set the delegates Object reference
        delegate.setObjref(stub);
      } 
    }	// Synchronized block

    // Start the keep alive thread
    _orb.startKeepAliveThread();
  }

  public final Tie unexportObject(Remote obj)
  {
    // Check if the object is already here
    Tie servant = null;

    // Locked on _table, the same monitor the keep-alive counters use, so the zero check cannot
    // interleave with a count change.
    synchronized (_table)
    {
      ServantObject sobj = (ServantObject) _table.removeObjectWithData(obj);

      servant = (sobj == null) ? null : (Tie)sobj.getTie();

      // servant is null when obj was never exported here or was already unexported.
      if (servant != null)
      {
        ObjectImpl servantImpl = (ObjectImpl) servant;
        ((Delegate)servantImpl._get_delegate()).getObjref()._set_delegate(null);
        ((ObjectImpl)servant)._set_delegate(null);
      }

      // Shutdown the keep alive daemon
      if (_table.count() + _count == 0)
      {
        // Stopped only when no exported objects and no keep-alive holders remain.
        _orb.stopKeepAliveThread();
      }
    }

    return servant;
  }

  /** Increments the keep alive count and starts the keep alive
   *  thread while anything keeps the adapter alive.
  **/
  public final void incrementKeepAliveCount()
  {
    synchronized ( _table )
    {
      // startKeepAliveThread is called on every increment while the total is positive.
      _count++;
      if (_table.count() + _count > 0) 
      {
        _orb.startKeepAliveThread();
      }
    }
  }

  /** Decrements the keep alive count and stops the keep alive
   *  thread once nothing keeps the adapter alive.
  **/
  public final void decrementKeepAliveCount()
  {
    synchronized ( _table )
    {
      _count--;
      // The thread stops only when the total reaches exactly zero.
      if (_table.count() + _count == 0) 
      {
        _orb.stopKeepAliveThread();
      }
    }
  }

  public ServantObject getServantObject(byte[] objKey, 
                                        String operation, 
                                        Class returnType, 
                                        boolean preInvoke)
  {
    return (ServantObject) _table.getObject(objKey, OBJECT_KEY_SIZE - 8);
  }

  /**
   * Returns null for objects not exported through this adapter.
   */
  public final Tie getTie(Remote obj)
  {
    ServantObject sobj = (ServantObject) _table.getObject(obj);
    return (sobj == null) ? null : (Tie)sobj.getTie();
  }

  public int getNumberOfObjects()
  {
    return _table.count();
  }

  /**
   * A missing class becomes NoClassDefFoundError, an Error, so callers handle no checked
   * exception.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class dummyDelegateClass;

}
