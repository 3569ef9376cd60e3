package com.syrorio.jbroker.api.naming;

import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;

/**
 * This interface creates NameService instances.  A single
 * instance of this class can create many NameServices.
 *
 */
public interface NameServiceFactory extends org.omg.CORBA.Object {

    /**
     * Allows more flexibility to set the initial AccessPolicy for the new
     * NameService.
     * @param poa Portable Object Adapter.
     * @param id The name of the NameService.
     * @param lsp LifeSpanPolicy associated with the NameService. ( PERSISTENT,TRANSIENT)
     * @param ap AccessPolicy to associate to the NameService.
     * @param persistentDir The directory where the NameService will store it's data.
     * @return the new NameService.
     */
    NameService createNameService(POA poa,
			      String id,
			      LifespanPolicyValue lsp,
			      AccessPolicy ap,
			      String persistentDir);


    /**
     * Allows to use a user defined DataStore to store
     * bindings for your NameService.
     * @param poa Portable Object Adapter.
     * @param id The name of the NameService.
     * @param lsp LifeSpanPolicy associated with the NameService. ( PERSISTENT,TRANSIENT)
     * @param ds User defined DataStore
     * @param ap AccessPolicy to associate to the NameService.
     * @param viewDir The directory used by the view
     * @return the new NameService.
     */
    NameService createNameService(POA poa,
			      String id,
			      LifespanPolicyValue lsp,
			      DataStore ds,
			      AccessPolicy ap,
			      String viewDir);
}
