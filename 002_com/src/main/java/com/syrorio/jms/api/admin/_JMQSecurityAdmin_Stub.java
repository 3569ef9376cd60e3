/*
 * Client-side RMI-IIOP proxy for the JMQSecurityAdmin remote interface, covering users, groups,
 * group membership, passwords, ACLs, ACL entries and the manage, produce and consume permissions.
 * Each method first asks whether the target object lives in this JVM's ORB; if a colocated servant
 * can be obtained it is called directly, with non-primitive arguments and results copied through
 * Util so callers still see pass-by-value behaviour. Otherwise the method marshals its arguments
 * into a CORBA request, sends it and unmarshals the reply. A JMSException from the server is
 * rebuilt and rethrown; other failures become RMI exceptions. Class objects used for marshalling
 * are loaded lazily into static fields shared by every instance.
 */
package com.syrorio.jms.api.admin;

import java.io.Serializable;
import java.rmi.UnexpectedException;

import javax.jms.JMSException;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * ORB-facing stub: the Stub base class supplies the request, invoke, reply-release and servant
 * pre/post-invoke calls that each method below drives in a fixed order.
 */
public class _JMQSecurityAdmin_Stub extends Stub implements JMQSecurityAdmin {

/**
 * The repository IDs
 */
  private static final String[] ids = {"RMI:com.syrorio.jms.api.admin.JMQSecurityAdmin:0000000000000000"};

/**
 * The repository IDs
 * @return the array of repository IDs
 */
  public String[] _ids()
  {
     // Hands out the static array itself, not a copy, so writing into the result changes the IDs
     // seen by every instance of this stub.
     return ids;
  }
  /**
   * Creates a user from two strings. Local path calls the servant with the strings as given;
   * remote path writes both strings, in argument order, into a request and returns once the reply
   * arrives.
   */
  public void createUser( String _arg0, String _arg1 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     // Util.isLocal is true only when the target object is served by an ORB in this JVM; then a
     // direct call is attempted before any marshalling.
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "createUser", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        // When no servant is available the code falls through to the remote request path below
        // instead of failing.
        if( _so != null )
        {
           try
           {
              ((JMQSecurityAdmin)_so.servant).createUser( _arg0, _arg1 );
           }
           catch( Throwable ex )
           {
              // The throwable is copied through the ORB so the caller gets its own instance, as it
              // would after a real remote call, and never shares state with the servant's
              // exception.
              ex = (Throwable)Util.copyObject( ex, _orb() );
              // JMSException is declared by the interface, so it passes through unchanged;
              // Util.wrapException turns anything else into the RMI-level exception the remote
              // path would have produced.
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              // Each successful preinvoke is paired with this postinvoke, whether the servant
              // returned or threw.
              _servant_postinvoke( _so );
           }
           // Returning here is needed: falling through would send the same request remotely and
           // run the operation a second time.
           return;
        } /* end of local stub */
    }
    // Starts as null so the finally block can release the reply even when the failure happens
    // before any reply stream exists.
    InputStream _is = null;
    try
    {
      try
      {
        // The second argument true asks the ORB to expect a reply, so _invoke waits for the
        // server's answer and any exception it raised.
        OutputStream _os = (OutputStream) _request( "createUser", true );
        // Arguments are written as values typed by the cached String class; the server reads them
        // in the same order, so reordering these writes would swap the two strings.
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _os.write_value( _arg1, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        // On a normal reply the returned stream is kept only so it can be released; a user
        // exception on the server arrives as ApplicationException instead.
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         // The exception's stream is stored in _is so the finally block releases this reply too.
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         // The reply body begins with the repository ID as a string; reading it here moves the
         // stream past it so the value read below starts at the exception object itself.
         _is.read_string();
         // Only the JMSException repository ID is recognised. Example: a reply carrying that ID is
         // read back and rethrown as a JMSException; any other ID ends in UnexpectedException
         // whose message is that ID.
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         // Server exceptions the interface does not declare cannot be rebuilt here, so the raw ID
         // is reported instead.
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // RemarshalException tells the stub to send the request again; re-entering the method
         // rebuilds the request from scratch, including the colocation check.
         createUser( _arg0, _arg1 );
         return;
      }
      finally
      {
         // Releases the reply stream on every exit from the inner block: normal return, rethrown
         // exception or retry.
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       // CORBA system exceptions from the ORB are translated into the matching java.rmi exception,
       // which is what callers of the remote interface expect.
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Returns every group name. No arguments are sent; the result is a String array read back from
   * the reply or copied from the local servant's result.
   */
  public String[] listAllGroups() throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "listAllGroups", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // The servant's array is copied before it is returned, so the caller can change it
              // without touching the servant's data. The finally block still runs postinvoke after
              // the value is computed.
              return (String[])Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).listAllGroups(), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // No arguments follow the request header; the operation name alone selects the server
        // method.
        OutputStream _os = (OutputStream) _request( "listAllGroups", true );
        _is = (InputStream)_invoke( _os );
        // The array type is loaded by its JVM descriptor name, which Class.forName accepts for
        // array classes, and is cached in its own static field shared with the other String-array
        // methods.
        return (String[])_is.read_value( stringArrayClass == null ? stringArrayClass = loadClass( "[Ljava.lang.String;" ) : stringArrayClass );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Retry returns the result of the repeated call directly.
         return listAllGroups();
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Deletes the group with the given name. One String is marshalled remotely; locally it is passed
   * to the servant uncopied.
   */
  public void deleteGroup( String _arg0 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "deleteGroup", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              ((JMQSecurityAdmin)_so.servant).deleteGroup( _arg0 );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
           return;
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // The request carries exactly one value, the group name.
        OutputStream _os = (OutputStream) _request( "deleteGroup", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // The whole call, including the colocation check, is repeated with the same name.
         deleteGroup( _arg0 );
         return;
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Creates a group with the given name, following the same local-then-remote sequence as
   * deleteGroup with a different operation name.
   */
  public void createGroup( String _arg0 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "createGroup", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              ((JMQSecurityAdmin)_so.servant).createGroup( _arg0 );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
           return;
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // Operation name is the method name as written; a server that dispatches on a different
        // name would reject the request.
        OutputStream _os = (OutputStream) _request( "createGroup", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Resend after a remarshal request; nothing is returned since the operation is void.
         createGroup( _arg0 );
         return;
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Looks up an ACL by name and returns it as a java.security.acl.Acl; both paths produce a copy,
   * not the servant's object.
   */
  public java.security.acl.Acl getAcl( String _arg0 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "getAcl", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // The servant's Acl is copied through the ORB so later changes by the caller do not
              // alter the servant's ACL.
              return (java.security.acl.Acl)Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).getAcl( _arg0 ), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        OutputStream _os = (OutputStream) _request( "getAcl", true );
        // The ACL name is the only argument.
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        // The Acl is read as a value typed by the interface class; the concrete class comes from
        // the data in the reply stream.
        return (java.security.acl.Acl)_is.read_value( aclClass == null ? aclClass = loadClass( "java.security.acl.Acl" ) : aclClass  );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Retried lookups return whatever the repeated call returns.
         return getAcl( _arg0 );
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Returns the permission object for the manage right. Unlike plain methods it travels under an
   * attribute-getter operation name, built from the getter name without its prefix.
   */
  public java.security.acl.Permission getManagePermission() throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "_get_managePermission", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // The Permission is copied so the caller never holds the servant's own instance.
              return (java.security.acl.Permission)Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).getManagePermission(), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // The remote path must use the same getter-style operation name as the local preinvoke, so
        // both dispatch to the same server attribute.
        OutputStream _os = (OutputStream) _request( "_get_managePermission", true );
        _is = (InputStream)_invoke( _os );
        // The cached Permission class is shared by the manage, produce and consume getters.
        return (java.security.acl.Permission)_is.read_value( permissionClass == null ? permissionClass = loadClass( "java.security.acl.Permission" ) : permissionClass  );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         return getManagePermission();
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Asks the servant for a new, empty-argument Acl instance and returns a copy of it; the result
   * can then be filled in and passed to createAcl or updateAcl.
   */
  public java.security.acl.Acl newAcl() throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "newAcl", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // A copy is returned, so the Acl belongs to the caller and nothing on the servant
              // side sees later edits until it is sent back.
              return (java.security.acl.Acl)Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).newAcl(), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        OutputStream _os = (OutputStream) _request( "newAcl", true );
        _is = (InputStream)_invoke( _os );
        // The new Acl is unmarshalled from the reply using the cached Acl interface class.
        return (java.security.acl.Acl)_is.read_value( aclClass == null ? aclClass = loadClass( "java.security.acl.Acl" ) : aclClass  );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         return newAcl();
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Returns the names of all ACLs; sent under a getter-style operation name, so it acts as a
   * read-only attribute rather than an ordinary operation.
   */
  public String[] getAllAclNames() throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "_get_allAclNames", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // The servant's name array is copied before return, keeping the caller's array
              // separate.
              return (String[])Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).getAllAclNames(), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // The operation name here must match the one passed to the local preinvoke.
        OutputStream _os = (OutputStream) _request( "_get_allAclNames", true );
        _is = (InputStream)_invoke( _os );
        // Shares the cached String-array class with listAllGroups, listAllUsers and
        // listGroupMembers.
        return (String[])_is.read_value( stringArrayClass == null ? stringArrayClass = loadClass( "[Ljava.lang.String;" ) : stringArrayClass );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         return getAllAclNames();
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Returns a new AclEntry produced by the servant, copied locally or unmarshalled remotely.
   */
  public java.security.acl.AclEntry newAclEntry() throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "newAclEntry", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // The entry is copied through the ORB so the caller gets an independent object.
              return (java.security.acl.AclEntry)Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).newAclEntry(), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        OutputStream _os = (OutputStream) _request( "newAclEntry", true );
        _is = (InputStream)_invoke( _os );
        // AclEntry has its own cached class field, loaded the first time this method unmarshals a
        // reply.
        return (java.security.acl.AclEntry)_is.read_value( aclEntryClass == null ? aclEntryClass = loadClass( "java.security.acl.AclEntry" ) : aclEntryClass  );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         return newAclEntry();
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Stores an ACL under a name. Unlike the string-only methods, the local path copies both
   * arguments before handing them to the servant.
   */
  public void createAcl( String _arg0, java.security.acl.Acl _arg1 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "createAcl", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // Util.copyObjects copies both arguments in one call, preserving any sharing between
              // them, so the servant receives its own Acl and cannot alter the caller's object.
              Object _copies[] = Util.copyObjects( new Object[] {_arg0,_arg1}, _orb() );
              ((JMQSecurityAdmin)_so.servant).createAcl( (String)_copies[0],(java.security.acl.Acl)_copies[1] );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
           return;
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        OutputStream _os = (OutputStream) _request( "createAcl", true );
        // The name is written first and the ACL second, matching the order the server reads them.
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        // write_value takes a Serializable, so the Acl is cast; an Acl implementation that is not
        // Serializable throws ClassCastException here, before anything is sent, and that exception
        // is not caught by the handlers below.
        _os.write_value( (Serializable)_arg1, /*object*/ aclClass == null ? aclClass = loadClass( "java.security.acl.Acl" ) : aclClass);
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Retry resends both the name and the same Acl object.
         createAcl( _arg0, _arg1 );
         return;
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Removes a principal from a group, sending two strings in argument order; the local path passes
   * both strings uncopied.
   */
  public void removePrincipalFromGroup( String _arg0, String _arg1 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "removePrincipalFromGroup", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              ((JMQSecurityAdmin)_so.servant).removePrincipalFromGroup( _arg0, _arg1 );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
           return;
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // The two strings that follow are read by the server positionally, so their order must
        // stay as the parameters are declared.
        OutputStream _os = (OutputStream) _request( "removePrincipalFromGroup", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _os.write_value( _arg1, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Repeats the removal with the same two names after a remarshal request.
         removePrincipalFromGroup( _arg0, _arg1 );
         return;
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Reports whether the given name is a group. The result is a primitive, so the local path
   * returns it without any copying.
   */
  public boolean isGroup( String _arg0 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "isGroup", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // No Util.copyObject is needed for a boolean; it is returned straight from the
              // servant, and postinvoke still runs in the finally block.
              return ( (JMQSecurityAdmin)_so.servant ).isGroup( _arg0 );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        OutputStream _os = (OutputStream) _request( "isGroup", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        // The boolean is read with read_boolean rather than read_value, since primitives travel as
        // plain CORBA data.
        return _is.read_boolean();
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // A retried call returns the boolean from the repeated request.
         return isGroup( _arg0 );
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Deletes the named user; one String argument, no return value, same error mapping as the other
   * methods.
   */
  public void deleteUser( String _arg0 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "deleteUser", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              ((JMQSecurityAdmin)_so.servant).deleteUser( _arg0 );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
           return;
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // The user name is the only value written after the request header.
        OutputStream _os = (OutputStream) _request( "deleteUser", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Repeats the deletion after a remarshal request.
         deleteUser( _arg0 );
         return;
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Returns the produce permission, using the getter-style operation name on both the local and
   * remote paths.
   */
  public java.security.acl.Permission getProducePermission() throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "_get_producePermission", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // A copy of the servant's Permission is returned, never the servant's instance.
              return (java.security.acl.Permission)Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).getProducePermission(), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // Dispatch name must match the local preinvoke name so both paths reach the same
        // attribute.
        OutputStream _os = (OutputStream) _request( "_get_producePermission", true );
        _is = (InputStream)_invoke( _os );
        return (java.security.acl.Permission)_is.read_value( permissionClass == null ? permissionClass = loadClass( "java.security.acl.Permission" ) : permissionClass  );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         return getProducePermission();
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Sets a new password for a user, sending the two strings in declared order; the local path
   * passes the strings uncopied.
   */
  public void updatePassword( String _arg0, String _arg1 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "updatePassword", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              ((JMQSecurityAdmin)_so.servant).updatePassword( _arg0, _arg1 );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
           return;
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // Both strings are written with the cached String class, first the user and then the
        // password value.
        OutputStream _os = (OutputStream) _request( "updatePassword", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _os.write_value( _arg1, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Retrying resends both strings unchanged.
         updatePassword( _arg0, _arg1 );
         return;
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Returns all user names as a String array; the local path copies the servant's array first.
   */
  public String[] listAllUsers() throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "listAllUsers", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // The copy keeps the caller's array independent of the servant's.
              return (String[])Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).listAllUsers(), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        OutputStream _os = (OutputStream) _request( "listAllUsers", true );
        _is = (InputStream)_invoke( _os );
        // Unmarshals the array with the shared String-array class.
        return (String[])_is.read_value( stringArrayClass == null ? stringArrayClass = loadClass( "[Ljava.lang.String;" ) : stringArrayClass );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         return listAllUsers();
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Returns the consume permission; like the manage and produce getters it uses a getter-style
   * operation name.
   */
  public java.security.acl.Permission getConsumePermission() throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "_get_consumePermission", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // Returns a copy of the servant's Permission object.
              return (java.security.acl.Permission)Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).getConsumePermission(), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // Same dispatch name as the local preinvoke, so both paths agree.
        OutputStream _os = (OutputStream) _request( "_get_consumePermission", true );
        _is = (InputStream)_invoke( _os );
        return (java.security.acl.Permission)_is.read_value( permissionClass == null ? permissionClass = loadClass( "java.security.acl.Permission" ) : permissionClass  );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         return getConsumePermission();
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Removes the ACL stored under the given name; one String argument and no result.
   */
  public void deleteAcl( String _arg0 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "deleteAcl", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              ((JMQSecurityAdmin)_so.servant).deleteAcl( _arg0 );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
           return;
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // The ACL name is the only argument written.
        OutputStream _os = (OutputStream) _request( "deleteAcl", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Repeats the removal with the same name after a remarshal request.
         deleteAcl( _arg0 );
         return;
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Returns the members of the named group as a String array; takes one String and returns a
   * copied or unmarshalled array.
   */
  public String[] listGroupMembers( String _arg0 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "listGroupMembers", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // The servant's result is copied so the caller cannot alter the servant's member
              // list through it.
              return (String[])Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).listGroupMembers( _arg0 ), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        OutputStream _os = (OutputStream) _request( "listGroupMembers", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        // Result is read with the shared String-array class.
        return (String[])_is.read_value( stringArrayClass == null ? stringArrayClass = loadClass( "[Ljava.lang.String;" ) : stringArrayClass );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         return listGroupMembers( _arg0 );
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Adds a principal to a group, sending two strings in the order declared; mirrors
   * removePrincipalFromGroup with a different operation name.
   */
  public void addPrincipalToGroup( String _arg0, String _arg1 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "addPrincipalToGroup", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              ((JMQSecurityAdmin)_so.servant).addPrincipalToGroup( _arg0, _arg1 );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
           return;
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        // Positional marshalling: the server takes the first string as the first parameter and the
        // second as the second.
        OutputStream _os = (OutputStream) _request( "addPrincipalToGroup", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _os.write_value( _arg1, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Repeats the addition with the same two names after a remarshal request.
         addPrincipalToGroup( _arg0, _arg1 );
         return;
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Looks up a principal by name and returns it as java.security.Principal, copied on the local
   * path.
   */
  public java.security.Principal getPrincipal( String _arg0 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "getPrincipal", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // The Principal is copied through the ORB so the caller gets its own instance.
              return (java.security.Principal)Util.copyObject( ( (JMQSecurityAdmin)_so.servant ).getPrincipal( _arg0 ), _orb() );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        OutputStream _os = (OutputStream) _request( "getPrincipal", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        _is = (InputStream)_invoke( _os );
        // Read as a value typed by the Principal interface, with its own cached class field.
        return (java.security.Principal)_is.read_value( principalClass == null ? principalClass = loadClass( "java.security.Principal" ) : principalClass  );
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         return getPrincipal( _arg0 );
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Replaces the ACL stored under a name. As in createAcl, the local path copies both arguments
   * together before calling the servant.
   */
  public void updateAcl( String _arg0, java.security.acl.Acl _arg1 ) throws java.rmi.RemoteException, javax.jms.JMSException
  {
     if( Util.isLocal(this) )
     {
        /* colocated servant */
        ServantObject _so = _servant_preinvoke( "updateAcl", jmqSecurityAdminClass == null ? jmqSecurityAdminClass = loadClass( "com.syrorio.jms.api.admin.JMQSecurityAdmin" ) : jmqSecurityAdminClass );
        if( _so != null )
        {
           try
           {
              // Copying both arguments in a single call keeps any sharing between them and stops
              // the servant from modifying the caller's Acl.
              Object _copies[] = Util.copyObjects( new Object[] {_arg0,_arg1}, _orb() );
              ((JMQSecurityAdmin)_so.servant).updateAcl( (String)_copies[0],(java.security.acl.Acl)_copies[1] );
           }
           catch( Throwable ex )
           {
              ex = (Throwable)Util.copyObject( ex, _orb() );
              if( ex instanceof JMSException ) throw (JMSException)ex;
              throw Util.wrapException(ex);
           }
           finally
           {
              _servant_postinvoke( _so );
           }
           return;
        } /* end of local stub */
    }
    InputStream _is = null;
    try
    {
      try
      {
        OutputStream _os = (OutputStream) _request( "updateAcl", true );
        _os.write_value( _arg0, /*object*/ stringClass == null ? stringClass = loadClass( "java.lang.String" ) : stringClass);
        // The Acl must be Serializable for write_value; if it is not, the cast throws
        // ClassCastException and no request is sent.
        _os.write_value( (Serializable)_arg1, /*object*/ aclClass == null ? aclClass = loadClass( "java.security.acl.Acl" ) : aclClass);
        _is = (InputStream)_invoke( _os );
        return;
      }
      catch( ApplicationException _ex )
      {
         _is = (InputStream)_ex.getInputStream();
         String _className = _ex.getId();
         _is.read_string();
         if( _className.equals( "IDL:javax/jms/JMSEx:1.0" ) )
         {
            throw (JMSException)_is.read_value( jmsExceptionClass == null ? jmsExceptionClass = loadClass( "javax.jms.JMSException" ) : jmsExceptionClass );
         }
         throw new UnexpectedException( _className );
      }
      catch( RemarshalException _ex )
      {
         // Retry resends the same name and Acl object.
         updateAcl( _arg0, _arg1 );
         return;
      }
      finally
      {
         _releaseReply( _is );
      }
    }
    catch( SystemException _ex )
    {
       throw Util.mapSystemException( _ex );
    }
  }
  /**
   * Loads a class by name for marshalling. Class.forName also accepts array descriptors, which the
   * String-array methods rely on.
   */
  static Class loadClass( String className ) {
    try {
      return Class.forName( className );
    } 
    catch( java.lang.ClassNotFoundException e ) {
      // ClassNotFoundException is turned into NoClassDefFoundError, an Error, so callers need not
      // declare it; the original message is kept.
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
  /**
   * Lazily filled cache: null until first needed, then reused. The fields are not synchronized, so
   * two threads may each load the class; both store the same Class object, since Class.forName
   * resolves the name through the same loader.
   */
  static Class jmqSecurityAdminClass;
  static Class stringClass;
  static Class jmsExceptionClass;
  /**
   * Holds the String array class, shared by the methods returning name lists.
   */
  static Class stringArrayClass;
  static Class aclClass;
  /**
   * Shared by the manage, produce and consume permission getters.
   */
  static Class permissionClass;
  static Class aclEntryClass;
  static Class principalClass;
  }
