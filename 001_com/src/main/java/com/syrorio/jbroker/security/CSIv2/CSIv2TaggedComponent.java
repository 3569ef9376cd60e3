/*
 * Parses and builds the body of the CSI security mechanism list component: an encapsulation
 * holding a stateful flag and a counted list of compound security mechanisms. create writes the
 * encapsulation from a local policy and then parses it back through the byte constructor, so both
 * paths yield the same fields. getAddresses derives the transport addresses from the first
 * mechanism's TLS component and caches them.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.GIOP.AddressComponent;
import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.orb.Profile;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.MARSHAL;

public class CSIv2TaggedComponent extends TaggedComponent implements AddressComponent {
	private final boolean _stateful;
	private final CompoundSecurityMech[] _mechanisms;
/**
 * Filled lazily by getAddresses with double-checked locking; volatile so other threads see the
 * finished array.
 */
private volatile Address[] _addresses;
	
private static final boolean _debug = false;

public CSIv2TaggedComponent(byte[] bytes) {
	// CSI security mechanism list component
	this(33, bytes);
}

public CSIv2TaggedComponent(int id, byte[] bytes) {
    super(id, bytes);
    InputStream buf = new InputEncapsulation(null, bytes);
    _stateful = buf.read_boolean();

    int cnt = buf.read_long();
    // A negative count fails with MARSHAL before any mechanism is read.
    if (cnt < 0) {
	    throw new MARSHAL("invalid mechanism count: " + cnt);
    }
    List mechs = new ArrayList();

    for (int i = 0; i < cnt; i++) {
	    mechs.add(new CompoundSecurityMech(buf));
    }
    _mechanisms = (CompoundSecurityMech[]) mechs.toArray(new CompoundSecurityMech[mechs.size()]);
}

public boolean stateful() {
	return(_stateful);
}

public CompoundSecurityMech[] getMechanismList() {
	return(_mechanisms);
}

static CSIv2TaggedComponent create(ORB orb, SecurityPolicy secPolicy) {
	CompoundSecurityMech[] mechanisms = new CompoundSecurityMech[1];
	mechanisms[0] = new CompoundSecurityMech(secPolicy);
	OutputStream buf = new OutputEncapsulation(orb);
	// Written as not stateful, with exactly one mechanism built from the policy.
	buf.write_boolean(false);
	buf.write_long(mechanisms.length);
	for (int i = 0; i < mechanisms.length; i++) {
		mechanisms[i].write(buf);
	}
	return new CSIv2TaggedComponent(buf.getBytes());
}

public Address[] getAddresses(Profile p) {
    if (_addresses == null) {
	    synchronized(this) {
		if (_addresses == null) {
	    		// Only the first mechanism's TLS component supplies addresses; with no mechanisms
	    		// or no TLS component, the shared empty array is cached.
	    		TLSTaggedComponent tag = _mechanisms.length == 0 ? null : _mechanisms[0].getTLSTaggedComponent();
	    		if (tag == null) {
		    		_addresses = Address.EMPTY_ADDRS;
	    		} else {
		    		TCPAddress[]  tcpAddr = tag.addresses();
		    		Address[] addrs = new Address[tcpAddr.length];
		    		for (int i = 0; i < addrs.length; i++) {
				    	addrs[i] = (Address) tcpAddr[i];
		    		}

		    		_addresses = addrs;
	    		}
		}
	    }
    }
    return _addresses;
}
}
