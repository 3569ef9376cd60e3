package com.syrorio.jbroker.POA;

import java.util.Enumeration;
import java.util.Vector;

import org.omg.PortableServer.Servant;

/**
 * Keeps both directions between object ids and servants: from an object key to its stored entry,
 * and from a servant back to its id or ids.
 */
interface ActiveObjectMap
{
  /**
   * Register a servant under the given object id.
   * 
   * @return the object stored in the map for the servant
   */
  public Object putServant(Servant servant, byte[] oid);

  /**
   * Remove the servant registered under the given object id from the map.
   * 
   * @return whether the servant is still registered under other object ids
   */
  public boolean removeServant(byte[] oid);

  /**
   * Returns the servant itself, with any holder unwrapped, or null when the id is not registered.
   */
  public Servant getServant_(byte[] objKey);
  
  public Enumeration getServants();

  public Enumeration getObjectIds();

  /**
   * Returns the stored entry, which may be a holder rather than the servant.
   */
  public Object getServant(byte[] objKey);

  public boolean containsObjectId(byte[] objKey);

  public boolean containsServant(Servant servant);
  
  public boolean containsServant(Servant servant, byte[] objKey);

  public void dumpServantTable();

  public void dumpIdTable();

  public Vector getObjectIds(Servant servant);

  public byte[] getObjectId(Servant servant);
}
