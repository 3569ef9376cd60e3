// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.cert;

import java.io.IOException;
import java.io.OutputStream;

import javax.security.auth.x500.X500Principal;

/**
 * A distinguished name. Equal names (compared in canonical form) have equal hash codes, so names
 * can key a Hashtable.
 */
public class X500Name
{
    private final X500Principal _principal;

    X500Name(X500Principal principal)
    {
        _principal = principal;
    }

    /**
     * Writes the DER encoding of the name.
     */
    public void output(OutputStream out) throws IOException
    {
        out.write(_principal.getEncoded());
    }

    public boolean equals(Object o)
    {
        return o instanceof X500Name && _principal.equals(((X500Name) o)._principal);
    }

    public int hashCode()
    {
        return _principal.hashCode();
    }

    /**
     * The RFC 2253 string form.
     */
    public String toString()
    {
        return _principal.getName();
    }
}
