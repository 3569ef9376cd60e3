/*
 * A thread that, once started, asks each POA in the given Vector, in index order, to etherealize
 * all its servants.
 */
package com.syrorio.jbroker.POA;

import java.util.Vector;

class EtherealizeThread extends Thread
{
  Vector _managedPOAs;
  
  EtherealizeThread( Vector managedPOAs )
  {
    _managedPOAs = managedPOAs;
  }
  
  public void run()
  {
    for ( int i = 0; i < _managedPOAs.size(); i++ )
    {
      POAImpl poa = (POAImpl)_managedPOAs.elementAt( i );
      poa.etherealizeAllServants();
    }
  }
}
