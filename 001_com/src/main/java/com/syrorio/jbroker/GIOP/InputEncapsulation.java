package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;

public class InputEncapsulation extends InputStreamImpl {

    public InputEncapsulation(com.syrorio.jbroker.orb.ORB orb, 
				byte[] enc) {
	// byte order is element 0, if zero, big-endian
	super(orb, enc, enc.length, enc[0] != (byte)0);
	_endian = read_boolean();
    }

}
