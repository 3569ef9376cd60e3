package com.syrorio.jbroker.api.security.CSIv2;

/**
 * A CSIv2 GSSUP initial context token: a user name and password for a realm.
**/
public interface InitialContextToken
{
    public String getRealm();

    public String getUserName();

    public String getPassword();

    /**
     * Returns the encoded GSS token.
    **/
    public byte[] getBytes();
}
