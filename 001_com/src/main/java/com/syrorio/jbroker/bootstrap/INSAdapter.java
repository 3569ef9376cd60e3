package com.syrorio.jbroker.bootstrap;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.GIOP.ServerResponse;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.orb.AdapterImplBase;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;

/**
* The Remote Adapter for the Standard Initial Object Registry.
* This class is used internally by the iBroker orb. It is
* NOT for application use.
*/

public class INSAdapter extends AdapterImplBase {
	private final InitialReferencesImpl	_initialRefs;

	private final Address[]  _addrs;

	private final RegistryImpl	_registry;

	/**
	 * Constructs the  Initial Name Service Adapter.
	 */
	public INSAdapter(ORB orb, Address[] addrs) {
		super(orb);
		_addrs = addrs;
		// The registry must exist before the default adapter is built. Its table is shared with
		// the IIOPLocAdapter, so both adapters see the same bindings.
		_registry = new RegistryImpl(_orb);
		_initialRefs = _registry.getInitialReferences();
		// This adapter becomes the ORB's INS adapter, and the locate adapter becomes the default
		// for all other object keys.
		_orb.getAdapterRegistry().setINSAdapter(this);
		IIOPLocAdapter mainAdapter = new IIOPLocAdapter(_orb, _addrs);
		mainAdapter.setInitialReferences(_initialRefs);
		_orb.getAdapterRegistry().setDefaultAdapter(mainAdapter);
	}

	/**
	* Dispatches an incoming request to the initial reference service. 
	* @param in
	* The GIOP input stream which wraps the request.
	* @return The GIOP output structure.
	*/
	 
	public OutputStream dispatch(InputStream in) {
		ServerRequest request = (ServerRequest) in;
		ServerResponse response =
		(ServerResponse) _initialRefs._invoke(
			request.header().operation(),
			request, request);

		return(response);
	}
	/**
	* Determines if an IOR is local to this host.
	* @return Always false.
	*/

	public boolean isLocal(IOPProfile ior) {
		// Always false, so requests are never treated as local calls.
		return(false);
	}

	 /**
	 * Retrieves the registry.
	 * @return The InitialReferencesService instance.
	 */
	public InitialReferencesService getRegistry() {
		return(_registry);
	}
}
