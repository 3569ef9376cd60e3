package com.syrorio.jbroker.api.security.CSIv2;

/**
 * Checks the tokens clients send with CSIv2. An application supplies one
 * through SecurityCurrent.setAuthenticator; without it a server refuses
 * every request that carries a security context.
**/
public interface Authenticator
{
    /**
     * Returns true if the asserted identity is accepted. A refused identity
     * is dropped from the request, which then goes on without it.
    **/
    public boolean assertIdentity(IdentityToken identToken);

    /**
     * Authenticates the user and password of an initial context token.
     * Returns 0 on success, otherwise the GSSUP error code sent back to the
     * client: 1 unspecified, 2 no user, 3 bad password, 4 bad target.
    **/
    public int authenticate(InitialContextToken ctxToken);
}
