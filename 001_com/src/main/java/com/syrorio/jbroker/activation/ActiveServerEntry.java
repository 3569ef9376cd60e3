/*
 * Tracks one server through its activation states and caches its addresses. An entry made from an
 * IOR string is ACTIVE at once. One made from only the ORB starts BEING_ACTIVATED, and every
 * lookup waits on the entry's monitor until serverIsActive records the server and wakes them.
 * Per-POA address arrays are cached by POA id until the next serverIsActive.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.ORB;

import java.rmi.RemoteException;
import java.util.Hashtable;

import org.omg.CORBA.portable.ObjectImpl;

class ActiveServerEntry {
    ORB _orb;
    Server _server;
    int _state;
    Address[] _addresses;
    boolean _debug = false;
    Hashtable _poaAddresses;
    
    static final int BEING_ACTIVATED = 1;
    static final int ACTIVE = 2;
    static final int PINNED_DOWN = 3;
    static final int DEACTIVATED = 4;

    public ActiveServerEntry( ORB orb, String ior )
	throws RemoteException {
	_orb = orb;
	_server = (Server) _orb.string_to_object( ior );
	// The server is resolved and queried here, so an unreachable server throws RemoteException and
	// no entry is made.
	_addresses = _server.getAddresses();

	if( _debug )
	    System.out.println( ior + " contacted" );

	_state = ACTIVE;
    }

    public ActiveServerEntry( ORB orb ) {
	_orb = orb;
	_state = BEING_ACTIVATED;
	_server = null;
	_addresses = null;
    }
    
    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append(super.toString())
	    .append( _state )
	    .append(":")
	    .append( _orb.object_to_string( (ObjectImpl) _server ) );
	return sb.toString();
    }

    public synchronized Server getServer() {
	Server server = null;
	// Interrupts are ignored and the wait resumes. Once the wait ends, any state other than ACTIVE
	// yields null; getServerAddresses behaves the same way.
	while( _state == BEING_ACTIVATED ) {
	    try {
		wait();
	    } catch( InterruptedException ignored ) {
	    }
	}

	if( _state == ACTIVE )
	    server = _server;

	return server;
    }
    
    public synchronized Address[] getPOAAddresses( int poaId, byte[] key ) {
	Address[] addresses = null;

	// Waits until the server is no longer being activated.
	
	getServerAddresses();
	
	// Do we have a cached set of POA addresses from a previous
	// call ?
	
	if( _poaAddresses != null ) {
	    // The cache is keyed by POA id only, so two keys carrying the same POA id share one entry.
	    addresses = (Address[]) _poaAddresses.get( new Integer( poaId ) );
	    if( addresses != null )
		return addresses;
	}

	// Attempt to get the POA addresses from the server.
	
	try {
	    // Any exception from the lookup leaves the result null and caches nothing, so a later call
	    // asks again.
	    addresses = _server.getAddresses( key );
	    if( addresses != null ) {
		if( _poaAddresses == null )
		    _poaAddresses = new Hashtable( 11 );
		
		_poaAddresses.put( new Integer( poaId ), addresses );
	    }
	} catch( Exception e ) {
	    if( _debug )
		e.printStackTrace();
	}

	return addresses;
    }

    public synchronized Address[] getServerAddresses() {
	Address[] addresses = null;

	while( _state == BEING_ACTIVATED ) {
	    try {
		wait();
	    } catch( InterruptedException ignored ) {
	    }
	}

	if( _state == ACTIVE ) {
	    addresses = _addresses;
	}

	return addresses;
    }

    public synchronized boolean isServerActive() {
	if( _state != ACTIVE )
	    return false;

	try {
	    // A failed liveness ping reports the server as inactive without changing the state.
	    _server.isAlive();
	} catch( Exception e ) {
	    if( _debug )
		e.printStackTrace();
	    return false;
	}
	return true;
    }

    public synchronized void serverIsActive( Server server ) {
	_server = server;
	_addresses = null;

	try {
	    _addresses = _server.getAddresses();
	} catch( Exception e ) {
	    if( _debug )
		e.printStackTrace();
	}
	
	// A server whose address list cannot be fetched is marked DEACTIVATED, so waiting lookups
	// return null instead of blocking.
	_state = ( _addresses != null ) ? ACTIVE : DEACTIVATED;
	_poaAddresses = null;
	notifyAll();
    }
}
