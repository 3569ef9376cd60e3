// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.crypto;

/**
 * Thrown when a signature cannot be checked at all (unknown algorithm, unusable key, no issuer).
 */
public class AuthenticationException extends Exception
{
    public AuthenticationException(String message)
    {
        super(message);
    }
}
