package com.syrorio.jbroker.api.bootstrap;

//===========================================================================
//
//	File:	 InitialReferencesOperations.java
//
//===========================================================================

public interface InitialReferencesOperations
{
	/**
	 * Get a reference to the named object
	 */
	org.omg.CORBA.Object get(String id);

	/**
	 * List the names of available objects
	 */
	String[] list();
}
