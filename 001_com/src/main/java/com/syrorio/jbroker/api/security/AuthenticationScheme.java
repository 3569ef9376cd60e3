package com.syrorio.jbroker.api.security;

/**
 * Types of access parties to be authenticated with.
**/
public class AuthenticationScheme
{
    /**
     * The private constructor limits instances to BASIC and DIGEST, so schemes compare by
     * identity.
     */
    private AuthenticationScheme()
    {
    }

    /**
     * Basic authentication scheme.
    **/
    public static AuthenticationScheme BASIC = new AuthenticationScheme();

    /**
     * Digest authentication scheme.
    **/
    public static AuthenticationScheme DIGEST = new AuthenticationScheme();
}
