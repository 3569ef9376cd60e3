/*
 * Holds a server's security settings as a CORBA policy and, when protection is requested, opens
 * the SSL listening endpoint they call for. The constructor derives whether a realm login is
 * required. It then builds an SSL server endpoint from the quality of protection's cipher suites
 * through the CertificateManager, and encodes the endpoint's port and option flags into an SSL
 * tagged component. SecurityInterceptor later reads the realm suffix, authentication flag and
 * cipher suites through the getters.
 */
package com.syrorio.jbroker.security;

import com.syrorio.jbroker.GIOP.SSLTaggedComponent;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.Options;
import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.jbroker.api.security.SecurityPolicy;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PolicyImplBase;
import com.syrorio.jbroker.security.SSL.CertificateManager;
import com.syrorio.jbroker.transport.SSL.SSLServerEndPoint;

import org.omg.CORBA.INITIALIZE;

public class SecurityPolicyImpl extends PolicyImplBase implements SecurityPolicy
{
    private boolean _authRequired;
    private boolean _protectionOptional;
    private boolean _sslClientAuth;
    private String _realmName;
    private String _realmNameSuffix;
    private QualityOfProtection _qop;
    private String _host;
    private int _port;
    private ORB _orb;
    private SSLServerEndPoint _endPoint;
    private int _policyType;
    private SSLTaggedComponent _sslComponent;

    public SecurityPolicyImpl(ORB orb,
                              String realmName,
                              QualityOfProtection qop,
                              boolean protectionOptional,
                              String host,
                              int port)
        throws Exception
    {
        // security policy type
        super(1245839360);
        _orb = orb;
        _realmName = realmName;
        // Example: realm corp gives @corp, which is matched against the end of principal names. A
        // null realm gives @null, but then authentication is not required.
        _realmNameSuffix = "@" + realmName;
        _authRequired = (_realmName != null);
        _qop = qop;
        _protectionOptional = protectionOptional;
        _host = host;
        _port = port;

        // With NO_PROTECTION no endpoint or SSL component is created, leaving _endPoint and
        // _sslComponent null.
        if (_qop != QualityOfProtection.NO_PROTECTION)
        {
            // Fails before the CertificateManager lookup, since SecurityService publishes that
            // object only when SSL is available.
            if (!Options.sslAvailable())
                throw new INITIALIZE("IIOP/SSL not available");

            CertificateManager cm = (CertificateManager)(orb.resolve_initial_references("CertificateManager"));
            // The realm name PUBLIC_KEY_REALM turns on SSL client authentication and turns off the
            // realm check that SecurityInterceptor would otherwise apply.
            _sslClientAuth = ((_realmName != null) && (_realmName.equals("PUBLIC_KEY_REALM")));
            if (_sslClientAuth)
                _authRequired = false;

            _endPoint = new SSLServerEndPoint(_port,
                                              _host,
                                              _orb.getConnectionHandler(),
                            cm.createServerSSLSupportFactory(qop.getCipherSuites(),
                                                             _sslClientAuth));
            // Host and port are replaced by the values the endpoint reports, and the SSL component
            // built next advertises that port.
            _host = _endPoint.hostName();
            _port = _endPoint.listenPort();
            _sslComponent = constructSSLComponent();
        }
    }

    private SSLTaggedComponent constructSSLComponent()
    {
        // 0x20 establish trust in target, 0x02 integrity, 0x04 confidentiality,
        // 0x40 establish trust in client, 0x01 no protection
        int options = 0x20;

        // Any quality of protection other than INTEGRITY that reaches here also gets
        // confidentiality. INTEGRITY gives 0x22, any other gives 0x26, and client authentication
        // adds 0x40.
        if (_qop == QualityOfProtection.INTEGRITY)
            options |= 0x02;
        else
            options |= 0x02 | 0x04;
        if (_sslClientAuth)
            options |= 0x40;

        int t_sup = options;
        int t_req = 0;
        // When protection is optional, the flags plus 0x01 are only advertised as supported and
        // nothing is required; otherwise the same flags are both supported and required. Example:
        // INTEGRITY, optional, no client auth gives supported 0x23 and required 0.
        if (_protectionOptional)
            t_sup = options |= 0x01;
        else
            t_req = options;

        return TaggedComponent.getSSLComponent(_orb, t_sup, t_req, _port);
    }

    public final boolean isAuthenticationRequired() {return _authRequired;}
    public final String getRealmNameSuffix() {return _realmNameSuffix;}
    public final String getRealmName() {return _realmName;}
    public final boolean isProtectionOptional() {return _protectionOptional;}
    public final QualityOfProtection getQualityOfProtection() {return _qop;}
    public final String getHostName() {return _host;}
    public final int getPort() {return _port;}
    public SSLTaggedComponent getSSLTaggedComponent()
    {
        return _sslComponent;
    }
}
