package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ServantObject;
import com.syrorio.jbroker.util.ArrayEnumeration;
import com.syrorio.jbroker.util.BytesUtil;
import com.syrorio.jbroker.util.ClassUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.INTERNAL;
import org.omg.PortableServer.Servant;

/**
 * Keeps two tables: object key to stored entry, and servant to its Key, or to a Vector of Keys
 * when multiple ids are allowed.
 */
final class ActiveObjectMapImpl
  implements ActiveObjectMap
{
  ORB _orb;
  POAPolicies _policies;
  int _keySize;
  Hashtable _servantTable;
  Hashtable _idTable;
  boolean _useServantHolders;
  boolean _multipleIds;
  ServantDelegate _delegate;

  private final static boolean _debug = false;

  ActiveObjectMapImpl( ORB orb, POAPolicies policies, int keySize, ServantDelegate delegate )
  {
    _orb           = orb;
    _keySize       = keySize;

    _policies = policies;
    
    _servantTable = new Hashtable();
    _idTable      = new Hashtable();

    _delegate = delegate;
    // Servants are wrapped in a ServantHolder only when servants are retained and a servant
    // manager is in use.
    if ( _policies.retainServants() && _policies.useServantManager() )
    { 
      _useServantHolders = true;
    }
    else
    {
      _useServantHolders = false;
    }

    _multipleIds = _policies.multipleIds();
  }

  public synchronized void dumpIdTable()
  {
    System.out.println( "ID Table (" + _idTable.size() + "):" );

    for ( Enumeration e = _idTable.elements(); e.hasMoreElements(); )
      System.out.println( e.nextElement() );
  }
  
  public synchronized void dumpServantTable()
  {
    System.out.println( "Servant Table (" + _servantTable.size() + "):" );
    
    for ( Enumeration e = _servantTable.keys(); e.hasMoreElements(); )
      System.out.println( e.nextElement() );
  }
  
  public final synchronized Object putServant( Servant servant, byte[] oid )
  {
    Object servantObj;

    // Attach the delegate and the ORB to the servant; fall back to
    // reflection when the servant class lacks the expected methods.
    try
    {
      servant._set_delegate( _delegate );
      _delegate.orb( servant, _orb );
    }
    catch ( NoSuchMethodError nsme )
    {
      try
      {
        // The parameter class is looked up once and cached in a static field; any reflection
        // failure becomes INTERNAL.
        servant.getClass().getMethod( "_orb", new Class[] { ( orbClass == null ? ( orbClass =
            classForName( "org.omg.CORBA.ORB" ) ) : orbClass ) } ).invoke( servant,
            new Object[] { _orb } );
      }
      catch ( Exception e )
      {
        throw new INTERNAL( "unable to set ORB on servant" );
      }
    }

    // Set Servant Class Loader
    try
    {
      _delegate._setClassLoader( servant, ClassUtil.getContextClassLoader() );
    }
    catch ( NoSuchMethodError nsme )
    {
      try
      {
        servant.getClass().getMethod( "_setClassLoader",
            new Class[] { ( classLoaderClass == null ? ( classLoaderClass = classForName( "java.lang.ClassLoader" ) )
                : classLoaderClass ) } ).invoke( servant, new Object[] { ClassUtil.getContextClassLoader() } );
      }
      catch ( Exception e )
      {
        throw new INTERNAL( "unable to set class loader on servant" );
      }
    }

    // Make a servant object if we need one.
    if ( _useServantHolders )
    {
      servantObj = new ServantHolder( servant );
    }

    // Otherwise it's just the servant object.
    else
    {
      servantObj = servant;
    }

    // Add the servant to the map.
    Key key = new Key( oid );
    // Registering an equal key again replaces the earlier entry in this table.
    _servantTable.put( key, servantObj );

    // With multiple ids a servant maps to a Vector of Keys. Otherwise it maps to a single Key,
    // which a later put replaces.
    if ( _multipleIds )
    {
      Vector oids = (Vector)_idTable.get( servant );
      if ( oids == null )
      {
        oids = new Vector();
        // The Vector is created with the servant's first id and dropped with its last.
        _idTable.put( servant, oids );
      }

      oids.addElement( key );
    }
    else
      _idTable.put( servant, key );

    return servantObj;
  }

  public final synchronized boolean removeServant( byte[] oid )
  {
    // Key equality ignores bytes before OBJECT_ID_OFFSET, so only the id part of oid has to match.
    Key key = new Key( oid );

    // Remove the servant from the map, and keep track of the result.
    // If you are using servant holders then the response will be a 
    // ServantHolder, otherwise, it will be a servant.
    Object servant = _servantTable.remove( key );
    // The id table is keyed by the servant itself, so the holder is unwrapped before the lookup
    // below.
    if ( _useServantHolders )
    {
      ServantHolder servantHolder = (ServantHolder)servant;
      servantHolder.prepareForEtherealize();

      servant = servantHolder.servant;
    }

    // Also update the ID table.
    boolean allIdsRemoved = true;

    if ( _multipleIds )
    {
      Vector oids = (Vector)_idTable.get( servant );
      oids.removeElement( key );
      allIdsRemoved = oids.size() == 0;
    }

    if ( allIdsRemoved )
      _idTable.remove( servant );

    // Finally remove the servant from the delegate.
    _delegate.remove( servant );

    // True means the servant is still registered under other ids and stays in the id table.
    return allIdsRemoved == false;
  }

  public final synchronized Enumeration getServants()
  {
    return _servantTable.elements();
  }

  public final synchronized Enumeration getObjectIds()
  {
    // The keys are copied into an array, so later puts or removes do not change the result. Each
    // element is the full object key, prefix included.
    Object[] ids = new Object[_servantTable.size()];
    int i = 0;
    for ( Enumeration e = _servantTable.keys(); e.hasMoreElements(); )
      ids[i++] = ( (Key)e.nextElement() )._objKey;

    return new ArrayEnumeration( ids );
  }
  
  public final Servant getServant_( byte[] objKey )
  {
    Servant _servant = null;
    Object servant = getServant( objKey );
    if ( servant != null )
    {
      // With holders in use, the stored entry is read through ServantObject's servant field.
      if ( _useServantHolders )
        _servant = (Servant)((ServantObject)servant).servant;
      else
        _servant = (Servant)servant;
    }
    
    return _servant; 
  }
  
  /**
   * Returns the holder when holders are used, otherwise the servant; null when the key is absent.
   */
  public final Object getServant( byte[] objKey )
  {
    return _servantTable.get( new Key( objKey ) );
  }

  public final boolean containsObjectId( byte[] objKey )
  {
    boolean contains = false;

    if ( getServant( objKey ) != null )
      contains = true;

    return contains;
  }

  public final boolean containsServant( Servant servant )
  {
    return getObjectId( servant ) != null;
  }

  public final boolean containsServant( Servant servant, byte[] objKey )
  {
    // Since we are only interested in finding something other than objKey,
    // there are a couple of conditions to consider.
    
    // First, any objects which aren't found can't be in the table.
    byte[] servantObjKey = getObjectId( servant );
    if ( servantObjKey == null )
      return false;
    
    // If we're here then it has been found in the table.
    // It counts only if registered under an id other than objKey.
    return BytesUtil.equal( servantObjKey, objKey ) == false;
  }                                                         

  public final Vector getObjectIds( Servant servant )
  {
    return (Vector)_idTable.get( servant );
  }

  /**
   * Returns the full object key stored for the servant, or null when the servant has no entry.
   */
  public final byte[] getObjectId( Servant servant )
  {
    byte[] id = null;

    Key key = (Key)_idTable.get( servant );
    if ( key != null )
      id = key._objKey;

    return id;
  }

  /**
   * Turns a missing class into an error, so the cached reflection lookups need no checked
   * exception.
   */
  static Class classForName( String className )
  {
    try
    {
      return Class.forName( className );
    }
    catch ( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
  
  /**
   * These are filled on first use by the reflection fallback in putServant.
   */
  static Class orbClass;
  static Class classLoaderClass;
}
