/*
 * CORBA system exception that records the realm name and authentication scheme in effect when a
 * client could not be authenticated.
 */
package com.syrorio.jbroker.api.security;

import org.omg.CORBA.SystemException;

/**
 * This exception occurs when the client cannot be authenticated.
**/
public class AuthenticationException extends SystemException
{
    private final String _realmName;
    private final AuthenticationScheme _authScheme;

    public AuthenticationException(String realmName, AuthenticationScheme authScheme)
    {
        // Null message and completion status with minor code 0, so the realm and scheme getters
        // carry the failure's detail.
        super(null, 0, null);
        _realmName = realmName;
        _authScheme = authScheme;
    }

    public String getRealm()
    {
        return _realmName;
    }

    public AuthenticationScheme getAuthenticationScheme()
    {
        return _authScheme;
    }
}
