// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.fips;

/**
 * The toolkit's FIPS 140-2 mode switches. JSSE has no key export restriction, so there is nothing
 * to allow.
 */
public class FIPS_140_2
{
    public static void setAllowKeyExport(boolean allow)
    {
    }
}
