/*
 * Base for services attached to an ORB. It keeps the owning ORB and a service name, and lets
 * subclasses make an object reachable by registering it under an id in the ORB's local
 * initial-reference table.
 */
package com.syrorio.jbroker.orb;

public class ORBService
{
    protected ORB    _orb;

    protected String _svcName;

    /** Trusted Security Service */
    public static final String TSIDENT_SERVICE       = "TSIdentService";

    /** Session Service */
    public static final String SESSION_SERVICE       = "SessionService";

    /** Context Service */
    public static final String CONTEXT_SERVICE   = "ContextService";

    /** Security Service */
    public static final String SECURITY_SERVICE       = "SecurityService";

    /** NamingContext Factory Service */
    public static final String NAMING_FACTORY_SERVICE       = "NamingFactoryService";

    public static final String DYNANYFACTORY_SERVICE       = "DynAnyFactoryService";

    protected ORBService(ORB orb, String svcName)
    {
        _orb     = orb;
        _svcName = svcName;
    }

    protected void publishObject(String id, org.omg.CORBA.Object obj)
    {
        // The entry goes into the table the ORB returns, so later lookups through that table can
        // find obj under id.
        _orb.getLocalInitialReferences().put(id, obj);
    }
}
