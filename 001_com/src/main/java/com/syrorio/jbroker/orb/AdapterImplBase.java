/*
 * Default base for adapters: subclasses must supply dispatch, while locate returns null, isLocal
 * false, getAddresses the ORB-wide list, getServantObject throws INTERNAL, and run and shutdown do
 * nothing.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.INTERNAL;

public abstract
class AdapterImplBase implements Adapter {
    protected int _id;
    protected ORB _orb;

    public AdapterImplBase( ORB orb ) {
        this( orb, /* id */ -1 );
    }

    public AdapterImplBase( ORB orb, int id ) {
        _orb = orb;
        _id = id;
        // Only ids of 0 or more are registered, so the one-argument constructor's -1 keeps the
        // adapter out; an id past the registry size throws INTERNAL.
        if( _id >= 0 )
            _orb.getAdapterRegistry().setAdapter(this, _id );
    }
    
    public abstract
    OutputStream dispatch( InputStream in ) throws LocateException;

    public
    IOR locate( byte[] key ) {
        return null;
    }
    
    public
    Address[] getAddresses( byte[] key ) {
        return _orb.getAddresses();
    }

    public
    boolean isLocal( Profile profile ) {
        return false;
    }
    
    public
    ServantObject getServantObject( byte[] objectKey, String operation, Class clientInterface, boolean locatorRequest ) {
        throw new INTERNAL();
    }

    public
    void run( boolean parallel ) {}

    public
    void shutdown( boolean wait_for_completion ) {}
}
