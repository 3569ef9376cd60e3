package com.syrorio.jbroker.bootstrap;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.URL;
import com.syrorio.jbroker.util.security.AccessController;

import org.omg.CORBA.portable.ObjectImpl;

/**
 *
 * Implementation for the initial reference service.
 * @see InitialReferencesImpl
 *
 */
public class RegistryImpl extends LocalityConstrainedObject
										   implements InitialReferencesService {
	 private final ORB	    _orb;

	 private final InitialReferencesImpl	    _initialRefs;

	private static final boolean _debug = false;

	/**
	 * Constructs an initial reference service instance.
	 * @param orb
	 * The iBroker ORB instance.
	 */
	public RegistryImpl(ORB orb) {
		_orb = orb;  
		_initialRefs = new InitialReferencesImpl(_orb);
		// The registry registers itself as hidden, so it lands in the ORB's local initial
		// references, not in this registry's table. The permission check in bind() also runs here,
		// during construction.
		bind(InitialReferences.INITIALREFS_SERVICE,this,true);
	}

	/**
	 * Retrieves the initial references for the given object.
	 * @param obj
	 * The object instance for which the retrieval operation is to be performed
	 */
	public com.syrorio.jbroker.api.bootstrap.InitialReferences getInitialReferences(
               org.omg.CORBA.Object obj) {
		// obj must be an ObjectImpl, or this cast throws ClassCastException.
		return(_orb.getInitialReference((ObjectImpl) obj));
	}

	/**  
	 * Retrieves the initial references for the given name.
	 * @param externalServiceName
	 * The name of the service.
	 * @return
	 * The initial references obtained from the ORB.
	 */
	public com.syrorio.jbroker.api.bootstrap.InitialReferences getInitialReferences(
			String externalServiceName) {
		return(_orb.getInitialReference(externalServiceName));
	}
  
	/**
	* Retrieves the initial references for the given name and number.
	* @param externalServiceName The bootstrap server's URL or host name
	* @param idl_id The bootstrap server's port when the name gives none.
	* @return
	* The initial references obtained from the ORB.
	 */
	public com.syrorio.jbroker.api.bootstrap.InitialReferences getInitialReferences(
			String externalServiceName, int idl_id) {
			URL url = new URL(externalServiceName);
			return(_orb.getInitialReference(url.getHost(),
					url.getPort() == -1 ? idl_id : url.getPort()));
	}

	/**
	 * Registers an object with an external name.
	 * @param name
	 * The name by which this object can be retrieved.
	 * @param obj Object reference to be registered
	 * @param hidden If true, the object is put into the ORB's local initial
	 * references; otherwise it is bound in this registry.
	 */
	public void bind(String name,org.omg.CORBA.Object obj,boolean hidden) {
		// The permission check on the name with action "write" runs before either table is
		// touched.
		AccessController.checkPermission("com.syrorio.jbroker.InitialReferencesPermission",
				name,"write");	 
		// hidden picks the target: the ORB's local initial references, or this registry's table,
		// where '$' names are private.
		if(hidden)
			(_orb).getLocalInitialReferences().put(name, obj);
		else
			_initialRefs.bind(name, obj);
	}
	 
	/**
	 * Package-private so INSAdapter can share this table with its IIOPLocAdapter.
	 */
	InitialReferencesImpl getInitialReferences(){
		return(_initialRefs);
	}
}
