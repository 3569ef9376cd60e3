package com.syrorio.jbroker.api.bootstrap;

import org.omg.CORBA.portable.IDLEntity;

//===========================================================================
//
//	File:	 InitialReferences.java
//
//===========================================================================

public interface InitialReferences 
	extends org.omg.CORBA.Object, IDLEntity, InitialReferencesOperations
{

}
