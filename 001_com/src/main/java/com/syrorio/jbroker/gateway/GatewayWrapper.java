/*
 * Rewrites IORs so that calls cross a gateway. wrapIOR moves an object's adapter id, port and host
 * into its key and points the profile at the gateway, and getUnwrappedIOR reverses that.
 * processReadIOR and processWriteIOR decide for each IOR whether to wrap it, unwrap it or pass it
 * through. They base this on whether the key is foreign, already wrapped or served by this ORB.
 */
package com.syrorio.jbroker.gateway;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.orb.Adapter;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ObjectKey;
import com.syrorio.jbroker.util.IIOPURL;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.portable.ObjectImpl;

public class GatewayWrapper {
    ORB _orb;
    String _gatewayHost;
    int _gatewayPort;
    IOR _gatewayIOR;
    private final static boolean _debug = false;
    public GatewayWrapper(ORB orb) throws Exception {
	_orb = orb;
	String url = _orb.get_properties().get("ORBGatewayURL");
	if (url != null) {
	    if (new IIOPURL(url).getProtocol()!= 1) {
		throw new INITIALIZE ("bad gateway URL: " + url);
	    }

	    String defaultGWName = "Gateway";
	    _gatewayIOR =
		_orb.object_to_ior
		(_orb.string_to_object
		 ("iioploc"+url.substring(4)+"/"+defaultGWName));

	    if (_gatewayIOR == null) {
		throw new INITIALIZE ("unable to contact a gateway");
	    }
	} else {
	    GatewayFactory factory = (GatewayFactory)
		_orb.resolve_remote_initial_references("$GatewayFactory");
	    Gateway gateway = factory.getGateway();
	    ObjectImpl stubImpl = (ObjectImpl)gateway;
	    Delegate delegate = (Delegate)stubImpl._get_delegate();
	    _gatewayIOR = delegate.getIOR();
	}
	IOPProfile iopProfile = _gatewayIOR.getIOPProfile();
	_gatewayHost = iopProfile.host();
	_gatewayPort = iopProfile.port();
    }
    // append adapterId/port/host to the key and replace the host and port by that of gw
    // replace the adapterId by gw's
    private void wrapIOR (IOR _ior) {
	if (_ior.isNull()) {
	    return;
	}
	IOPProfile iopp = _ior.getIOPProfile();
	byte[] hostBytes = iopp.host().getBytes();
	int port = iopp.port();
	byte[] keyBytes = iopp.objectKey();
	int adapterId = ObjectKey.getAdapterId (keyBytes);
	// Example: a 10-byte key and host abc give 10 + 2 + 2 + 3 + 2 = 19 bytes, with the adapter id
	// at 10, the port at 12, the host at 14 to 16 and the length 10 at 17.
	byte[] newKeyBytes = new byte[keyBytes.length + 2 + 2 + hostBytes.length + 2];
	System.arraycopy (keyBytes, 0, newKeyBytes, 0, keyBytes.length);
	int off = keyBytes.length;
	ObjectKey.setShort (newKeyBytes, off, adapterId);  off += 2;
	ObjectKey.setShort (newKeyBytes, off, port);  off += 2;
	System.arraycopy (hostBytes, 0, newKeyBytes, off, hostBytes.length);  off += hostBytes.length;
	ObjectKey.setShort (newKeyBytes, off, keyBytes.length);
	// Adapter id 4 is what isWrapped checks for.
	ObjectKey.setAdapterId (newKeyBytes, 4);
	// The profile is changed in place, so callers pass a copy.
	iopp.host (_gatewayHost);
	iopp.port (_gatewayPort);
	iopp.objectKey (newKeyBytes);
    }
    private static IOR getUnwrappedIOR (IOR ior) {
	// The key is read from the original and the changes go to a copy, leaving the argument as it
	// was.
	IOR copy = ior.getCopy();
	byte[] keyBytes = ior.getIOPProfile().objectKey();
	int off = keyBytes.length - 2;
	off = ObjectKey.getShort(keyBytes, off);
	int adapterId = ObjectKey.getShort(keyBytes, off);
	int port = ObjectKey.getShort(keyBytes, off + 2);
	String host = new String (keyBytes, off + 4, keyBytes.length - 6 - off);
	byte[] newKeyBytes = new byte[off];
	System.arraycopy(keyBytes, 0, newKeyBytes, 0, newKeyBytes.length);
	ObjectKey.setAdapterId(newKeyBytes, adapterId);
	IOPProfile iopp = copy.getIOPProfile();
	iopp.host (host);
	iopp.port (port);
	iopp.objectKey (newKeyBytes);
	return copy;
    }
    private static boolean isWrapped (IOR ior) {
	IOPProfile iopp = ior.getIOPProfile();
	if (iopp != null) {
	    return ObjectKey.getAdapterId(iopp.objectKey()) == 4;
	}
	return false;
    }
    public IOR processReadIOR (IOR ior) {
	IOR result = ior;
	if (!ObjectKey.isForeign(ior.getIOPProfile().objectKey()) && !ior.isSSLEnabled()) {
	    if (isWrapped(ior)) {
		IOR unwrapped = getUnwrappedIOR (ior);
		// An unwrapped reference is used only when it names an object of this ORB, so local calls
		// skip the gateway; otherwise the wrapped one is kept.
		if (isLocal(unwrapped))
		    result = unwrapped;
	    } else if (!isLocal(ior)) {
		// References to objects this ORB does not serve are wrapped on a copy, so calls to them go
		// through the gateway.
		result = ior.getCopy();
		wrapIOR (result);
		result.getIOPProfile().createProfileData();
	    }
	}
	return result;
    }
    public IOR processWriteIOR (IOR ior) {
	if (ObjectKey.isForeign(ior.getIOPProfile().objectKey())) {
	    return ior;
	}
	// Unlike processReadIOR, this method does not skip SSL-enabled IORs, and it wraps only local
	// ones, so peers reach them through the gateway.
	if (isWrapped(ior)) {
	    return ior;
	}
	if (isLocal(ior)) {
	    ior = ior.getCopy();
	    wrapIOR (ior);
	    ior.getIOPProfile().createProfileData();
	    return ior;
	} else {
	    return ior;
	}
    }

    private boolean isLocal (IOR ior) {
	IOPProfile iopProfile = ior.getIOPProfile();
	// A key with no registered adapter counts as not local.
	Adapter adapter = _orb.getAdapterRegistry().getAdapter (iopProfile.objectKey());
	if (adapter != null) {
	    return adapter.isLocal (iopProfile);
	} else {
	    return false;
	}
    }
}
