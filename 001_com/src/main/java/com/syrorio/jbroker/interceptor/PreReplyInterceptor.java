package com.syrorio.jbroker.interceptor;

import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.orb.Interceptor;

import org.omg.CORBA.Policy;

/**
 * Called on the server when a request has been received, before it is
 * dispatched to the servant.
 */
public interface PreReplyInterceptor extends Interceptor
{
    /**
     * @param header the request header
     * @param policies the policies of the target, may be null
     */
    public void interceptPreReply(RequestHeader header, Policy[] policies);
}
