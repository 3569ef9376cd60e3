package com.syrorio.jbroker.api.security.CSIv2;

import java.io.Serializable;

/**
 * The client authentication part of a CSIv2 security policy: the realm
 * (GSSUP target name) clients authenticate against, and whether they must.
**/
public class ClientAuthInfo implements Serializable
{
    private final String _realm;
    private final boolean _optional;

    /**
     * @param realm     The realm clients authenticate against
     * @param required  Whether clients must authenticate; when false, a
     *                  client without a security context is still accepted
    **/
    public ClientAuthInfo(String realm, boolean required)
    {
        _realm = realm;
        _optional = !required;
    }

    /**
     * Returns the realm clients authenticate against.
    **/
    public String getRealm()
    {
        return _realm;
    }

    /**
     * Returns true if clients need not authenticate.
    **/
    public boolean isOptional()
    {
        return _optional;
    }
}
