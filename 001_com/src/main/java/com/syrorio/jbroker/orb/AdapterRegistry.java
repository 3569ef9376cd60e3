/*
 * Finds the adapter for an id or an object key. Adapters sit in a fixed-size array indexed by id
 * and filled by setAdapter. An INS adapter and a default adapter are held apart for key-based
 * lookup.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.bootstrap.INSAdapter;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJ_ADAPTER;

public
class AdapterRegistry {
    private ORB _orb;
    private Adapter[] _adapters;
    private Adapter _defaultAdapter;
    private INSAdapter _insAdapter;
    private boolean _debug = false;


    
    public AdapterRegistry( ORB orb, int adapterCount ) {
	_orb = orb;
	_adapters = new Adapter[ adapterCount ];
    }

    final Adapter[] getAdapters() {
	return _adapters;
    }

    public final Adapter getAdapter( int id ) {
	// Ids at or above the array size raise OBJ_ADAPTER; an empty slot returns null.
	if( id < _adapters.length )
	    return _adapters[ id ];
	else
	    throw( new OBJ_ADAPTER( "Unknown Adapter" ) );
    }

    /**
     * The magic number is read only from keys of at least 4 bytes. A shorter key, an unmatched
     * magic or an adapter id past the array yields the default adapter. An id whose slot was never
     * set yields null.
     */
    public final Adapter getAdapter( byte[] objectKey ) {
	Adapter a = _defaultAdapter;

	if( objectKey.length >= 4 ) {
	    switch( ObjectKey.getMagic( objectKey ) ) {
	    case 1229867348:	// INS object key
		a = _insAdapter;
		break;
		
	    case 1245858642:	// jBroker object key carrying an adapter id
		int id = ObjectKey.getAdapterId( objectKey );
		if( id < _adapters.length )
		    a = _adapters[ id ];
		break;
	    }
	}

	return a;
    }

    public final void setINSAdapter( INSAdapter insAdapter ) {
	_insAdapter = insAdapter;
    }

    public final INSAdapter getINSAdapter() {
	return _insAdapter;
    }

    public final void setDefaultAdapter( Adapter defaultAdapter ) {
	_defaultAdapter = defaultAdapter;
    }

    public final Adapter getDefaultAdapter() {
	return _defaultAdapter;
    }

    public final void setAdapter( Adapter adapter, int adapterId ) {
	if( adapterId < _adapters.length ) {
	    _adapters[ adapterId ] = adapter;
	} else {
	    throw( new INTERNAL( "Illegal Adapter Id" ) );
	}
    }

}
