/*
 * Relays requests whose object keys were wrapped by GatewayWrapper to the real server. A wrapped
 * key is the original key followed by a 2-byte adapter id, a 2-byte port, the host bytes and a
 * 2-byte original key length. dispatch and locate both decode that tail to pick the target. Inside
 * an activator, the constructor also publishes a gateway factory.
 */
package com.syrorio.jbroker.gateway;

import com.syrorio.jbroker.GIOP.ClientLocateRequest;
import com.syrorio.jbroker.GIOP.ClientLocateResponse;
import com.syrorio.jbroker.GIOP.ClientRequest;
import com.syrorio.jbroker.GIOP.ClientResponse;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.RequestId;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.GIOP.ServerResponse;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.orb.AdapterImplBase;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.ClientEndPointFactory;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.LocateException;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBProperties;
import com.syrorio.jbroker.orb.ObjectKey;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.tools.PrintIOR;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.OBJECT_NOT_EXIST;

public class GatewayAdapter extends AdapterImplBase {

    int _maxGateways;

    boolean _insideDaemon;
    ORBProperties _orbProps;
    GatewayFactory _gatewayFactory;
    ClientEndPointFactory _endpointFactory;
    InitialReferencesService _registry;

    /**
     * The endpoint factory is fetched from the ORB on first use and then cached.
     */
    private final ClientEndPoint getEndPoint (IOPProfile iopp) {
	if (_endpointFactory == null) {
	    _endpointFactory = _orb.getClientEndPointFactory();
	}
	return _endpointFactory.getEndPoint (iopp); 
    }

    private static boolean _debug;

    public GatewayAdapter(ORB orb, Address[] addresses) {
	// The 4 is the same value GatewayWrapper writes as the adapter id of wrapped keys.
	super (orb, 4);
	_orbProps = _orb.get_properties();
	_insideDaemon = _orbProps.getBoolean("ORBInsideActivator", false);
	if (_insideDaemon) {
	    // -1 lets the factory accept any number of gateways, since it becomes Integer.MAX_VALUE.
	    _gatewayFactory = new GatewayFactoryImpl(_orb, -1);
	    try {
		_registry = (InitialReferencesService)
		    _orb.resolve_initial_references("InitialReferencesService");
		// The factory is bound as $GatewayFactory, the name GatewayServer and GatewayWrapper
		// resolve; any failure here becomes INITIALIZE.
		_registry.bind("$GatewayFactory",
			       _orb.getStubForRemote(_gatewayFactory),
			       false);
	    } catch (Exception e) {
		throw new INITIALIZE("unable to initialize Gateway Factory");
	    }
	}
    }
    public OutputStream dispatch (InputStream in) throws LocateException {
	ServerRequest req = (ServerRequest)in;
	byte[] keyBytes = req.header().objectKey();
	// the last two bytes hold the length of the original key
	int off = keyBytes.length - 2;
	// Example: a 20-byte key and host h1 give a 28-byte wrapped key. Its last two bytes read 20,
	// so the adapter id sits at 20, the port at 22 and the 2 host bytes at 24, since 28 - 6 - 20 =
	// 2.
	off = ObjectKey.getShort(keyBytes, off);
	int adapterId = ObjectKey.getShort(keyBytes, off);
	int port = ObjectKey.getShort(keyBytes, off + 2);
	String host = new String (keyBytes, off + 4, keyBytes.length - 6 - off);
	// The caller's request id is kept here so the reply can carry it back.
	int requestId = req.header().requestId();
	boolean oneway = ! req.header().responseExpected();
	if (_debug) {
	    System.out.println ((oneway?"oneway ":"") + "request received (" + System.currentTimeMillis() + ") \n" +
				"\tid     = " + requestId + "\n" +
				"\thost   = " + host + "\n" +
				"\tport   = " + port + "\n" +
				"\tmethod = " + req.header().operation() + "\n" +
				"\twkeysz = " + keyBytes.length + "\n" +
				"\tkeylen = " + off
				);
	}
	ClientRequest client = new ClientRequest (req);
	// The forwarded copy gets a fresh id from RequestId.next(), along with the original key length
	// and the adapter id decoded from the tail.
	client.modifyHeaderInBuffer
	    (RequestId.next(),
	     off,
	     adapterId,
	     req.get_offset());
	
	// The decoded host and port choose the endpoint, while the profile still carries the wrapped
	// key.
	ClientEndPoint endpoint =
	    getEndPoint (new IOPProfile (_orb,
					 host,
					 port,
					 keyBytes,
					 null,
					 false));
	
	if (! oneway && _debug) {
	    System.out.println ("forwarding request to " + host + ":" + port + " request id = " + client.requestId());
	}
	ClientResponse cresp = (ClientResponse) endpoint.invoke (client);
	if (_debug) {
	    if (oneway) {
		System.out.println ("forwarded request ...");
	    } else {
		System.out.println ("got response ...");
	    }
	}
	if (oneway)
	    return null;
		
	ServerResponse resp = new ServerResponse(cresp);
	// Restores the caller's id in place of the one used downstream.
	resp.modifyRequestIdInBuffer(requestId);
	if (_debug)
	    System.out.println ("sending response (requestId = " + resp.requestId() + ") ...");
	return resp;
    }

    public IOR locate(byte[] keyBytes) {
	IOR ior = null;
	if (_debug)
	    System.out.println ("locate request received ...");
	int off = keyBytes.length - 2;
	off = ObjectKey.getShort(keyBytes, off);
	int adapterId = ObjectKey.getShort(keyBytes, off);
	int port = ObjectKey.getShort(keyBytes, off + 2);
	String host = new String (keyBytes, off + 4, keyBytes.length - 6 - off);

	// The original key is rebuilt here from the first off bytes, with the adapter id put back.
	byte[] newKeyBytes = new byte[off];
	System.arraycopy(keyBytes, 0, newKeyBytes, 0, newKeyBytes.length);
	ObjectKey.setAdapterId(newKeyBytes, adapterId);

	ClientLocateRequest request = new ClientLocateRequest
	    (_orb, newKeyBytes,
	     (byte)1,
	     (byte)1);
	request.marshalHeader();

	ClientLocateResponse response = (ClientLocateResponse)
	    getEndPoint(new IOPProfile
			(_orb,
			 host,
			 port,
			 newKeyBytes,
			 null,
			 false))
	    .invoke(request);
	// These are the GIOP locate statuses: 0 raises OBJECT_NOT_EXIST, 1 returns null, 2 returns the
	// forwarded IOR read from the response, and any other status also returns null.
	switch(response.header().replyStatus()) {
	case 0:
	    if (_debug)
		System.out.println ("UNKNOWN_OBJECT");
	    throw new OBJECT_NOT_EXIST();
	case 1:
	    if (_debug)
		System.out.println ("OBJECT_HERE");
	    break;
	case 2:
	    if (_debug)
		System.out.println ("OBJECT_FORWARD");
	    ior = IOR.read (_orb, response);
	    if (_debug) {
		PrintIOR.print (_orb, ior, System.out);
	    }
	    break;
	}
	return ior;
   }
}
