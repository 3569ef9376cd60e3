package com.syrorio.jbroker.interceptor;

import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.Interceptor;

import org.omg.CORBA.Policy;

/**
 * Called when an object adapter creates an IOR, before the profiles are
 * marshalled, so that components can be added to them.
 */
public interface IORInterceptor extends Interceptor
{
    /**
     * @param ior the new IOR
     * @param impl the servant or object the IOR is created for
     * @param policies the policies of the object, may be null
     */
    public void interceptCreate(IOR ior, Object impl, Policy[] policies);
}
