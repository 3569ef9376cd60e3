package com.syrorio.jbroker.api.naming;

/**
 * NameService bindings resolve to BindingData instances.
 *
 */
public interface BindingData {
    /**
     * @return the bound object
     */
    org.omg.CORBA.Object getObject();

    /**
     * @return true if binding is a naming context
     */
    boolean isContext();
}
