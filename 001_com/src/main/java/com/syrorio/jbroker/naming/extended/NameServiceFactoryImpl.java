/*
 * Builds name services for callers: each create call first checks a NameServicePermission with
 * action "create", then constructs a NameServiceImpl using the ORB given at construction. Both
 * overloads follow this path and differ only in whether a data store is supplied.
 */
package com.syrorio.jbroker.naming.extended;

import com.syrorio.jbroker.api.naming.AccessPolicy;
import com.syrorio.jbroker.api.naming.DataStore;
import com.syrorio.jbroker.api.naming.NameService;
import com.syrorio.jbroker.api.naming.NameServiceFactory;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.security.AccessController;

import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;

/**
 * Implementation of the <code>NameServiceFactory</code> interface. 
 * @see NameServiceFactory
 */

public class NameServiceFactoryImpl extends LocalityConstrainedObject implements NameServiceFactory {
    /**
     * ORB passed to every name service this factory creates.
     */
    private final ORB _orb;
    
    /**
     * Package-private, so only code in this package, such as NamingFactoryService, can create the
     * factory.
     */
    NameServiceFactoryImpl(ORB orb) {
        _orb = orb;
    }
    
    /**
     * @see com.syrorio.jbroker.api.naming.NameServiceFactory#createNameService(org.omg.PortableServer.POA, String, LifespanPolicyValue, DataStore, AccessPolicy, String)
     */
    public NameService createNameService(POA poaparent,
                                         String poaname,
                                         LifespanPolicyValue lifespan,
                                         DataStore dataStore,
                                         AccessPolicy policy,
                                         String realm) {
                                         
        // The check runs before any child POA is created, so a denied call leaves nothing behind;
        // every lifespan other than TRANSIENT is checked as "persistent".
        AccessController.checkPermission("com.syrorio.jbroker.NameServicePermission", "create", lifespan == LifespanPolicyValue.TRANSIENT ? "transient" : "persistent");
        // The constructor throws INTERNAL if creating the POA or setting up the root context
        // fails.
        return new NameServiceImpl(_orb, poaparent, poaname, lifespan, dataStore, policy, realm);
        
    }
    
    /**
     * @see com.syrorio.jbroker.api.naming.NameServiceFactory#createNameService(org.omg.PortableServer.POA, String, LifespanPolicyValue, AccessPolicy, String)
     */
    public NameService createNameService(POA poaparent,
                                         String poaname,
                                         LifespanPolicyValue lifespan,
                                         AccessPolicy policy,
                                         String realm) {
                                         
        AccessController.checkPermission("com.syrorio.jbroker.NameServicePermission", "create", lifespan == LifespanPolicyValue.TRANSIENT ? "transient" : "persistent");
        // With no store given, NameServiceImpl picks a transient or persistent store from the
        // lifespan.
        return new NameServiceImpl(_orb, poaparent, poaname, lifespan, policy, realm);
        
    }
}
