package com.syrorio.jbroker.api.naming;

import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;

/**
 * This interface describes a NameService.  Use this interface
 * to manipulate the NameService's Policies.
 *
 */
public interface NameService {

    //--------------------------------------------------
    // constants
    //--------------------------------------------------
    /**
     * value for default iterator timeout
     */
    int DEFAULT_TIMEOUT = 300;

    //--------------------------------------------------
    // methods
    //--------------------------------------------------

    /**
     * return the rootNamingContext remote object associated with this NameService.
     */
    NamingContext getRootNamingContext();

    /**
     * return the AccessPolicy for the NameService.
     */
    AccessPolicy getAccessPolicy();

    /**
     * change the AccessPolicy for this NameService.
     * @param ap the new AccessPolicy
     */
    void setAccessPolicy(AccessPolicy ap);

    /**
     * return the LifespanPolicyValue associated with NameService.
     */
    LifespanPolicyValue getLifespanPolicyValue();

    /**
     * return the POA associated with NameService.
     */
    POA getPOA();

    /**
     * set the timeout for iterators in this NameService.
     */
    void setIteratorTimeOut(int timeout);

    /**
     * get the timeout for iterators in this NameService.
     */
    int getIteratorTimeOut();
}
