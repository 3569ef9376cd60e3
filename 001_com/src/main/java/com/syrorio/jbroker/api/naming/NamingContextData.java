package com.syrorio.jbroker.api.naming;

import org.omg.CosNaming.Binding;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * Naming contexts are maintained in DataStores as NamingContextData objects.
 *
 */
public interface NamingContextData {
    /**
     * find a binding inside the context.
     * @param name NameComponent to resolve inside context.  Must be one element
     */
    BindingData getBindingData(NameComponent name);

    /**
     * add a binding inside the context.
     * @param name NameComponent to add inside context. Must be one element
     * @param obj CORBA.Object to bind with the name.
     * @param isContext true if the binding is a naming context.
     * @param isPersistent true if the binding is persistent.
     * @param isLocal if true, resolved bindings are resolved to objrefs in local POA.
     * @throws AlreadyBound if an object with this NameComponent already exists.
     */
    void addBinding(NameComponent name, org.omg.CORBA.Object obj, boolean isContext, boolean isPersistent, boolean isLocal)
            throws AlreadyBound, NotFound;

    /**
     * removes a binding within the context.
     * @param name NameComponent of binding in Context.
     */
    BindingData removeBinding(NameComponent name);

    /**
     * list all bindings within context.
     */
    Binding[] listBindings();

    /**
     * @return if contain any bindings, return false.
     */
    boolean isEmpty();

    /**
     * return the object id of this context.
     */
    byte[] getObjectId();
}
