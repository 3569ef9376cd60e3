package com.syrorio.jbroker.api.naming;

import org.omg.CosNaming.NamingContextPackage.NotEmpty;

/**
 * This interface describes a DataStore to store naming context
 */
public interface DataStore {
    /**
     * find a context from its contextId.
     * @param contextId ID of context
     * @return NamingContextData
     */
    NamingContextData getContext(byte[] contextId);

    /**
     * add a new context
     * @param contextId ID of context
     * @param context the context to add
     */
    void createContext(byte[] contextId,NamingContext context);

    /**
     * remove a naming context, only if there are no more bindings
     * @param contextId ID of context to remove.
     */
    void destroyContext(byte[] contextId) throws NotEmpty;

    /**
     * set the root naming context of this DataStore.
     * @param nc The root context
     */
    void setRootContext(NamingContext nc);

    /**
     * return the root naming context.
     */
    NamingContext getRootContext();
}
