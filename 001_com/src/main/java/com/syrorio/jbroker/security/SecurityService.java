/*
 * Publishes security objects under the names other ORB code looks up: SecurityCurrent (resolved by
 * SecurityInterceptor) and an Authenticator proxy always, and CertificateManager (resolved by
 * SecurityPolicyImpl) only when SSL is available.
 */
package com.syrorio.jbroker.security;

import com.syrorio.jbroker.Options;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBService;
import com.syrorio.jbroker.security.CSIv2.SecurityCurrentImpl;
import com.syrorio.jbroker.security.SSL.CertificateManagerImpl;

/**
 * @exclude
 */
public class SecurityService extends ORBService
{
    public SecurityService(ORB orb)
    {
        super(orb, "SecurityService");
        
        publishObject("SecurityCurrent", new SecurityCurrentImpl(orb, null));

        if (Options.sslAvailable())
            publishObject("CertificateManager", new CertificateManagerImpl());

        publishObject("Authenticator", new AuthenticatorProxy(orb));
    }
}
