package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.orb.ClassLoaderProvider;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.LocateException;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBThread;
import com.syrorio.jbroker.orb.ServantObject;
import com.syrorio.jbroker.orb.ThreadLocal;
import com.syrorio.jbroker.orb.ThreadLocalStack;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Wraps one invocation on a POA servant. preInvoke pushes the POA current, enters the POA and its
 * manager, and resolves the servant. postInvoke undoes these steps, so each preInvoke must be
 * paired with one postInvoke on the same thread.
 */
public class ServantObjectImpl extends ServantObject
{
  private ORB _orb;
  private POAImpl _poa;
  private POAManagerImpl _poaMgr;
  private String _operation;
  private ThreadLocal _threadLocal;
  private byte[] _objKey;
  private int _mgrDoorState;
  private int _poaDoorState;

  private byte[] _oid;
  private ServantLocator _servantLocator;
  private boolean _useServantLocator = false;
  private CookieHolder _cookieHolder;
  // save the ServantObject from the ServantHolder
  private ServantObject _servantHolder;
  private boolean _useServantHolder = false;

  private ClassLoader _savedCL;
  private boolean _setContextLoader;

  private static final boolean _debug = false;

  public ServantObjectImpl(ORB orb, POAImpl poa, 
                           String operation, byte[] objKey,
                           boolean setContextLoader)
  {
     _orb = orb;
     _objKey = objKey;
     _poa = poa;
     _operation = operation;
     _poaMgr = (POAManagerImpl)(_poa.the_POAManager());
     _threadLocal = _orb.getThreadLocal(null);
     _setContextLoader = setContextLoader;
  }

  /**
   * Casting to Servant throws ClassCastException for a non-CORBA servant. For a Tie, the wrapped
   * target is what is checked for ClassLoaderProvider.
   */
  private static ClassLoader getServantClassLoader(Object servant)
  {
      // make sure user-specified servant is a valid CORBA servant
      Servant corbaServant = (Servant)servant;

      Object targetServant = servant;
      if (servant instanceof Tie)
          targetServant = ((Tie)servant).getTarget();
      
      ClassLoader servantCL;
      try {
          // get the _delegate (e.g. jbroker.POA.ServantDelegate)
          // for the user-specified CORBA servant
          ServantDelegate sd = (ServantDelegate)corbaServant._get_delegate();
          // call the _getClassLoader() method in jbroker
          servantCL = sd._getClassLoader(corbaServant);
      }
      catch (NoSuchMethodError nsme) {
          // This fallback runs when the delegate has no _getClassLoader. Any reflective failure
          // becomes INTERNAL.
          try {
              java.lang.reflect.Method mthd = corbaServant.getClass().
                  getMethod("_getClassLoader", new Class[0]);
              servantCL = (ClassLoader)
                  (mthd.invoke(corbaServant, new Object[0]));
          }
          catch (Exception ex) {
              throw new INTERNAL("unable to get classloader from POA servant");
          }
      }
      // A ClassLoaderProvider target overrides the loader obtained from the delegate.
      if (targetServant instanceof ClassLoaderProvider)
          servantCL = ((ClassLoaderProvider)targetServant)._getContextClassLoader();
      return servantCL;

  } // getServantClassLoader

  public void preInvoke()
  {
      preInvoke(null);
  }

  public void preInvoke(ServerRequest reqRef)
  {
      // This is pushed before the doors are entered, and postInvoke always pops it.
      stackPOACurrent(_threadLocal, _poa, _objKey);

      // reqRef is null when reached through the no-argument preInvoke, so no reply interceptors
      // are attached then.
      if (reqRef != null) {
          POAAdapterBase adapter = ((POAImpl)_poa)._adapter;
          reqRef.setReplyInterceptors(adapter._preRep, adapter._postRep);
          reqRef.doPreReplyProcessing(_poa._policies.policies());
      }

      // The door states are kept so that postInvoke leaves only the doors it reports as entered
      // (state 1).
      _poaDoorState = _poa.enter(_threadLocal);
      _mgrDoorState = _poaMgr.enter(_threadLocal);

      // call POA.getServant to let it handle the ServantManager
      // or default/activation servant if necessary
      _poa.getServant(_objKey, this);
      
      // getServant may have called useServantLocator or useServantHolder, which set these flags
      // and the locator fields.
      if (_useServantLocator) 
      {
          // A fresh cookie is made for each call, and postinvoke receives its value.
          _cookieHolder = new CookieHolder();
          try {
              servant = _servantLocator.preinvoke(_oid, _poa, _operation,
                                                  _cookieHolder);
	      try {
	          // if servant is being managed by a ServantManager,
	          // set the ServantDelegate & the orb
                  ServantDelegate sd = _poa.getServantDelegate();
		  ((Servant)servant)._set_delegate(sd);
                  sd.orb((Servant)servant, _poa.getORB());
	      } 
              catch (NoSuchMethodError nsme) {
                  // This is a reflective fallback for servants whose delegate lacks orb().
                  // orbClass is resolved once and then reused.
                  try {
                      // call _orb method in jbroker ServantDelegate to
		      // set the orb for the servant
		      java.lang.reflect.Method mthd = servant.getClass().
                                                  getMethod("_orb",
                                                            new Class[] { 
                                                  (orbClass == null)
                                                          ? (orbClass = classForName("org.omg.CORBA.ORB"))
                                                          : orbClass
                                                             });
		      mthd.invoke(servant, new Object[] { _poa.getORB() });
		  }
                  catch (Exception ex) {
		      throw new INTERNAL("unable to set ORB on servant");
		  }
	      }
          }
          catch (ForwardRequest fr) {
             // A forward from the locator is turned into a LocateException carrying the IOR of the
             // forward reference.
             throw new LocateException(((Delegate)((ObjectImpl)fr.forward_reference)
                                       ._get_delegate()).getIOR());
          }
      }

      // Here servant holds a ServantObject rather than the real servant. It is invoked and then
      // replaced by its inner servant.
      if (_useServantHolder) {
          // the ServantHolder gave us a ServantObject;
          // call preInvoke on this
          _servantHolder = (ServantObject)servant;
          _servantHolder.preInvoke();
          servant = _servantHolder.servant;
      }

      // With a locator the delegate was already set above. A missing _set_delegate is ignored.
      if (! _useServantLocator) {
          try {
              // set the ServantDelegate on the servant
              ServantDelegate sd = _poa.getServantDelegate();
	      ((Servant)servant)._set_delegate(sd);
          } catch (NoSuchMethodError nsme) {}
      }

      // if we are supporting RMI-IIOP with an independent
      // container, then save the current context class loader and
      // then set the context loader to the classloader for the EJB
      // container.

      if (_setContextLoader && (servant != null)) {
          // get the correct ClassLoader for the servant implementation
          _servantCL = getServantClassLoader(servant);
          // The loader is switched only when it differs, and postInvoke restores it under the same
          // test.
          _savedCL = Thread.currentThread().getContextClassLoader();
          if (_servantCL != _savedCL)
              ORBThread.setORBContextClassLoader(_servantCL);
      }
  }

  public void postInvoke()
  {
      // The locator is called back only if a servant was obtained. Its exceptions are dropped so
      // that unstacking and leaving the doors still happen.
      if (_useServantLocator && servant != null) {
	  try {
              _servantLocator.postinvoke(_oid, _poa, _operation, 
                                         _cookieHolder.value,
                                         (Servant)servant);
	  } 
          catch (Exception e) {
              // exceptions from the locator are ignored
	  }
      }

      if (_useServantHolder) {
          try {
              _servantHolder.postInvoke();
          }
          catch(Exception e) {}
      }

      // This runs unconditionally to match the push in preInvoke.
      unstackPOACurrent(_threadLocal);
      if (_mgrDoorState == 1)
          _poaMgr.leave();
      if (_poaDoorState == 1)
          _poa.leave();

      // set the context loader back to the original classloader for this thread.
      if (_setContextLoader && (servant != null) && (_servantCL != _savedCL))
          ORBThread.setORBContextClassLoader(_savedCL);
      
      // This is cleared last because the loader restore above tests servant for null.
      servant = null;
  }

  /**
   * Slot 2 holds the stack of POAs and slot 3 the stack of object keys. Nested calls push deeper.
   * Both stacks are created together, so only the POA stack is tested.
   */
  private final void stackPOACurrent(ThreadLocal threadLocal, POA poa, 
                                     byte[] objKey)
  {
      // the ThreadLocalStack objects may not exist yet for this
      // thread, in which case they are created here.
     ThreadLocalStack pStack = (ThreadLocalStack)threadLocal.getObject(2);
     ThreadLocalStack oStack = (ThreadLocalStack)threadLocal.getObject(3);

     if (pStack == null) {
        pStack = new ThreadLocalStack();
        oStack = new ThreadLocalStack();

        threadLocal.setObject(2, pStack);
        threadLocal.setObject(3, oStack);
     }

     pStack.push(poa);
     oStack.push(objKey);
  }

  /**
   * This relies on stackPOACurrent having created both stacks, so it must only follow preInvoke.
   */
  private void unstackPOACurrent(ThreadLocal threadLocal)
  {
     ((ThreadLocalStack)threadLocal.getObject(2)).pop();
     ((ThreadLocalStack)threadLocal.getObject(3)).pop();
  }

  /**
   * This is called from POA.getServant during preInvoke.
   */
  void useServantLocator(byte[] oid, ServantLocator servantLocator)
  {
     // we're being managed by a ServantLocator
     _useServantLocator = true;
     _oid = oid;
     _servantLocator = servantLocator;
     return;
  }

  void useServantHolder()
  {
     _useServantHolder = true;
  }

  static Class orbClass;

  /**
   * ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError.
   */
  static Class classForName(String cname)
  {
      try {
         return Class.forName(cname);
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
  }

} // ServantObjectImpl
