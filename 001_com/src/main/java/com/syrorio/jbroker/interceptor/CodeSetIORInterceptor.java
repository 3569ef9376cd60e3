package com.syrorio.jbroker.interceptor;

import com.syrorio.jbroker.GIOP.CodeSetComponent;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.orb.IOR;

import org.omg.CORBA.Policy;

/**
 * Adds the code sets component (ISO 8859-1 for char, UTF-16 for wchar) to
 * the IIOP profile of each new IOR.
 */
public class CodeSetIORInterceptor implements IORInterceptor
{
    public CodeSetIORInterceptor()
    {
    }

    public void interceptCreate(IOR ior, Object impl, Policy[] policies)
    {
        IOPProfile profile = ior.getIOPProfile();

        // an IIOP 1.0 profile carries no components
        if (profile.minorVersion() >= IOPProfile.IIOP_MINOR_1)
            profile.addComponent(CodeSetComponent.JBROKER_CODESET_COMPONENT);
    }
}
