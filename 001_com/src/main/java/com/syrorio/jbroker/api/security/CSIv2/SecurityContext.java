package com.syrorio.jbroker.api.security.CSIv2;

import java.util.Enumeration;

/**
 * The identity and initial context tokens a client sends, kept by realm.
 * Obtained from SecurityCurrent.newContext; on the server, the caller's
 * context is returned by SecurityCurrent.getCaller.
**/
public interface SecurityContext
{
    /**
     * Returns the identity token for the realm, or for a null realm the token
     * that is not a principal name token; null if there is none.
    **/
    public IdentityToken getIdentityToken(String realm);

    /**
     * Sets an identity token; a principal name token replaces the one of its
     * realm, any other type the token of the null realm.
    **/
    public void setIdentityToken(IdentityToken identToken);

    /**
     * Enumerates the principal name tokens.
    **/
    public Enumeration getIdentityTokens();

    /**
     * Returns the initial context token for the realm, or null.
    **/
    public InitialContextToken getInitialContextToken(String realm);

    /**
     * Sets an initial context token, replacing the one of its realm.
    **/
    public void setInitialContextToken(InitialContextToken ctxToken);

    /**
     * Enumerates the initial context tokens.
    **/
    public Enumeration getInitialContextTokens();
}
