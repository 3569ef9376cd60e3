/*
 * Maps server ids, boxed as Integer keys, to ActiveServerEntry objects and forwards each lookup to
 * the entry. Entries are added either already ACTIVE from a stored IOR or as placeholders that
 * make lookups wait until serverIsActive fills them in.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ObjectKey;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;

public class ActiveServers extends Hashtable implements Serializable {
    ORB _orb;
    static final boolean _debug = false;

    public ActiveServers( ORB orb, int capacity ) {
	super( capacity );
	_orb = orb;
    }

    /**
     * Building the entry contacts the server, so a RemoteException leaves the table unchanged.
     */
    void put( int serverId, String ior )
	throws RemoteException {
	ActiveServerEntry ase = new ActiveServerEntry( _orb, ior );
	if( ase != null )
	    put( new Integer( serverId ), ase );
    }

    void put( int serverId ) {
	put( new Integer( serverId ), new ActiveServerEntry( _orb ) );
    }

    void remove( int serverId ) {
	remove( new Integer( serverId ) );
    }
    
    ActiveServerEntry getEntry( int serverId ) {
	return (ActiveServerEntry) get( new Integer( serverId ) );
    }

    /**
     * Return the POA address for the poa with the given POA index
     * within the given serverId.
     */
    Address[] getPOAAddresses( int serverId, byte[] key ) {
	// The poaId is the int at offset 12 of the object key.
	
	int poaId = ObjectKey.getInt( key, 12 );

	ActiveServerEntry ase = getEntry( serverId );
	return ( ase != null ) ? ase.getPOAAddresses( poaId, key ) : null;
    }

    /**
     * May block while the server is still being activated.
     */
    Address[] getServerAddresses( int serverId ) {
	ActiveServerEntry ase = getEntry( serverId );
	Address[] addresses = null;

	if( ase != null )
	    addresses = ase.getServerAddresses();

	return addresses;
    }


    /**
     * Return the active server for the given server ID
     */
    synchronized Server getServer( int serverId ) {
	ActiveServerEntry ase = getEntry( serverId );
	Server server = null;

	if( ase != null ) {
	    // getServer is reached only after a successful ping, which requires ACTIVE, so it does not
	    // wait on a placeholder.
	    if( ase.isServerActive() )
		server = ase.getServer();
	}

	return server;
    }

    boolean isServerActive( int serverId ) {
	ActiveServerEntry ase = getEntry( serverId );
	return ( ase == null ) ? false : ase.isServerActive();
    }

    void serverIsActive( int serverId, Server server ) {
	ActiveServerEntry ase = getEntry( serverId );
	if( ase != null )
	    ase.serverIsActive( server );
	else {
	    // An id with no entry gets a placeholder that is then filled in, ending ACTIVE or
	    // DEACTIVATED like any other entry.
	    put( new Integer( serverId ), new ActiveServerEntry( _orb ) );
	    getEntry( serverId ).serverIsActive( server );
	}
    }
}
