package com.syrorio.jbroker.orb;

import java.util.Hashtable;

/**
 * Hashtable keyed by boxed ints. get(int) and put(int, Object) box the key, so they reach the same
 * entries as Integer keys.
 */
public class SlotTable extends Hashtable
{
  /*
   * Transport Manager Key
   */
  public static final int TRANSPORT_MANAGER_SLOT = 1245839360;

  /*
   * Constructors for creating a new hashtable
   */
  SlotTable()
  {
    super();
  }

  SlotTable( int initialCapacity )
  {
    super( initialCapacity );
  }

  SlotTable( int initialCapacity, float loadFactor )
  {
    super( initialCapacity, loadFactor );
  }

  /*
   *  Methods to get and put objects based on int key values
   */
  public Object get( int key )
  {
    return super.get( new Integer( key ) );
  }

  public Object put( int key, Object o )
  {
    return super.put( new Integer( key ), o );
  }

}
