package com.syrorio.jbroker.interceptor;

import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.Interceptor;

/**
 * Called before the first request on an object reference to find the IOR
 * that requests are actually sent to.
 */
public interface LocateInterceptor extends Interceptor
{
    /**
     * @param ior the IOR of the object reference
     * @return the IOR to send requests to
     */
    public IOR interceptLocate(IOR ior);
}
