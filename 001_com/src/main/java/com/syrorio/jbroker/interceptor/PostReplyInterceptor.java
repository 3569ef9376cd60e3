package com.syrorio.jbroker.interceptor;

import com.syrorio.jbroker.GIOP.ReplyHeader;
import com.syrorio.jbroker.orb.Interceptor;

import org.omg.CORBA.SystemException;

/**
 * Called on the server before a reply header is marshalled.
 */
public interface PostReplyInterceptor extends Interceptor
{
    /**
     * @param header the reply header, whose service contexts may be changed
     * @param ex the system exception the reply carries, null otherwise
     */
    public void interceptPostReply(ReplyHeader header, SystemException ex);
}
