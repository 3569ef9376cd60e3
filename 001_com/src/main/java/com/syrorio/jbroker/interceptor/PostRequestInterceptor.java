package com.syrorio.jbroker.interceptor;

import com.syrorio.jbroker.GIOP.ReplyHeader;
import com.syrorio.jbroker.orb.Interceptor;

/**
 * Called on the client when the reply to a request has been received.
 */
public interface PostRequestInterceptor extends Interceptor
{
    /**
     * @param header the reply header
     * @param ex the exception the reply carries, null for a normal reply
     */
    public void interceptPostRequest(ReplyHeader header, Exception ex);
}
