/*
 * Builds a CDR encapsulation: each constructor writes the stream's byte-order flag as octet 0,
 * ahead of any content; toBytes returns the written bytes.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;

public class OutputEncapsulation extends OutputStreamImpl {

    public OutputEncapsulation(ORB orb) {
	super(orb);
	// byte order is element 0, zero for big-endian
	write_boolean(_endian);
    }

    public OutputEncapsulation(ORB orb, int size) {
	super(orb, size);
	write_boolean(_endian);
    }

    public final byte[] toBytes() {
	return getBytes();
    }

}
