package com.syrorio.jbroker.interceptor;

import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.orb.Interceptor;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Called on the client before a request header is marshalled.
 */
public interface PreRequestInterceptor extends Interceptor
{
    /**
     * @param header the request header, whose service contexts may be changed
     * @param remote false when the target is in this process
     * @param target the object reference the request is sent on
     */
    public void interceptPreRequest(RequestHeader header, boolean remote, ObjectImpl target);
}
