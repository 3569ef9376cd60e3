package com.syrorio.jbroker.api.security.CSIv2;

import com.syrorio.jbroker.api.security.SecurityException;

/**
 * The CSIv2 view of the security current, resolved as the initial reference
 * "SecurityCurrent". It creates security policies and tokens, and holds the
 * security contexts of the ORB and of each thread.
**/
public interface SecurityCurrent extends com.syrorio.jbroker.api.security.SecurityCurrent
{
    /**
     * Creates a security policy, opening the secure endpoints of its
     * transport info.
    **/
    public SecurityPolicy createSecurityPolicy(SecurityPolicyValue value)
        throws SecurityException;

    /**
     * Creates a security policy, opening the secure endpoints of the
     * transport info unless it is null.
    **/
    public SecurityPolicy createSecurityPolicy(SecureTransportInfo transportInfo,
                                               ClientAuthInfo clientAuthInfo,
                                               boolean identityAssertion)
        throws SecurityException;

    /**
     * Creates a principal name identity token for user@realm.
    **/
    public IdentityToken createIdentityToken(String user, String realm)
        throws SecurityException;

    /**
     * Creates an anonymous identity token.
    **/
    public IdentityToken createIdentityToken()
        throws SecurityException;

    /**
     * Creates an identity token of the given type from its bytes.
    **/
    public IdentityToken createIdentityToken(int tokenType, byte[] token)
        throws SecurityException;

    /**
     * Creates a GSSUP initial context token.
    **/
    public InitialContextToken createInitialContextToken(String principalName,
                                                         String password,
                                                         String realm)
        throws SecurityException;

    /**
     * Returns the security context of the caller of the current request, or
     * null.
    **/
    public SecurityContext getCaller()
        throws SecurityException;

    /**
     * Creates an empty security context.
    **/
    public SecurityContext newContext()
        throws SecurityException;

    /**
     * Sets the context used by threads that have none of their own. It can
     * only be set once, until it is unset.
    **/
    public void setORBContext(SecurityContext securityContext)
        throws SecurityException;

    /**
     * Unsets the ORB context; it must be the context that was set.
    **/
    public void unsetORBContext(SecurityContext securityContext)
        throws SecurityException;

    /**
     * Pushes a context on the current thread's context stack.
    **/
    public void stackThreadContext(SecurityContext securityContext)
        throws SecurityException;

    /**
     * Pushes a context on the given thread's context stack.
    **/
    public void stackThreadContext(SecurityContext securityContext, Thread thread)
        throws SecurityException;

    /**
     * Pops the current thread's context; it must be on top of the stack.
    **/
    public void unstackThreadContext(SecurityContext securityContext)
        throws SecurityException;

    /**
     * Pops the given thread's context; it must be on top of the stack.
    **/
    public void unstackThreadContext(SecurityContext securityContext, Thread thread)
        throws SecurityException;

    /**
     * Returns the current thread's context or, if it has none, the ORB
     * context.
    **/
    public SecurityContext getSecurityContext()
        throws SecurityException;

    /**
     * Returns the given thread's context or, if it has none, the ORB context.
    **/
    public SecurityContext getSecurityContext(Thread thread)
        throws SecurityException;

    /**
     * Returns the current thread's context, or null.
    **/
    public SecurityContext getThreadSecurityContext()
        throws SecurityException;

    /**
     * Returns the given thread's context, or null.
    **/
    public SecurityContext getThreadSecurityContext(Thread thread)
        throws SecurityException;

    public Authenticator getAuthenticator()
        throws SecurityException;

    /**
     * Sets the server's authenticator. It can only be set once.
    **/
    public void setAuthenticator(Authenticator authenticator)
        throws SecurityException;

    public AuthCallback getAuthCallback()
        throws SecurityException;

    /**
     * Sets the client's authentication callback. It can only be set once.
    **/
    public void setAuthCallback(AuthCallback authCallback)
        throws SecurityException;
}
