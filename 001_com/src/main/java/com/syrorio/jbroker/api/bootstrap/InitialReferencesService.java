package com.syrorio.jbroker.api.bootstrap;

//===========================================================================
//
//	File:	 InitialReferencesService.java
//
//===========================================================================

public interface InitialReferencesService
	extends org.omg.CORBA.Object
{
	/**
	 * Get the initial references list for the given name context
	 */
	InitialReferences getInitialReferences(org.omg.CORBA.Object ref);

	/**
	 * Get the initial references list for the named context
	 */
	InitialReferences getInitialReferences(String ctxName);

	/**
	 * Variant of getInitialReferences(String) that also takes a default server id; how that id is
	 * applied is left to the implementation.
	 */
	InitialReferences getInitialReferences(String ctxName,int defaultServerId);
	
	/**
	 * Bind an object to a name.  Optionally replace an existing object
	 * at that name.
	 */
	void bind(String name, org.omg.CORBA.Object ref, boolean replace);
	
	
}
