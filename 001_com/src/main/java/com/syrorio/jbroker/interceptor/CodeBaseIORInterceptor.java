package com.syrorio.jbroker.interceptor;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.orb.IOR;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Policy;

/**
 * Adds the Java codebase component to the IIOP profile of each new IOR
 * whose implementation class has a codebase, so that clients can load the
 * classes they lack from it (see IOR.getCodeBase).
 */
public class CodeBaseIORInterceptor implements IORInterceptor
{
    public CodeBaseIORInterceptor()
    {
    }

    public void interceptCreate(IOR ior, Object impl, Policy[] policies)
    {
        // a reference made before any servant (POA create_reference) has no class to ask
        if (impl == null)
            return;
        String codebase = Util.getCodebase(impl.getClass());
        IOPProfile profile = ior.getIOPProfile();

        // an IIOP 1.0 profile carries no components
        if (codebase != null && profile.minorVersion() >= IOPProfile.IIOP_MINOR_1)
            profile.addComponent(TaggedComponent.getCodeBaseComponent(ior.getORB(), codebase));
    }
}
