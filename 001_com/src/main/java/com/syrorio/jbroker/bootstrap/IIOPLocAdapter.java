/*
 * Resolves an incoming request's object key as an initial-reference name and answers by throwing a
 * LocateException that carries the bound object's IOR, so the client is sent on to that object,
 * while unknown names raise OBJECT_NOT_EXIST. setInitialReferences must run before any dispatch or
 * locate, since every lookup goes through that registry.
 */
package com.syrorio.jbroker.bootstrap;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.orb.AdapterImplBase;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.LocateException;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;

import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * The Remote Adapter for the INS's initial references
 */

public class IIOPLocAdapter extends AdapterImplBase {
	private InitialReferencesImpl	_initialRefs;

	private final Address[]    _addrs;

	private static final boolean	_debug = false;

	IIOPLocAdapter(ORB orb, Address[] addrs) {
		super(orb);
		_addrs = addrs;
	}

	void setInitialReferences(InitialReferencesImpl initialRefs) {
		_initialRefs = initialRefs;
	}

	public OutputStream dispatch(InputStream in) {
		IOR ior = locate(((ServerRequest) in).header().objectKey());

		if (ior == null)
			throw new OBJECT_NOT_EXIST();
		else
			throw new LocateException(ior);
	}

	public IOR locate(byte[] key) {
		// The key bytes become the name with the platform default charset, and names starting with
		// '$' are looked up in the private table.
		org.omg.CORBA.Object obj = _initialRefs.get(new String(key));

		if (obj == null) {
			throw new OBJECT_NOT_EXIST();
		} else {
			return(_orb.object_to_ior(obj));
		}
	}

	public boolean isLocal(IOPProfile ior) {
		return(false);
	}
}
