/*
 * An Adapter whose constructor sets up a transient and a persistent POA adapter over the same
 * addresses and hands both one shared Vector. Every Adapter method called on this object itself
 * throws BAD_OPERATION.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.Adapter;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.LocateException;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.orb.Profile;
import com.syrorio.jbroker.orb.ServantObject;

import java.util.Vector;

import org.omg.CORBA.BAD_OPERATION;

public class POAAdapter
  implements Adapter
{
	/**
	 * One instance is built in the constructor and thrown by every call, so its stack trace points
	 * at construction, not at the failing call.
	 */
	private BAD_OPERATION _badOperation;
    public POAAdapter( ORB orb, Address[] addresses )
    {
      _badOperation = new BAD_OPERATION();
      
      // The two adapters are built in this order, and this class keeps no reference to either.
      Vector otherAdapters = new Vector();
      new TransientPOAAdapter( orb, addresses, otherAdapters );
      new PersistentPOAAdapter( orb, addresses, otherAdapters );
    }
	    
	public OutputStream dispatch( InputStream in )
		throws LocateException
	{
		throw _badOperation;
	}
    
	public IOR locate( byte[] objKey )
	{
		throw _badOperation;
	}

	public Address[] getAddresses( byte[] objKey )
	{
		throw _badOperation;
	}

	public boolean isLocal( Profile profile )
	{
		throw _badOperation;
	}

	public void run( boolean enableServer )
	{
		throw _badOperation;
	}

	public void shutdown( boolean wait )
	{
		throw _badOperation;
	}

	public ServantObject getServantObject( byte[] oid, String operation, Class servantHolderClass, boolean reverseRegister )
	{
		throw _badOperation;
	}
}
