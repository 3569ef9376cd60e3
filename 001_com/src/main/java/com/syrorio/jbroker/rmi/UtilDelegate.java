/*
 * Bridges RMI and CORBA for RMI-over-IIOP. It turns CORBA system exceptions into RMI remote
 * exceptions, and it writes and reads Anys, remote objects and abstract objects on CDR streams. It
 * also keeps a shared static table of ties for exported targets, works out class codebases, loads
 * classes and copies call arguments for local calls. isLocal, copyObject, copyObjects and
 * wrapException all send CORBA failures through mapSystemException. The codebase settings are read
 * once, in the static initializer, and later steer getCodebase and loadClass, while a check for a
 * post-1.1 VM picks which branches run.
 */
package com.syrorio.jbroker.rmi;

import com.syrorio.jbroker.GIOP.obv.CDRValueHandler;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.JavaVMUtil;
import com.syrorio.jbroker.util.SystemProperties;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.ServerRuntimeException;
import java.rmi.server.RMIClassLoader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.ValueHandler;
import javax.rmi.PortableRemoteObject;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

public class UtilDelegate implements javax.rmi.CORBA.UtilDelegate 
{
  /**
   * When set to true, mapSystemException prints the stack trace of every exception it maps; the
   * field is public and mutable, so any caller can switch it.
   */
  public static boolean  _debug = false;
  /**
   * One value handler is shared by all callers; createValueHandler hands back this same instance
   * each time.
   */
  private static ValueHandler _valueHandler = new CDRValueHandler();
  /**
   * Maps each registered Remote target to its Tie, keyed by the target's equals and hashCode;
   * registerTarget fills it, getTie reads it and unexportObject removes from it.
   */
  private static final Hashtable _objectTable = new Hashtable();
  /**
   * Worked out once when the class loads; it decides between the Java 2 and the Java 1.1 branches
   * in exception mapping, getCodebase and loadClass.
   */
  private static final boolean _isJava2 = JavaVMUtil.isPost11();
  /**
   * Holds the trimmed java.rmi.server.codebase property, or null when it is unset; on the 1.1 path
   * getCodebase falls back to it.
   */
  private static final String _localCodebase;
  /**
   * True only when java.rmi.server.useCodebaseOnly reads "true", ignoring case and surrounding
   * spaces; loadClass then ignores any codebase the caller supplies.
   */
  private static final boolean _useCodebaseOnly;
  
  /**
   * @return the RemoteException corresponding to the SystemException.
   */
  public RemoteException mapSystemException(SystemException ex) 
  {
    Throwable origEx;
    RemoteException remoteEx;
    String clName, exName, msg;
    
	if (_debug)
	  ex.printStackTrace();
        
    // An UnknownException carries a non-CORBA throwable raised on the server, so the result is
    // chosen from the wrapped throwable's type instead of from the CORBA type.
    if (ex instanceof UnknownException)
    {
      origEx = ((UnknownException)ex).originalEx;
      remoteEx = mapOriginalException(origEx);
    }
    else 
	{
      clName = ex.getClass().getName();
      // Keeps the simple class name, so for example a MARSHAL with minor code 10 that did not
      // complete gives the message "CORBA MARSHAL 0xa No".
      exName = clName.substring(clName.lastIndexOf('.') + 1);
      msg = "CORBA " + exName + " 0x" + Integer.toHexString(ex.minor) + " " + completionStatusString(ex);
      
      // The first matching type wins; any system exception not listed here becomes a plain
      // RemoteException carrying the same message.
      if (ex instanceof COMM_FAILURE) 
        remoteEx = new MarshalException(msg);
      else if (ex instanceof INV_OBJREF) 
        remoteEx = new NoSuchObjectException(msg);
      else if (ex instanceof NO_PERMISSION) 
        remoteEx = new AccessException(msg);
      else if (ex instanceof MARSHAL) 
        remoteEx = new MarshalException(msg);
      else if (ex instanceof OBJECT_NOT_EXIST) 
        remoteEx = new NoSuchObjectException(msg);
      else if (ex instanceof TRANSACTION_REQUIRED) 
        remoteEx = new TransactionRequiredException(msg);
      else if (ex instanceof TRANSACTION_ROLLEDBACK) 
        remoteEx = new TransactionRolledbackException(msg);
      else if (ex instanceof INVALID_TRANSACTION) 
        remoteEx = new InvalidTransactionException(msg);
      else 
        remoteEx = new RemoteException(msg);
    }
  
    return remoteEx;
  }
  
  /**
   * @return the RemoteException (if any) corresponding to the origEx
   */
  private static RemoteException mapOriginalException(Throwable origEx)
  {
    RemoteException remoteEx = null;

    // Errors become ServerError and remote exceptions become ServerException. On Java 2 a
    // RuntimeException is thrown straight out instead of being returned, so callers such as
    // wrapException can see it propagate; on 1.1 it is wrapped in a ServerRuntimeException
    // instead.
    if (origEx instanceof Error) 
      remoteEx = new ServerError("Error from the server", (Error) origEx);
    else if (origEx instanceof RemoteException) 
      remoteEx = new ServerException("RemoteException from the server", (Exception) origEx);
    else if (origEx instanceof RuntimeException) {
      if (_isJava2)
        throw (RuntimeException) origEx;   // Java 2.
      else
        remoteEx = new ServerRuntimeException("Runtime exception from the server", (Exception) origEx);
    }
    else
      remoteEx = new RemoteException("Exception from the server", origEx);
        
    return remoteEx;
  }
  
  private static String completionStatusString(SystemException ex) 
  {
    String resultStr = null;

    // A completion value outside the three known ones leaves the result null, and it then shows up
    // as "null" in the message.
    switch (ex.completed.value()) 
    {
      case CompletionStatus._COMPLETED_YES:
        resultStr = "Yes";
        break;
      case CompletionStatus._COMPLETED_NO:
        resultStr = "No";
        break;
      case CompletionStatus._COMPLETED_MAYBE:
        resultStr = "Maybe";
        break;
    }

    return resultStr;
  }
  
  public void writeAny(OutputStream out, Object obj) 
  {
    Any any;
    
    // The cast expects the stream's ORB to be this broker's ORB class; any other ORB causes a
    // ClassCastException here.
    ORB orb = (ORB)out.orb();
    
    // A Remote implementation is replaced by its stub before it is written. If toStub reports the
    // object as not exported, the NoSuchObjectException is turned into a BAD_PARAM.
    if (obj != null &&
        obj instanceof Remote) 
	{
      try 
	  {
        obj = PortableRemoteObject.toStub((Remote) obj);
        orb.getDelegate((Stub)obj);
      } catch (NoSuchObjectException ex) {
        throw new BAD_PARAM(ex.getMessage());    
      }
    }
    
    any = orb.create_any();
    
    // Null is written as a null value with the AbstractBase abstract-interface type code, and
    // CORBA objects go in as object references. Anything else is cast to Serializable, so a value
    // that is not serializable fails with a ClassCastException.
    if (obj == null)
      any.insert_Value(null, orb.create_abstract_interface_tc("IDL:omg.org/CORBA/AbstractBase:1.0",""));
    else if (obj instanceof org.omg.CORBA.Object)
      any.insert_Object((org.omg.CORBA.Object)obj);
    else
      any.insert_Value((Serializable)obj);
     
    // The type code goes first and the value after it, which is the layout that read_any expects
    // when readAny reads it back.
    out.write_TypeCode(any.type());
    any.write_value(out);
  }
  
  public Object readAny(InputStream in) 
  {
    Any any = in.read_any();
    // Only object-reference kinds are pulled out as objects; every other kind is read as a value.
    return (any.type().kind().value() == TCKind._tk_objref) ? any.extract_Object() : any.extract_Value();
  }
  
  public void writeRemoteObject(OutputStream out, Object obj) 
  {
    // CORBA objects pass through unchanged, and Remote implementations are swapped for their
    // stubs, with any failure rethrown as an Error. A value that is neither reaches the cast below
    // and throws a ClassCastException.
    if (!(obj instanceof org.omg.CORBA.Object) &&
        obj instanceof Remote) 
	{      
      try 
	  {
        obj = PortableRemoteObject.toStub((Remote)obj);
      } catch (Exception ex) {
        throw new Error(ex.getMessage());
      }
    }
    
    out.write_Object((org.omg.CORBA.Object)obj);
  }
  
  public void writeAbstractObject(OutputStream out, Object obj) 
  {
   // Converts the value the same way as writeRemoteObject, but writes it with
   // write_abstract_interface, which needs a CORBA 2.3 stream; a non-Remote value is passed
   // through as it is instead of being cast to a CORBA object.
   if (!(obj instanceof org.omg.CORBA.Object) &&
        obj instanceof Remote) 
	{      
      try 
	  {
        obj = PortableRemoteObject.toStub((Remote)obj);
      } catch (Exception ex) {
        throw new Error(ex.getMessage());
      }
    }
    
    ((org.omg.CORBA_2_3.portable.OutputStream)out).write_abstract_interface(obj);
  }
  
  public void registerTarget(Tie tie, Remote target) 
  {
    // The first registration wins: registering an equal target again leaves the existing tie in
    // place and never calls setTarget on the new tie.
    synchronized (_objectTable)
    {
      if (_objectTable.get(target) == null)
      {
        tie.setTarget(target);
        _objectTable.put(target, tie);
      }
    }
  }

  public void unexportObject(Remote target) 
  {
    ObjectImpl obj = null;
    ORB orb = null;
    
    try
    {
      // Clearing the stub's delegate is done on a best-effort basis; any exception is ignored so
      // that the tie cleanup below still runs.
      obj = (ObjectImpl)PortableRemoteObject.toStub(target);
      obj._set_delegate(null);
    }
    catch (Exception ex)
    {
      ;
    }
    
    // The entry leaves the table before deactivation, so getTie returns null afterwards even if
    // deactivation is skipped or fails.
    Tie tie = (Tie)_objectTable.remove(target);
    if (tie == null)
      return;
    
    // The tie is deactivated only when it has an object with a reachable, non-null ORB; in every
    // other case unexport ends quietly.
    obj = (ObjectImpl) tie.thisObject();
    if (obj == null) 
      return;
      
    try
    {
      orb = (ORB)obj._orb();
    } 
    catch (Exception ex) 
    {
      return;
    }
    
    if (orb == null)
      return;
    
    try
    {
      tie.deactivate();
    }
    catch (Exception ex)
    {
      ;
    }
  }
  
  /**
   * Returns null for a target that was never registered or has already been unexported.
   */
  public Tie getTie(Remote target) 
  {
    return (Tie)_objectTable.get(target);
  }

  public ValueHandler createValueHandler() 
  {
    return _valueHandler;
  }
  
  public String getCodebase(Class cl) 
  {
    String codebase = null;
    // On Java 2 the result is RMIClassLoader's annotation. On 1.1, java.* classes get null; other
    // classes use the security context of their class loader, or the security manager's context
    // when the class loader is null, and fall back to the local codebase property.
    if (_isJava2)
      codebase = RMIClassLoader.getClassAnnotation(cl);
    else {
      String className = cl.getName();
      if (!className.startsWith("java.")) {
        
        ClassLoader cldr = cl.getClassLoader();
        if (cldr != null) {
          Object obj = RMIClassLoader.getSecurityContext(cldr);
          if (obj != null) {
            if (obj instanceof URL)
              codebase = ((URL)obj).toExternalForm();
          }
        }
        else {
          SecurityManager sm = System.getSecurityManager();
          if (sm != null) {
            Object obj = sm.getSecurityContext();
            if (obj != null)  {
              if (obj instanceof URL)
                codebase = ((URL)obj).toExternalForm();
            }
          }
        }
        
        if (codebase == null) {
          codebase = _localCodebase;
        }
      }
    }

    return codebase;
  }
  
  /**
   * A null Class gives a null loader, so the overload below then has no loader to fall back on.
   */
  public Class loadClass(String className, String codebase, Class loader) 
          throws ClassNotFoundException 
  {
    ClassLoader cldr = null;
    if (loader != null)
      cldr = loader.getClassLoader();
        
    return loadClass(className, codebase, cldr);
  }

  public Class loadClass(String className, String codebase, ClassLoader loader) 
          throws ClassNotFoundException 
  {
    // On Java 2 the search goes to the local classpath first, then to RMIClassLoader with the
    // codebase when one is given and useCodebaseOnly is off, and otherwise to its default. A
    // malformed codebase fails at once, while a class still not found falls through to the
    // caller's loader at the end.
    if (_isJava2)
    {
      // Try to find the class in the local classpath.
      try {
        return CDRValueHandler.loadClass(null, className);
      } catch (ClassNotFoundException ex) {

        // If not found, try to find the class using the RMIClassLoader,
        // using the codebase if one is given and useCodebaseOnly is not set.
        try {
          if ((codebase != null) && !_useCodebaseOnly)
            return RMIClassLoader.loadClass(codebase, className);
          else
            return RMIClassLoader.loadClass(className);
        } catch (MalformedURLException ex1) {
            throw new ClassNotFoundException(className + " : " + ex1.toString());
        } catch (ClassNotFoundException ex2) {
        }
      }
    }
    // For Java 1.1
    else
    {
      Class returnClass = null;
      
      // charAt(0) throws on an empty class name.
      int len = className.length();
      char first = className.charAt(0);
  
      int arrayDims = 0;
      if (first == '[')
      {
            String arrayName = className;
            // lastIndexOf plus one counts the leading brackets. For example, "[[Lcom.x.Foo;" gives
            // 2 dimensions and the remainder "Lcom.x.Foo;", which is then stripped to "com.x.Foo";
            // "[[I" has no trailing ';' and goes to Class.forName as it stands.
            arrayDims = className.lastIndexOf('[') + 1;
            className = className.substring(arrayDims);
            len = className.length();
            
            // If the name (after ['s) does not end with ;, then we have a primitive type,
            // so just call forName using the earlier String.
            if (!className.endsWith(";"))
            {
                    return Class.forName(arrayName);
            }
            // It's a valueType. Strip off the L and ending ;.
            className = className.substring(1, len-1);
      }
      
      // First see if the class is on the local class path.
      try {
        // Loads the component class, and getArrayClass then rebuilds the array class from it.
        returnClass = CDRValueHandler.loadClass(null, className);
        return getArrayClass(returnClass, arrayDims);
      } catch(ClassNotFoundException ex1) 
      {
        // Otherwise try the codebase, then the RMIClassLoader default.

        try {
          if ((codebase != null) && !_useCodebaseOnly) 
          {
            // Without a security manager, loading from a remote codebase is refused; this
            // ClassNotFoundException is caught below, so the search moves on to the loader
            // argument.
            if (System.getSecurityManager() == null)
              throw new ClassNotFoundException(className + " (No security manager, class loader disabled");
                  
            // A codebase with spaces is tried one URL at a time, in order, and the first success
            // returns. Misses on earlier URLs are swallowed, and the last URL's miss is rethrown
            // and then caught by the outer handler. A malformed URL anywhere ends the search with
            // a ClassNotFoundException.
            if (codebase.indexOf(' ') == -1) 
            {
              returnClass = RMIClassLoader.loadClass(codebase, className);
              return getArrayClass(returnClass, arrayDims);
            } else {
              StringTokenizer st = new StringTokenizer(codebase);
              while (st.hasMoreTokens()) {
                try {
                  URL cbu = new URL(st.nextToken());
                  returnClass = RMIClassLoader.loadClass(cbu, className);
                  return getArrayClass(returnClass, arrayDims);
                } catch (ClassNotFoundException ex2) {
                  if (st.hasMoreTokens()) {
                    // There is a possibility that the class is
                    // loadable from some other codebase URL.
                  } else {
                    throw ex2;
                  }
                }
              }
            }
          } else {
            returnClass = RMIClassLoader.loadClass(className);
            return getArrayClass(returnClass, arrayDims);
          }
        } catch (MalformedURLException ex3) {
            throw new ClassNotFoundException(className + " : " + ex3.toString());
        } catch (ClassNotFoundException ex) {
            // If not found so far, proceed.
        }
      }
    }
    // The supplied loader is the last resort; without one, a ClassNotFoundException naming the
    // class is thrown.
    if (loader != null)
      return loader.loadClass(className);
    
    throw new ClassNotFoundException(className);
  }
  
  private static final Class getArrayClass(Class vtClass, int arrayDims)
  {
    int dims[];
    
    if (arrayDims == 0)
    {
      return vtClass;
    }
    else 
    {
      // A dims array of length n with every entry zero makes an empty n-dimensional array, whose
      // class is the array type wanted; for example Foo with 2 gives Foo[][].
      dims = new int[arrayDims];
      Object e = Array.newInstance(vtClass, dims);
      return e.getClass();
    }
  }
  
  public boolean isLocal(Stub stub) throws RemoteException 
  {
    boolean isLocal = false;
    
    try
    {
      // A BAD_OPERATION from _is_local counts as not local, while any other system exception is
      // mapped and thrown as a RemoteException.
      isLocal = stub._is_local();
    } 
    catch(BAD_OPERATION ex) 
    {
      isLocal = false;
    } 
    catch (SystemException ex) 
    {
      throw mapSystemException(ex);
    }
    
    return isLocal;
  }
  
  public RemoteException wrapException(Throwable origEx) 
  {
    // CORBA system exceptions use the CORBA mapping, which also unwraps UnknownException, and
    // anything else is mapped directly; on Java 2 a RuntimeException is thrown rather than
    // returned.
    return (origEx instanceof SystemException) ? mapSystemException((SystemException)origEx) 
            : mapOriginalException(origEx);
  }
  
  public Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException 
  {
    // Null and Strings come back unchanged. Remote objects become stubs for the given ORB, and
    // CORBA objects are shared rather than copied.
    Object copy = obj;
    
    if (obj != null && !(obj instanceof String)) 
	{
        if (obj instanceof Remote)
            copy = PortableRemoteObjectDelegate.toStub((Remote)obj, orb);
        else if (obj instanceof org.omg.CORBA.Object)
            copy = obj;
        else 
		{
			// Arrays of primitives are copied by clone, which skips the stream round trip.
			Class primComponentType = obj.getClass().getComponentType();
			if (primComponentType != null && primComponentType.isPrimitive())
                return copyPrimitiveArray(obj, primComponentType);
			
            try 
            {
                // Any other value is copied by writing it to an output stream of the given ORB and
                // reading it back. A non-serializable value fails the Serializable cast, and that
                // ClassCastException is reported as a MarshalException.
                org.omg.CORBA_2_3.portable.OutputStream out = 
                            (org.omg.CORBA_2_3.portable.OutputStream)orb.create_output_stream();
                out.write_value((Serializable)obj);
                org.omg.CORBA_2_3.portable.InputStream in =
                            (org.omg.CORBA_2_3.portable.InputStream)out.create_input_stream();
                copy = in.read_value();
            } 
            catch (ClassCastException ex) 
            {
                throw new MarshalException("not serializable", new NotSerializableException());
            } 
            catch (SystemException ex) 
            {
                throw mapSystemException(ex);
            }
        }
    }
        
    return copy;	
  }
  
  private static final Object copyPrimitiveArray(Object src, Class arrayCls)
  {
	// Picks the clone matching the component type; a component type that matches none of these
	// returns null.
	if (arrayCls == Boolean.TYPE)
	{
	  return ((boolean[])src).clone();
	}
	else if (arrayCls == Byte.TYPE)
	{
	  return ((byte[])src).clone();
	}
	else if (arrayCls == Character.TYPE)
	{
	  return ((char[])src).clone();
	}
	else if (arrayCls == Double.TYPE)
	{
	  return ((double[])src).clone();
	}
	else if (arrayCls == Float.TYPE)
	{
	  return ((float[])src).clone();
	}
	else if (arrayCls == Integer.TYPE)
	{
	  return ((int[])src).clone();
	}
	else if (arrayCls == Long.TYPE)
	{
	  return ((long[])src).clone();
	}
	else if (arrayCls == Short.TYPE)
	{
	  return ((short[])src).clone();
	}
	else 
	  return null;
  }
  
  public Object[] copyObjects(Object[] objects, org.omg.CORBA.ORB orb) 
                        throws RemoteException 
  {
	int i;	
	boolean needToSerialize = false;
	
    // The first pass replaces Remote elements with stubs in place; the input array is changed and
    // returned. needToSerialize is set if any element is not a String, primitive wrapper, Class or
    // CORBA object.
    for (i = 0; i < objects.length; i++) 
	{
		Object obj = objects[i];
		if (obj == null)
			continue;

		if (obj instanceof Remote) 
			objects[i] = PortableRemoteObjectDelegate.toStub((Remote)obj, orb);
		else 
		{
			Class cls = obj.getClass();
			// The classes are compared by exact identity. Each class constant is looked up on
			// first use and cached in the static fields at the end of the class.
			if (cls != ((stringClass == null) ? 
                            (stringClass = classForName("java.lang.String")): stringClass) 
				&& cls != ((booleanClass == null) ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass)   
				&& cls != ((byteClass == null) ? (byteClass = classForName("java.lang.Byte")) : byteClass)      
				&& cls != ((characterClass == null) ? (characterClass = classForName("java.lang.Character")) : characterClass)      
				&& cls != ((classClass == null) ? (classClass = classForName("java.lang.Class")) : classClass)      
				&& cls != ((doubleClass == null) ? (doubleClass = classForName("java.lang.Double")) : doubleClass)      
				&& cls != ((floatClass == null) ? (floatClass = classForName("java.lang.Float")) : floatClass)      
				&& cls != ((integerClass == null) ? (integerClass = classForName("java.lang.Integer")) : integerClass)      
				&& cls != ((longClass == null) ? (longClass = classForName("java.lang.Long")) : longClass)      
				&& cls != ((shortClass == null) ? (shortClass = classForName("java.lang.Short")) : shortClass)    
				&& !(obj instanceof org.omg.CORBA.Object)
			)
				needToSerialize = true;
		}
	}
	
	// When every element is immutable or a reference, the array comes back without any stream
	// copy.
	if (needToSerialize == false) 
	{
		return objects;
	}	
	
    try 
    {
      org.omg.CORBA_2_3.portable.OutputStream out = 
                  (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
      // All the elements to copy go into one stream in array order and are read back in that same
      // order. Both loops must skip exactly the same elements, or values would land in the wrong
      // slots. Once any element needs copying, immutable ones are copied as well.
      for (i = 0; i < objects.length; i++)
	    {
            Object obj = objects[i];
            if (obj == null || obj instanceof org.omg.CORBA.Object)
	        continue;
                
            out.write_value((Serializable)obj);
      }
      
      org.omg.CORBA_2_3.portable.InputStream in = 
                (org.omg.CORBA_2_3.portable.InputStream)out.create_input_stream();
      for (i = 0; i < objects.length; i++) 
      {
         Object obj = objects[i];
         if (obj == null || obj instanceof org.omg.CORBA.Object)
             continue;
             
         objects[i] = in.read_value();
      }
    }
    catch (ClassCastException ex) {
	    throw new MarshalException("not serializable", new NotSerializableException());
    }
    catch (SystemException ex) {
	    throw mapSystemException((SystemException) ex);
    }
	
	return objects;
  }
  
  /**
   * A ClassNotFoundException is turned into the unchecked NoClassDefFoundError, so this lookup can
   * be used inside the expressions in copyObjects.
   */
  static Class classForName(String pClassName)
  {
		try
		{
			return Class.forName(pClassName);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
  }
  
  static 
  {
    // Runs once when the class loads; changing these properties later has no effect on the fields
    // set here.
    String localCodeBase = null;
    Properties props = SystemProperties.getSysProps();
    localCodeBase = props.getProperty("java.rmi.server.codebase");
    if (localCodeBase != null)
      localCodeBase = localCodeBase.trim();
    _localCodebase = localCodeBase;
    
    boolean useCodebaseOnly = false;
    String useCodebaseOnlyStr = props.getProperty("java.rmi.server.useCodebaseOnly");
    if (useCodebaseOnlyStr != null)
      useCodebaseOnly = Boolean.valueOf(useCodebaseOnlyStr.trim().toLowerCase()).booleanValue();
    _useCodebaseOnly = useCodebaseOnly;
  } 
  
  /**
   * These fields are null until copyObjects first needs each class; after that they hold the
   * cached Class objects.
   */
  static Class stringClass;
  static Class booleanClass;
  static Class byteClass;
  static Class characterClass;
  static Class classClass;
  static Class doubleClass;
  static Class floatClass;
  static Class integerClass;
  static Class longClass;
  static Class shortClass;
  
}
