package com.syrorio.jbroker.api.naming;

/**
 * The NamingContext interface is the primary interface for using the
 * NameService.  NamingContext can help create and resolve bindings.
 *
 * Extends the CosNaming NamingContextExt interface.
 */
public interface NamingContext
        extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity, NamingContextOperations, org.omg.CosNaming.NamingContextExt {
}
