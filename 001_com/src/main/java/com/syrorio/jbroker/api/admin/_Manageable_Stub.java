/*
 * Client-side RMI-IIOP stub for the remote Manageable interface, built on javax.rmi.CORBA.Stub.
 * Every method follows the same path: when the target object lives in the same ORB and its servant
 * can be obtained, the call goes straight to the servant, with arguments, results and exceptions
 * run through Util.copy calls to keep pass-by-value semantics. Otherwise the method marshals its
 * arguments into a request, invokes it, unmarshals the reply, and turns exception replies into
 * ManageableException, UnexpectedException or RemoteException. The lazily filled static Class
 * fields at the end are shared by all methods and all stub instances, and classForName fills them.
 */
package com.syrorio.jbroker.api.admin;

import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;

/**
 * Stub for interface com/syrorio/jbroker/api/admin/Manageable
 */

public class _Manageable_Stub extends Stub 
                                      implements com.syrorio.jbroker.api.admin.Manageable {
  /**
   * Repository ids reported to the ORB for this stub; the single entry names the remote Manageable
   * interface, which the ORB uses when checking what type of object the reference denotes.
   */
  private static final String[] repositoryIds =
  {
    "RMI:com.syrorio.jbroker.api.admin.Manageable:0000000000000000",
  };
  /**
   * Returns the shared static array itself, so callers must not modify it.
   */
  public java.lang.String[] _ids() {
    return repositoryIds;
  }

  /**
   * Reads the name attribute; it declares no application exceptions, so any user-exception reply
   * becomes UnexpectedException.
   */
  public  java.lang.String  getName()  throws java.rmi.RemoteException
  {
  // isLocal is true when the reference is served by this same ORB, which makes the in-process
  // shortcut below possible.
  if(javax.rmi.CORBA.Util.isLocal(this)) {
    // The Manageable Class is resolved on first use and cached; _servant_preinvoke yields null
    // when the servant cannot be used locally, and control then falls through to the remote
    // request path.
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("_get_name",((manageableClass == null)?(manageableClass=classForName("com.syrorio.jbroker.api.admin.Manageable")):manageableClass));
    if(so != null)
      {
        try
          {
            // The String result is returned directly without a copy call, unlike the array and
            // Object results in the other methods.
            return ((com.syrorio.jbroker.api.admin.Manageable)so.servant).getName();
          }
        catch(Throwable ex) {
          // The servant's exception is copied first so the caller does not share it with the
          // servant, then mapped by wrapException to the client-side form the RMI-IIOP rules
          // prescribe.
          Throwable exCopy = (Throwable)javax.rmi.CORBA.Util.copyObject(ex, _orb());
          throw javax.rmi.CORBA.Util.wrapException(exCopy);
        }
        finally {
          // Every successful _servant_preinvoke must be paired with _servant_postinvoke, whether
          // the call returned or threw.
          _servant_postinvoke(so);
        }
      }
    }
    // Declared outside the try so the finally block can release whichever reply stream was
    // obtained, including the one taken from an ApplicationException.
    org.omg.CORBA_2_3.portable.InputStream _in = null;
    try {
    try {
      // "_get_name" is the IDL operation name for reading the name attribute; the true argument
      // asks for a reply.
      org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)_request("_get_name",true);
      // _invoke sends the request and blocks until the reply arrives; a user-exception reply
      // surfaces as ApplicationException and a request to resend as RemarshalException.
      _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
      // The result travels as a value type, so read_value needs the expected class, here
      // java.lang.String.
      return (java.lang.String)_in.read_value(((stringClass == null)?(stringClass=classForName("java.lang.String")):stringClass));
      }
    catch(org.omg.CORBA.portable.ApplicationException _ex) {
        // The stream from the exception is positioned at the exception data, so it replaces _in
        // for release in the finally block.
        _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
	        String _id = _ex.getId();
	        // skip the repository id written ahead of the exception
	        _in.read_string();
        // Any exception id reaching this point is not declared by getName, so the id is only
        // reported inside UnexpectedException.
        throw new UnexpectedException(_id);
      }
    catch(org.omg.CORBA.portable.RemarshalException _rm) {
      // On RemarshalException the ORB asks for the request to be sent again, for example after a
      // location forward, so the whole method runs again from the local check.
      return  getName();
      }
    finally {
      // Reply streams must be handed back to the ORB after reading, on success and on exception
      // alike.
      _releaseReply(_in);
    }
    }
    catch(org.omg.CORBA.SystemException _ex) {
            // CORBA system exceptions such as COMM_FAILURE are mapped to the matching
            // java.rmi.RemoteException subclass, keeping the interface's throws clause.
            throw javax.rmi.CORBA.Util.mapSystemException(_ex);
      }
	}

  /**
   * Returns all property names; in the local path the array result is copied so the caller cannot
   * alter the servant's array.
   */
  public java.lang.String[] propertyNames()
    throws java.rmi.RemoteException {
  if(javax.rmi.CORBA.Util.isLocal(this)) {
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("propertyNames",((manageableClass == null)?(manageableClass=classForName("com.syrorio.jbroker.api.admin.Manageable")):manageableClass));
    if(so != null)
      {
        try
          {
            return (java.lang.String[])javax.rmi.CORBA.Util.copyObject(((com.syrorio.jbroker.api.admin.Manageable)so.servant).propertyNames(), _orb());
          }
        catch(Throwable ex) {
          Throwable exCopy = (Throwable)javax.rmi.CORBA.Util.copyObject(ex, _orb());
          throw javax.rmi.CORBA.Util.wrapException(exCopy);
        }
        finally {
          _servant_postinvoke(so);
        }
      }
    }
    org.omg.CORBA_2_3.portable.InputStream _in = null;
    try {
    try {
      org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)_request("propertyNames",true);
      _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
      // The name "[Ljava.lang.String;" is the JVM binary name for String[], which Class.forName
      // accepts.
      return (java.lang.String[])_in.read_value(((stringArrayClass == null)?(stringArrayClass=classForName("[Ljava.lang.String;")):stringArrayClass));
      }
    catch(org.omg.CORBA.portable.ApplicationException _ex) {
        _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
	        String _id = _ex.getId();
	        // skip the repository id written ahead of the exception
	        _in.read_string();
        throw new UnexpectedException(_id);
      }
    catch(org.omg.CORBA.portable.RemarshalException _rm) {
      return  propertyNames();
      }
    finally {
      _releaseReply(_in);
    }
    }
    catch(org.omg.CORBA.SystemException _ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(_ex);
      }
	}

  /**
   * Returns the property types as a Class array, following the same local-copy and remote path as
   * propertyNames.
   */
  public java.lang.Class[] propertyTypes()
    throws java.rmi.RemoteException {
  if(javax.rmi.CORBA.Util.isLocal(this)) {
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("propertyTypes",((manageableClass == null)?(manageableClass=classForName("com.syrorio.jbroker.api.admin.Manageable")):manageableClass));
    if(so != null)
      {
        try
          {
            return (java.lang.Class[])javax.rmi.CORBA.Util.copyObject(((com.syrorio.jbroker.api.admin.Manageable)so.servant).propertyTypes(), _orb());
          }
        catch(Throwable ex) {
          Throwable exCopy = (Throwable)javax.rmi.CORBA.Util.copyObject(ex, _orb());
          throw javax.rmi.CORBA.Util.wrapException(exCopy);
        }
        finally {
          _servant_postinvoke(so);
        }
      }
    }
    org.omg.CORBA_2_3.portable.InputStream _in = null;
    try {
    try {
      org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)_request("propertyTypes",true);
      _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
      // "[Ljava.lang.Class;" is the JVM binary name of Class[], the value type expected in the
      // reply.
      return (java.lang.Class[])_in.read_value(((classArrayClass == null)?(classArrayClass=classForName("[Ljava.lang.Class;")):classArrayClass));
      }
    catch(org.omg.CORBA.portable.ApplicationException _ex) {
        _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
	        String _id = _ex.getId();
	        // skip the repository id written ahead of the exception
	        _in.read_string();
        throw new UnexpectedException(_id);
      }
    catch(org.omg.CORBA.portable.RemarshalException _rm) {
      return  propertyTypes();
      }
    finally {
      _releaseReply(_in);
    }
    }
    catch(org.omg.CORBA.SystemException _ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(_ex);
      }
	}

  /**
   * Looks up the type of one named property; unlike getName it declares ManageableException, which
   * both paths pass through as that declared type.
   */
  public java.lang.Class getPropertyType(java.lang.String string)
    throws java.rmi.RemoteException, com.syrorio.jbroker.api.admin.ManageableException {
  if(javax.rmi.CORBA.Util.isLocal(this)) {
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("getPropertyType",((manageableClass == null)?(manageableClass=classForName("com.syrorio.jbroker.api.admin.Manageable")):manageableClass));
    if(so != null)
      {
        try
          {
            return ((com.syrorio.jbroker.api.admin.Manageable)so.servant).getPropertyType(string);
          }
        catch(Throwable ex) {
          Throwable exCopy = (Throwable)javax.rmi.CORBA.Util.copyObject(ex, _orb());
          // A copied ManageableException is thrown as itself so callers can catch the declared
          // checked type; everything else goes through wrapException.
          if(exCopy instanceof com.syrorio.jbroker.api.admin.ManageableException) throw (com.syrorio.jbroker.api.admin.ManageableException)exCopy;
          throw javax.rmi.CORBA.Util.wrapException(exCopy);
        }
        finally {
          _servant_postinvoke(so);
        }
      }
    }
    org.omg.CORBA_2_3.portable.InputStream _in = null;
    try {
    try {
      org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)_request("getPropertyType",true);
      // The property name is marshalled as a value type, so a null name can be sent.
      out.write_value(string,(((stringClass == null)?(stringClass=classForName("java.lang.String")):stringClass)));
      _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
      return (java.lang.Class)_in.read_value(((classClass == null)?(classClass=classForName("java.lang.Class")):classClass));
      }
    catch(org.omg.CORBA.portable.ApplicationException _ex) {
        _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
	        String _id = _ex.getId();
	        // skip the repository id written ahead of the exception
	        _in.read_string();
        // The id is compared with the IDL repository id under which ManageableException is sent;
        // an exact match is required, any other id falls through to UnexpectedException.
        if(_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")){
          // After the id has been skipped, read_value rebuilds the exception's state from the
          // stream, and that instance is thrown.
          throw (com.syrorio.jbroker.api.admin.ManageableException)_in.read_value((manageableExceptionClass == null)?(manageableExceptionClass=classForName("com.syrorio.jbroker.api.admin.ManageableException")):manageableExceptionClass);
          }
        throw new UnexpectedException(_id);
      }
    catch(org.omg.CORBA.portable.RemarshalException _rm) {
      return  getPropertyType(string);
      }
    finally {
      _releaseReply(_in);
    }
    }
    catch(org.omg.CORBA.SystemException _ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(_ex);
      }
	}

  /**
   * Reads one property value; because the static type is Object the value is copied locally and
   * sent as a CORBA any remotely.
   */
  public java.lang.Object getProperty(java.lang.String string)
    throws java.rmi.RemoteException, com.syrorio.jbroker.api.admin.ManageableException {
  if(javax.rmi.CORBA.Util.isLocal(this)) {
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("getProperty",((manageableClass == null)?(manageableClass=classForName("com.syrorio.jbroker.api.admin.Manageable")):manageableClass));
    if(so != null)
      {
        try
          {
            return (java.lang.Object)javax.rmi.CORBA.Util.copyObject(((com.syrorio.jbroker.api.admin.Manageable)so.servant).getProperty(string), _orb());
          }
        catch(Throwable ex) {
          Throwable exCopy = (Throwable)javax.rmi.CORBA.Util.copyObject(ex, _orb());
          if(exCopy instanceof com.syrorio.jbroker.api.admin.ManageableException) throw (com.syrorio.jbroker.api.admin.ManageableException)exCopy;
          throw javax.rmi.CORBA.Util.wrapException(exCopy);
        }
        finally {
          _servant_postinvoke(so);
        }
      }
    }
    org.omg.CORBA_2_3.portable.InputStream _in = null;
    try {
    try {
      org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)_request("getProperty",true);
      out.write_value(string,(((stringClass == null)?(stringClass=classForName("java.lang.String")):stringClass)));
      _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
      // readAny unmarshals the any in the reply, which carries its own type information, so no
      // expected class is passed.
      return javax.rmi.CORBA.Util.readAny(_in);
      }
    catch(org.omg.CORBA.portable.ApplicationException _ex) {
        _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
	        String _id = _ex.getId();
	        // skip the repository id written ahead of the exception
	        _in.read_string();
        if(_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")){
          throw (com.syrorio.jbroker.api.admin.ManageableException)_in.read_value((manageableExceptionClass == null)?(manageableExceptionClass=classForName("com.syrorio.jbroker.api.admin.ManageableException")):manageableExceptionClass);
          }
        throw new UnexpectedException(_id);
      }
    catch(org.omg.CORBA.portable.RemarshalException _rm) {
      return  getProperty(string);
      }
    finally {
      _releaseReply(_in);
    }
    }
    catch(org.omg.CORBA.SystemException _ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(_ex);
      }
	}

  /**
   * Writes one property; both arguments go out, and nothing but an exception comes back.
   */
  public void setProperty(java.lang.String string, java.lang.Object object)
    throws java.rmi.RemoteException, com.syrorio.jbroker.api.admin.ManageableException {
  if(javax.rmi.CORBA.Util.isLocal(this)) {
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("setProperty",((manageableClass == null)?(manageableClass=classForName("com.syrorio.jbroker.api.admin.Manageable")):manageableClass));
    if(so != null)
      {
        try
          {
            Object[] _omg_args = new Object[]
              { string, object };
            // copyObjects copies both arguments in one call, so an object referenced by both stays
            // shared in the copies as it was in the originals.
            _omg_args = javax.rmi.CORBA.Util.copyObjects(_omg_args, _orb());
            ((com.syrorio.jbroker.api.admin.Manageable)so.servant).setProperty((java.lang.String)_omg_args[0], _omg_args[1]);
             return;
          }
        catch(Throwable ex) {
          Throwable exCopy = (Throwable)javax.rmi.CORBA.Util.copyObject(ex, _orb());
          if(exCopy instanceof com.syrorio.jbroker.api.admin.ManageableException) throw (com.syrorio.jbroker.api.admin.ManageableException)exCopy;
          throw javax.rmi.CORBA.Util.wrapException(exCopy);
        }
        finally {
          _servant_postinvoke(so);
        }
      }
    }
    org.omg.CORBA_2_3.portable.InputStream _in = null;
    try {
    try {
      org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)_request("setProperty",true);
      out.write_value(string,(((stringClass == null)?(stringClass=classForName("java.lang.String")):stringClass)));
      // The value is written with writeAny because its declared type is Object; the name goes
      // first, matching the order the server reads.
      javax.rmi.CORBA.Util.writeAny(out, object);
      _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
      // A void operation: once _invoke returns, the reply holds nothing to read.
      return;
      }
    catch(org.omg.CORBA.portable.ApplicationException _ex) {
        _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
	        String _id = _ex.getId();
	        // skip the repository id written ahead of the exception
	        _in.read_string();
        if(_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")){
          throw (com.syrorio.jbroker.api.admin.ManageableException)_in.read_value((manageableExceptionClass == null)?(manageableExceptionClass=classForName("com.syrorio.jbroker.api.admin.ManageableException")):manageableExceptionClass);
          }
        throw new UnexpectedException(_id);
      }
    catch(org.omg.CORBA.portable.RemarshalException _rm) {
      // The retry is a full recursive call; the explicit return stops execution from continuing
      // past the catch.
      setProperty(string,object);
            return;
      }
    finally {
      _releaseReply(_in);
    }
    }
    catch(org.omg.CORBA.SystemException _ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(_ex);
      }
	}

  /**
   * Reads several properties at once; in the local path the name array is copied before the
   * servant sees it, and the result array is copied before the caller sees it.
   */
  public java.lang.Object[] getProperties(java.lang.String[] stringArray)
    throws java.rmi.RemoteException, com.syrorio.jbroker.api.admin.ManageableException {
  if(javax.rmi.CORBA.Util.isLocal(this)) {
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("getProperties",((manageableClass == null)?(manageableClass=classForName("com.syrorio.jbroker.api.admin.Manageable")):manageableClass));
    if(so != null)
      {
        try
          {
            return (java.lang.Object[])javax.rmi.CORBA.Util.copyObject(((com.syrorio.jbroker.api.admin.Manageable)so.servant).getProperties((java.lang.String[])javax.rmi.CORBA.Util.copyObject(stringArray,_orb())), _orb());
          }
        catch(Throwable ex) {
          Throwable exCopy = (Throwable)javax.rmi.CORBA.Util.copyObject(ex, _orb());
          if(exCopy instanceof com.syrorio.jbroker.api.admin.ManageableException) throw (com.syrorio.jbroker.api.admin.ManageableException)exCopy;
          throw javax.rmi.CORBA.Util.wrapException(exCopy);
        }
        finally {
          _servant_postinvoke(so);
        }
      }
    }
    org.omg.CORBA_2_3.portable.InputStream _in = null;
    try {
    try {
      org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)_request("getProperties",true);
      // The whole String array, null entries included, is marshalled as one value type.
      out.write_value(stringArray,((stringArrayClass == null)?(stringArrayClass=classForName("[Ljava.lang.String;")):stringArrayClass));
      _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
      // The reply is read as an Object array, with each element's own type carried in the stream.
      return (java.lang.Object[])_in.read_value(((objectArrayClass == null)?(objectArrayClass=classForName("[Ljava.lang.Object;")):objectArrayClass));
      }
    catch(org.omg.CORBA.portable.ApplicationException _ex) {
        _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
	        String _id = _ex.getId();
	        // skip the repository id written ahead of the exception
	        _in.read_string();
        if(_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")){
          throw (com.syrorio.jbroker.api.admin.ManageableException)_in.read_value((manageableExceptionClass == null)?(manageableExceptionClass=classForName("com.syrorio.jbroker.api.admin.ManageableException")):manageableExceptionClass);
          }
        throw new UnexpectedException(_id);
      }
    catch(org.omg.CORBA.portable.RemarshalException _rm) {
      return  getProperties(stringArray);
      }
    finally {
      _releaseReply(_in);
    }
    }
    catch(org.omg.CORBA.SystemException _ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(_ex);
      }
	}

  /**
   * Reports whether a named property may be set; the boolean comes back as a CORBA primitive
   * rather than a value type.
   */
  public boolean isWritable(java.lang.String string)
    throws java.rmi.RemoteException, com.syrorio.jbroker.api.admin.ManageableException {
  if(javax.rmi.CORBA.Util.isLocal(this)) {
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("isWritable",((manageableClass == null)?(manageableClass=classForName("com.syrorio.jbroker.api.admin.Manageable")):manageableClass));
    if(so != null)
      {
        try
          {
            return ((com.syrorio.jbroker.api.admin.Manageable)so.servant).isWritable(string);
          }
        catch(Throwable ex) {
          Throwable exCopy = (Throwable)javax.rmi.CORBA.Util.copyObject(ex, _orb());
          if(exCopy instanceof com.syrorio.jbroker.api.admin.ManageableException) throw (com.syrorio.jbroker.api.admin.ManageableException)exCopy;
          throw javax.rmi.CORBA.Util.wrapException(exCopy);
        }
        finally {
          _servant_postinvoke(so);
        }
      }
    }
    org.omg.CORBA_2_3.portable.InputStream _in = null;
    try {
    try {
      org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)_request("isWritable",true);
      out.write_value(string,(((stringClass == null)?(stringClass=classForName("java.lang.String")):stringClass)));
      _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
      // read_boolean reads the primitive directly, so no Class lookup is needed for this result.
      return (boolean)_in.read_boolean();
      }
    catch(org.omg.CORBA.portable.ApplicationException _ex) {
        _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
	        String _id = _ex.getId();
	        // skip the repository id written ahead of the exception
	        _in.read_string();
        if(_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")){
          throw (com.syrorio.jbroker.api.admin.ManageableException)_in.read_value((manageableExceptionClass == null)?(manageableExceptionClass=classForName("com.syrorio.jbroker.api.admin.ManageableException")):manageableExceptionClass);
          }
        throw new UnexpectedException(_id);
      }
    catch(org.omg.CORBA.portable.RemarshalException _rm) {
      return  isWritable(string);
      }
    finally {
      _releaseReply(_in);
    }
    }
    catch(org.omg.CORBA.SystemException _ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(_ex);
      }
	}

  /**
   * Sets several properties from a Hashtable; the table is copied in the local path so the
   * servant's changes to it do not reach the caller's table.
   */
  public void setProperties(java.util.Hashtable hashtable)
    throws java.rmi.RemoteException, com.syrorio.jbroker.api.admin.ManageableException {
  if(javax.rmi.CORBA.Util.isLocal(this)) {
    org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("setProperties",((manageableClass == null)?(manageableClass=classForName("com.syrorio.jbroker.api.admin.Manageable")):manageableClass));
    if(so != null)
      {
        try
          {
            ((com.syrorio.jbroker.api.admin.Manageable)so.servant).setProperties((java.util.Hashtable)javax.rmi.CORBA.Util.copyObject(hashtable,_orb()));
             return;
          }
        catch(Throwable ex) {
          Throwable exCopy = (Throwable)javax.rmi.CORBA.Util.copyObject(ex, _orb());
          if(exCopy instanceof com.syrorio.jbroker.api.admin.ManageableException) throw (com.syrorio.jbroker.api.admin.ManageableException)exCopy;
          throw javax.rmi.CORBA.Util.wrapException(exCopy);
        }
        finally {
          _servant_postinvoke(so);
        }
      }
    }
    org.omg.CORBA_2_3.portable.InputStream _in = null;
    try {
    try {
      org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)_request("setProperties",true);
      // The Hashtable is marshalled as a single value type together with the keys and values it
      // holds.
      out.write_value(hashtable,((hashtableClass == null)?(hashtableClass=classForName("java.util.Hashtable")):hashtableClass));
      _in = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
      return;
      }
    catch(org.omg.CORBA.portable.ApplicationException _ex) {
        _in = (org.omg.CORBA_2_3.portable.InputStream)_ex.getInputStream();
	        String _id = _ex.getId();
	        // skip the repository id written ahead of the exception
	        _in.read_string();
        if(_id.equals("IDL:com/syrorio/jbroker/api/admin/ManageableEx:1.0")){
          throw (com.syrorio.jbroker.api.admin.ManageableException)_in.read_value((manageableExceptionClass == null)?(manageableExceptionClass=classForName("com.syrorio.jbroker.api.admin.ManageableException")):manageableExceptionClass);
          }
        throw new UnexpectedException(_id);
      }
    catch(org.omg.CORBA.portable.RemarshalException _rm) {
      // Like setProperty, the resend is a recursive call followed by an explicit return.
      setProperties(hashtable);
            return;
      }
    finally {
      _releaseReply(_in);
    }
    }
    catch(org.omg.CORBA.SystemException _ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(_ex);
      }
	}

/**
 * Class caches for the interface and the value types used above; each is set the first time a
 * method needs it and reused afterwards, and concurrent first calls can each resolve and store the
 * same Class.
 */
static java.lang.Class manageableClass;
static java.lang.Class stringClass;
static java.lang.Class manageableExceptionClass;
static java.lang.Class hashtableClass;
static java.lang.Class stringArrayClass;
static java.lang.Class classArrayClass;
static java.lang.Class classClass;
static java.lang.Class objectArrayClass;
/**
 * Converts the checked ClassNotFoundException into NoClassDefFoundError, so the inline
 * cache-filling expressions in every method need no try block.
 */
static java.lang.Class classForName(String className)
{
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
}
}
