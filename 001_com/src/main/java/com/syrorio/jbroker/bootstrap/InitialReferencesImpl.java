package com.syrorio.jbroker.bootstrap;

import com.syrorio.jbroker.api.bootstrap._InitialReferencesImplBase;
import com.syrorio.jbroker.orb.ORB;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Standard Initial Object Registry.
 * Names starting with '$' are kept in a private table and are not
 * returned by list().
 */
class InitialReferencesImpl extends _InitialReferencesImplBase {
	private final ORB	_orb;
	private final Hashtable _publicBindings;
	private final Hashtable _privateBindings;
	private static final boolean _debug = false;

	/**
	 * Constructs an object registry for the specified orb.
	 * @param orb
	 * The iBroker ORB instance.
	 */
	InitialReferencesImpl(ORB orb) {
		_orb = orb;
		// Two tables: names starting with '$' go to the private one, all others to the public one.
		_publicBindings = new Hashtable(19);
		_privateBindings = new Hashtable(19);
	}
	 
	/**
	 * Method to retrieve an object reference from the repository.
	 * @param name
	 * The object name
	 * @return The object, if one is found associated with the given name. NULL otherwise.
	 *
	 */
	public org.omg.CORBA.Object get(String name) {
		// Returns null when the name is not bound. An empty name throws
		// StringIndexOutOfBoundsException and a null name throws NullPointerException.
		org.omg.CORBA.Object obj = (org.omg.CORBA.Object) getBindings(name).get(name);
		return(obj);
	}

	/**
	 * Lists all the registered object references.
	 * @return The list of <b>public</b> object references.
	 */
	public String[] list() {
		// The array is sized from the public table only. Its order follows Hashtable enumeration,
		// which is unspecified.
		synchronized (_publicBindings) {
		String[] names = new String[_publicBindings.size()];
		int i = 0;
		Enumeration e = _publicBindings.keys();

		while (e.hasMoreElements()) {
			names[i++] = (String) e.nextElement();
		}
		return(names);
		}
	}
	  
	/**
	 * Method to install a standard reference into the object repository.
	 * @param name
	 * The object name.
	 * @param obj
	 * The object reference.
	 */
	void bind(String name, org.omg.CORBA.Object obj) {
		// Binding an existing name replaces the earlier reference. Hashtable rejects a null
		// reference with NullPointerException.
		getBindings(name).put(name, obj);
	}

	private Hashtable getBindings(String name) {
		// Only the first character decides the table, so "$x" is private and "x$" is public.
		return(name.charAt(0) == '$' ? _privateBindings : _publicBindings);
	}
}
