/*
 * Endpoint address tagged by a kind code, IIOP or IIOP over SSL, and duplicated through getCopy.
 */
package com.syrorio.jbroker.orb;

public abstract
interface Address extends Cloneable {
    public static final int IIOP_ADDRESS = 0;
    public static final int IIOP_SSL_ADDRESS = 1;
    
    public static final Address[] EMPTY_ADDRS = new Address[ 0 ];
    
    public abstract
    int addressType();

    public abstract
    Address getCopy();
}
