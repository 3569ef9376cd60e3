/*
 * Dispatches RMI-IIOP requests to a ManageableCollectionBase servant, covering the Manageable
 * property operations plus list and getManageable. _invoke maps the operation name through _mtable
 * to a case, reads the arguments, calls _target, and then writes either the result or a
 * ManageableException reply. The interface methods at the end call _target directly, with no
 * marshalling. __ids names ManageableCollection ahead of Manageable, so the object is reported as
 * supporting both. thisObject and deactivate share the cached stub under the instance lock, and
 * setTarget must run before any call reaches _target.
 */
package com.syrorio.jbroker.api.admin;

import java.util.HashMap;
import java.util.Map;

public class _ManageableCollectionBase_Tie extends javax.rmi.CORBA.Stub implements javax.rmi.CORBA.Tie, com.syrorio.jbroker.api.admin.ManageableCollection
{

  /**
   * Client stub cached by thisObject; both synchronized methods read or reset it, so creating and
   * clearing it do not interleave.
   */
  private org.omg.CORBA.portable.ObjectImpl _thisObject;
  
  //    array of the repository ids for the remote
  //    interfaces implemented by this Tie
  private static final String[] __ids = { "RMI:com.syrorio.jbroker.api.admin.ManageableCollection:0000000000000000", "RMI:com.syrorio.jbroker.api.admin.Manageable:0000000000000000" };
    
  /**
   * Servant behind every dispatched and local call; it is null until setTarget, so any earlier
   * call fails with NullPointerException.
   */
  private ManageableCollectionBase _target = null;
  // operation name -> dispatch index used by _invoke
  private static Map _mtable = new HashMap();
  /**
   * Filled by classForName inside _invoke the first time each type is marshalled, then reused by
   * every later request.
   */
  static Class stringClass;
  static Class hashtableClass;
  static Class stringArrayClass;
  static Class classArrayClass;
  static Class classClass;
  static Class objectArrayClass;

  static {
    // These indices differ from the Manageable tie's; getProperty, for instance, is 8 here, so
    // this map and the case labels in _invoke must be changed together.
    _mtable.put("_get_name", new Integer(0));
    _mtable.put("setProperties", new Integer(1));
    _mtable.put("isWritable", new Integer(2));
    _mtable.put("propertyNames", new Integer(3));
    _mtable.put("propertyTypes", new Integer(4));
    _mtable.put("getManageable", new Integer(5));
    _mtable.put("getPropertyType", new Integer(6));
    _mtable.put("list", new Integer(7));
    _mtable.put("getProperty", new Integer(8));
    _mtable.put("setProperty", new Integer(9));
    _mtable.put("getProperties", new Integer(10));   
  } 


 public synchronized org.omg.CORBA.Object thisObject() {

   // lazily initialize the stub
   if (_thisObject == null) {
     try {
       // The stub class is loaded by name at run time; if it cannot be found or instantiated, the
       // RuntimeException below is thrown and the cause is dropped.
       final String objectClassName = "com.syrorio.jbroker.api.admin._ManageableCollection_Stub";
       _thisObject = (org.omg.CORBA.portable.ObjectImpl)Class.forName(objectClassName).newInstance();
       
       // With no delegate yet, _get_delegate throws BAD_OPERATION; catching it leaves the stub
       // without a delegate rather than failing the whole call.
       try {
         // If a delegate has previously been set,
         // we set it in the new stub
         _thisObject._set_delegate(_get_delegate());
       } catch( org.omg.CORBA.BAD_OPERATION ex ) {
       }
     } catch (Exception ex) {
       throw new RuntimeException("unable to create stub");
     }
   }
   return _thisObject;
 }

 public org.omg.CORBA.ORB orb() {
   return _orb();
 }

 public void orb(org.omg.CORBA.ORB orb) {
   // Connects this tie to the given ORB so the ORB can route requests to _invoke.
   orb.connect(this);
 }


public String[] _ids() {
  return __ids;
}

public synchronized void deactivate() {
  // _orb() needs this tie to be connected; clearing _thisObject afterwards makes the next
  // thisObject call build a new stub.
  _orb().disconnect(this);
  _thisObject = null;
}

public void setTarget(java.rmi.Remote obj) {
  // The cast makes any Remote other than a ManageableCollectionBase fail with ClassCastException
  // when the target is set, rather than on the first request.
  _target = (ManageableCollectionBase) obj;
}

public java.rmi.Remote getTarget() {
  return _target;
}


/**
 * Each case reads its arguments, calls _target and only then creates the reply; creating the reply
 * last lets a ManageableException switch to createExceptionReply. For example, "list" maps to 7,
 * takes no arguments, and writes the returned array as a value of type String[].
 */
public org.omg.CORBA.portable.OutputStream _invoke(String method, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler rh) {
  org.omg.CORBA_2_3.portable.InputStream _in = (org.omg.CORBA_2_3.portable.InputStream) in;
  org.omg.CORBA_2_3.portable.OutputStream _out = null;

  try {
    Integer methodId = (Integer) _mtable.get(method);

    if (methodId == null) {
      // An unknown operation name becomes BAD_OPERATION carrying that name, and the
      // SystemException handler below rethrows it unchanged.
      throw new org.omg.CORBA.BAD_OPERATION(method);
    }

    switch (methodId.intValue()) {
    case 0:

      // _get_name is the wire name of the name attribute, which is read through getName.
      String ret_string =  _target.getName();
      _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

      _out.write_value( ret_string , (stringClass == null) ? (stringClass = classForName("java.lang.String")): stringClass );
      break;
    case 1:
      try {

        java.util.Hashtable props = (java.util.Hashtable) _in.read_value((hashtableClass == null) ? (hashtableClass = classForName("java.util.Hashtable")): hashtableClass);
        _target.setProperties(props);

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

      } catch (ManageableException ex) {

        // Exception replies write the repository id string first and the exception value second;
        // every ManageableException in this switch uses the same pair.
        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createExceptionReply();
        _out.write_string("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0");

        _out.write_value((java.io.Serializable)ex);
      }
      break;
    case 2:
      try {

        String key = (String) _in.read_value((stringClass == null) ? (stringClass = classForName("java.lang.String")): stringClass);
        boolean ret =  _target.isWritable(key);

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();
        // A boolean result is written as a primitive, with no value header.
        _out.write_boolean(ret);
      } catch (ManageableException ex) {

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createExceptionReply();
        _out.write_string("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0");

        _out.write_value((java.io.Serializable)ex);
      }
      break;
    case 3:

      String[] ret_string_1_ =  _target.propertyNames();
      _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

      _out.write_value( ret_string_1_ , (stringArrayClass == null) ? (stringArrayClass = classForName("[Ljava.lang.String;")): stringArrayClass );
      break;
    case 4:

      java.lang.Class[] ret_lang_Class_ =  _target.propertyTypes();
      _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

      _out.write_value( ret_lang_Class_ , (classArrayClass == null) ? (classArrayClass = classForName("[Ljava.lang.Class;")): classArrayClass );
      break;
    case 5:
      try {

        String key = (String) _in.read_value((stringClass == null) ? (stringClass = classForName("java.lang.String")): stringClass);
        com.syrorio.jbroker.api.admin.Manageable ret_com_syrorio_jbroker_api_admin_Manageable =  _target.getManageable(key);

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

        // The Manageable is written with writeRemoteObject, which sends a reference the caller can
        // invoke rather than a serialized copy.
        javax.rmi.CORBA.Util.writeRemoteObject(_out, ret_com_syrorio_jbroker_api_admin_Manageable);
      } catch (ManageableException ex) {

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createExceptionReply();
        _out.write_string("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0");

        _out.write_value((java.io.Serializable)ex);
      }
      break;
    case 6:
      try {

        String key = (String) _in.read_value((stringClass == null) ? (stringClass = classForName("java.lang.String")): stringClass);
        java.lang.Class ret_lang_Class =  _target.getPropertyType(key);

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

        _out.write_value(  ret_lang_Class, (classClass == null) ? (classClass = classForName("java.lang.Class")): classClass );
      } catch (ManageableException ex) {

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createExceptionReply();
        _out.write_string("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0");

        _out.write_value((java.io.Serializable)ex);
      }
      break;
    case 7:

      String[] ret_string_2_ =  _target.list();
      _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

      _out.write_value( ret_string_2_ , (stringArrayClass == null) ? (stringArrayClass = classForName("[Ljava.lang.String;")): stringArrayClass );
      break;
    case 8:
      try {

        String key = (String) _in.read_value((stringClass == null) ? (stringClass = classForName("java.lang.String")): stringClass);
        Object ret =  _target.getProperty(key);

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

        // Object-typed results use writeAny, so the receiver learns the concrete type from the
        // stream.
        javax.rmi.CORBA.Util.writeAny(_out, ret);
      } catch (ManageableException ex) {

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createExceptionReply();
        _out.write_string("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0");

        _out.write_value((java.io.Serializable)ex);
      }
      break;
    case 9:
      try {

        String key = (String) _in.read_value((stringClass == null) ? (stringClass = classForName("java.lang.String")): stringClass);
        // The value follows the key on the wire and is read as an any, matching how getProperty
        // writes it.
        java.lang.Object o = (Object)  javax.rmi.CORBA.Util.readAny(_in);
        _target.setProperty(key, o);

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

      } catch (ManageableException ex) {

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createExceptionReply();
        _out.write_string("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0");

        _out.write_value((java.io.Serializable)ex);
      }
      break;
    case 10:
      try {

        String[] keys = (String[]) _in.read_value((stringArrayClass == null) ? (stringArrayClass = classForName("[Ljava.lang.String;")): stringArrayClass);
        java.lang.Object[] ret_lang_Object_ =  _target.getProperties(keys);

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createReply();

        // The array is written as a single Object[] value, whatever its element types are.
        _out.write_value(  ret_lang_Object_, (objectArrayClass == null) ? (objectArrayClass = classForName("[Ljava.lang.Object;")): objectArrayClass );
      } catch (ManageableException ex) {

        _out = (org.omg.CORBA_2_3.portable.OutputStream) rh.createExceptionReply();
        _out.write_string("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0");

        _out.write_value((java.io.Serializable)ex);
      }
      break;
    }
  } catch (org.omg.CORBA.SystemException ex) {
    throw ex;
  } catch (Throwable ex) {
    // Errors, and checked exceptions that an operation does not declare, including a
    // RemoteException from the target, reach the caller as UnknownException.
    throw new org.omg.CORBA.portable.UnknownException(ex);
  }

  return _out;
}

/**
 * Local interface calls go straight to _target, skipping the marshalling and the
 * ManageableException reply mapping in _invoke.
 */
public String getName() throws java.rmi.RemoteException{
  return _target.getName();
}

public void setProperties(java.util.Hashtable props) throws java.rmi.RemoteException , com.syrorio.jbroker.api.admin.ManageableException{
  _target.setProperties(props);
}

public boolean isWritable(java.lang.String key) throws java.rmi.RemoteException , com.syrorio.jbroker.api.admin.ManageableException{
  return _target.isWritable(key);
}

public String[] propertyNames() throws java.rmi.RemoteException{
  return _target.propertyNames();
}

public java.lang.Class[] propertyTypes() throws java.rmi.RemoteException{
  return _target.propertyTypes();
}

/**
 * Returns whatever the target returns; only the path through _invoke turns it into a remote
 * reference.
 */
public com.syrorio.jbroker.api.admin.Manageable getManageable(java.lang.String name) throws com.syrorio.jbroker.api.admin.ManageableException , java.rmi.RemoteException{
  return _target.getManageable(name);
}

public java.lang.Class getPropertyType(java.lang.String key) throws java.rmi.RemoteException , com.syrorio.jbroker.api.admin.ManageableException{
  return _target.getPropertyType(key);
}

public String[] list() throws java.rmi.RemoteException{
  return _target.list();
}

public Object getProperty(java.lang.String key) throws java.rmi.RemoteException , com.syrorio.jbroker.api.admin.ManageableException{
  return _target.getProperty(key);
}

public void setProperty(java.lang.String key , java.lang.Object o) throws java.rmi.RemoteException , com.syrorio.jbroker.api.admin.ManageableException{
  _target.setProperty(key , o);
}

public java.lang.Object[] getProperties(java.lang.String[] keys) throws java.rmi.RemoteException , com.syrorio.jbroker.api.admin.ManageableException{
  return _target.getProperties(keys);
}

/**
 * Wraps ClassNotFoundException as the unchecked NoClassDefFoundError so the type lookups can sit
 * inside expressions; inside _invoke it ends up as UnknownException.
 */
static Class  classForName(String name) {
  Class clz = null;
  try {
    clz = Class.forName(name);
  }
  catch (ClassNotFoundException cnf) {
    throw new NoClassDefFoundError(cnf.getMessage());
  }
  return clz;
}

}
