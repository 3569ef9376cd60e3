package com.syrorio.jbroker.api.security.CSIv2;

import com.syrorio.jbroker.api.security.SecurityException;

/**
 * Supplies a security context on the client side when neither the thread
 * nor the ORB has one and the target accepts CSIv2 authentication. An
 * application sets one through SecurityCurrent.setAuthCallback.
**/
public interface AuthCallback
{
    /**
     * Returns the security context to send, one obtained from
     * SecurityCurrent.newContext, or null to send none.
     *
     * @param realm     The realm the target authenticates against
     * @param required  Whether the target requires authentication
    **/
    public SecurityContext getInitialContextToken(String realm, boolean required)
        throws SecurityException;
}
