package com.syrorio.jbroker.api.security.CSIv2;

/**
 * A CSIv2 identity token. Its type is one of the CSI identity token types:
 * 0 absent, 1 anonymous, 2 principal name, 4 X.509 certificate chain,
 * 8 distinguished name.
**/
public interface IdentityToken
{
    public int getType();

    /**
     * Returns the user of a principal name token, or null for other types.
    **/
    public String getUser();

    /**
     * Returns the realm of a principal name token, or null for other types.
    **/
    public String getRealm();

    /**
     * Returns the token's identity bytes.
    **/
    public byte[] getBytes();
}
