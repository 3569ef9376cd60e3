/*
 * Policy object for the POA request-processing policy. The base class is given the standard
 * REQUEST_PROCESSING_POLICY_ID, and value() hands back the RequestProcessingPolicyValue passed to
 * the constructor unchanged.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.PolicyOperations;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;

final class RequestProcessingPolicyImpl extends PolicyImplBase
    implements RequestProcessingPolicy, PolicyOperations {
    private RequestProcessingPolicyValue _value;

    public RequestProcessingPolicyImpl(RequestProcessingPolicyValue value) {
        // The policy type id is fixed here, so every instance reports the request-processing
        // policy type whatever value it holds.
        super(REQUEST_PROCESSING_POLICY_ID.value);
        _value = value;
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////// implementation of ***Operations ////////////////
    //////////////////////////////////////////////////////////////////////

    public RequestProcessingPolicyValue value()
    {
        return _value;
    }
}
