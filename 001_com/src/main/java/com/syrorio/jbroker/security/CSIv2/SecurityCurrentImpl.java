/*
 * Acts as the ORB's CSIv2 security current: it builds security policies and identity or
 * initial-context tokens, and tracks which security context applies to a call. Contexts come from
 * a per-thread stack kept in slot 4 of the ORB thread-local, then from one ORB-wide context, then,
 * for package callers, from the auth callback. The constructor registers this object as a policy
 * factory, so `create_policy` goes through `createSecurityPolicy`. That call starts SSL server
 * endpoints once for each distinct transport info.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.phaos.SSL.SSLParams;
import com.syrorio.jbroker.api.security.SecurityException;
import com.syrorio.jbroker.api.security.CSIv2.AuthCallback;
import com.syrorio.jbroker.api.security.CSIv2.Authenticator;
import com.syrorio.jbroker.api.security.CSIv2.ClientAuthInfo;
import com.syrorio.jbroker.api.security.CSIv2.IdentityToken;
import com.syrorio.jbroker.api.security.CSIv2.InitialContextToken;
import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecurityContext;
import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicyValue;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PolicyFactory;
import com.syrorio.jbroker.orb.ThreadLocalStack;
import com.syrorio.jbroker.security.SSL.CertificateManager;
import com.syrorio.jbroker.security.SSL.SSLCurrentImpl;
import com.syrorio.jbroker.transport.SSL.SSLServerEndPoint;
import com.syrorio.jbroker.util.security.AccessController;

import java.util.Hashtable;

import org.omg.CORBA.Any;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;

public class SecurityCurrentImpl extends SSLCurrentImpl implements SecurityCurrent, PolicyFactory {
    private AuthCallback _authCallback;
    private Authenticator _authenticator;
    /**
     * ORB-wide fallback context. Once set, it can be replaced only after `unsetORBContext` is
     * called with this same object.
     */
    private SecurityContextImpl _orbContext;
    /**
     * Kept so every thread-local lookup for the context stack passes the same capability as the
     * superclass received.
     */
    private Object _capability;
    /**
     * Used as a set of transport infos whose endpoints are already started; the values are
     * empty-string markers. Lookup relies on `SecureTransportInfo` equality and hashing.
     */
    private Hashtable _transportInfos = new Hashtable(11);
    private static final boolean _debug = false;

    public SecurityCurrentImpl(ORB orb, Object capability) {
        super(orb, capability);
        this._capability = capability;
        // Registered last in the constructor, after `_capability` is assigned, so the ORB can
        // route `create_policy` calls here.
        this._orb.registerPolicyFactory(this);
    }

    ORB getORB() {
        return this._orb;
    }

    public SecurityPolicy createSecurityPolicy(SecurityPolicyValue value) throws SecurityException {
        return createSecurityPolicy(value.getSecureTransportInfo(), value.getClientAuthInfo(), value.supportsIdentityAssertion());
    }

    public SecurityPolicy createSecurityPolicy(SecureTransportInfo transportInfo, ClientAuthInfo clientAuthInfo, boolean identityAssertion) throws SecurityException {
        // A null transport info starts no endpoints, but a policy is still returned.
        try {
            if (transportInfo != null) {
                initializeTransport(transportInfo);
            }
        } catch (Exception e) {
            // A `SecurityException` is rethrown as is. Any other failure becomes a CORBA
            // `INITIALIZE` that carries only the message text.
            if (e instanceof SecurityException) {
                throw ((SecurityException) e);
            }
            throw new INITIALIZE(e.getMessage());
        }
        return new SecurityPolicyImpl(this, transportInfo, clientAuthInfo, identityAssertion);
    }

    public IdentityToken createIdentityToken(String authMech, String principalName) throws SecurityException {
        return new IdentityTokenImpl(this._orb, authMech, principalName);
    }

    public IdentityToken createIdentityToken() throws SecurityException {
        return new IdentityTokenImpl(this._orb, 1, true);
    }

    public IdentityToken createIdentityToken(int tokenType, byte[] token) throws SecurityException {
        return new IdentityTokenImpl(this._orb, tokenType, token);
    }

    public InitialContextToken createInitialContextToken(String principalName, String password, String realm) throws SecurityException {
        return new InitialContextTokenImpl(this._orb, principalName, password, realm);
    }

    /**
     * Reads only the thread stack; unlike `getSecurityContext`, it never falls back to the
     * ORB-wide context.
     */
    public SecurityContext getCaller() throws SecurityException {
        // Returns null when the thread has no stack or no context on it.
        return (SecurityContext) peek(getContextStack(Thread.currentThread()), SecurityContext.class);
    }

    public SecurityContext newContext() throws SecurityException {
        return new SecurityContextImpl(this._orb);
    }

    public void setORBContext(SecurityContext securityContext) throws SecurityException {
        verifyClass(securityContext);
        AccessController.checkPermission("com.syrorio.jbroker.SecurityServicePermission", "setContext", "orb");
        // Setting the same object again is allowed. A different object is rejected until the
        // current one is unset.
        if (this._orbContext != null && this._orbContext != securityContext) {
            throw new SecurityException("ORB security context already set");
        }
        this._orbContext = (SecurityContextImpl) securityContext;
    }

    public void unsetORBContext(SecurityContext securityContext) throws SecurityException {
        verifyClass(securityContext);
        AccessController.checkPermission("com.syrorio.jbroker.SecurityServicePermission", "unsetContext", "orb");
        // Compares by identity, so unsetting while nothing is set fails for any non-null argument.
        if (this._orbContext != securityContext) {
            throw new SecurityException("given security context does not match the set security context");
        }
        this._orbContext = null;
    }

    public void stackThreadContext(SecurityContext securityContext) throws SecurityException {
        stackThreadContext(securityContext, Thread.currentThread());
    }

    public void stackThreadContext(SecurityContext securityContext, Thread thread) throws SecurityException {
        verifyClass(securityContext);
        AccessController.checkPermission("com.syrorio.jbroker.SecurityServicePermission", "setContext", "Thread");
        // The stack is created lazily on first push. It is stored in the target thread's
        // thread-local, which need not be the calling thread.
        com.syrorio.jbroker.orb.ThreadLocal tl = this._orb.getThreadLocal(thread, this._capability);
        ThreadLocalStack stack = (ThreadLocalStack) tl.getObject(4);
        if (stack == null) {
            stack = new ThreadLocalStack();
            tl.setObject(4, stack);
        }
        stack.push(securityContext);
    }

    private ThreadLocalStack getContextStack(Thread thread) {
        return (ThreadLocalStack) this._orb.getThreadLocal(thread, this._capability).getObject(4);
    }

    public void unstackThreadContext(SecurityContext securityContext) throws SecurityException {
        unstackThreadContext(securityContext, Thread.currentThread());
    }

    public void unstackThreadContext(SecurityContext securityContext, Thread thread) throws SecurityException {
        verifyClass(securityContext);
        AccessController.checkPermission("com.syrorio.jbroker.SecurityServicePermission", "unsetContext", "thread");
        ThreadLocalStack stack = getContextStack(thread);
        // Both a thread that never had a stack and an empty stack count as underflow.
        if (stack == null || stack.peek() == null) {
            throw new SecurityException("security context stack underflow");
        } else if (securityContext != stack.peek()) {
            throw new SecurityException("given security context is not the current thread context");
        } else {
            stack.pop();
        }
    }

    SecurityContextImpl getSecurityContext(CompoundSecurityMech compoundSecurityMech) throws SecurityException {
        return getSecurityContext(compoundSecurityMech, Thread.currentThread());
    }

    /**
     * Resolution order: top of the thread stack, then the ORB context, then the auth callback,
     * which is asked only when the mechanism supports SAS. The callback receives the realm from
     * the mechanism's AS context and whether SAS is required. Its result is not stored, so the
     * callback is asked again on each call, and null is returned when no source yields a context.
     */
    SecurityContextImpl getSecurityContext(CompoundSecurityMech compoundSecurityMech, Thread thread) throws SecurityException {
        Object ts;
        SecurityContextImpl securityContext = (SecurityContextImpl) getSecurityContext(thread);
        if (securityContext == null && compoundSecurityMech.supportsSAS() && this._authCallback != null) {
            securityContext = (SecurityContextImpl) this._authCallback.getInitialContextToken(compoundSecurityMech.getAS_ContextSec().realm(), compoundSecurityMech.requiresSAS());
        }
        return securityContext;
    }

    public SecurityContext getSecurityContext() throws SecurityException {
        return getSecurityContext(Thread.currentThread());
    }

    /**
     * A thread-stacked context overrides the ORB-wide one; null means neither is set.
     */
    public SecurityContext getSecurityContext(Thread thread) throws SecurityException {
        SecurityContext securityContext = getThreadSecurityContext(thread);
        if (securityContext == null) {
            return this._orbContext;
        }
        return securityContext;
    }

    public SecurityContext getThreadSecurityContext() throws SecurityException {
        return getThreadSecurityContext(Thread.currentThread());
    }

    public SecurityContext getThreadSecurityContext(Thread thread) throws SecurityException {
        return (SecurityContext) peek(getContextStack(thread), SecurityContext.class);
    }

    public Authenticator getAuthenticator() throws SecurityException {
        return this._authenticator;
    }

    public void setAuthenticator(Authenticator authenticator) throws SecurityException {
        // Set-once: passing the same object again is a no-op. Passing null or another object after
        // one is set throws, so the authenticator can never be cleared.
        if (this._authenticator != null && this._authenticator != authenticator) {
            throw new SecurityException("authenticator already set");
        } else {
            this._authenticator = authenticator;
        }
    }

    public AuthCallback getAuthCallback() throws SecurityException {
        return this._authCallback;
    }

    public void setAuthCallback(AuthCallback authCallback) throws SecurityException {
        // Same set-once rule as the authenticator: it cannot be replaced or cleared once set.
        if (this._authCallback != null && this._authCallback != authCallback) {
            throw new SecurityException("authentication callback already set");
        } else {
            this._authCallback = authCallback;
        }
    }

    /**
     * Handles only policy type 1245839361; any other type returns null instead of raising
     * `PolicyError`.
     */
    public Policy create_policy(int type, Any value) throws PolicyError {
        String details;
        Policy p = null;
        if (type == 1245839361) {
            SecurityPolicyValue spv = (SecurityPolicyValue) value.extract_Value();
            try {
                p = createSecurityPolicy(spv);
            } catch (SecurityException se) {
                details = se.getMessage();
                // Appends the cause in parentheses: its message if non-empty, otherwise its
                // `toString`. For example, message "bad" with a message-less `IOException` cause
                // gives "bad (java.io.IOException)".
                if (se.getThrowable() != null) {
                    if (se.getThrowable().getMessage() == null || se.getThrowable().getMessage().length() <= 0) {
                        details = new StringBuffer(String.valueOf(details)).append(" (").append(se.getThrowable().toString()).append(")").toString();
                    } else {
                        details = new StringBuffer(String.valueOf(details)).append(" (").append(se.getThrowable().getMessage()).append(")").toString();
                    }
                }
                // Every `SecurityException` is reported as `PolicyError` reason 3.
                throw new PolicyError(details, (short) 3);
            }
        }
        return p;
    }

    /**
     * Requires the exact class, so subclasses are rejected too. A null argument fails here with
     * `NullPointerException`.
     */
    private final void verifyClass(SecurityContext securityContext) throws SecurityException {
        if (securityContext.getClass() != SecurityContextImpl.class) {
            throw new SecurityException("bad security context");
        }
    }

    /**
     * Synchronized so two threads creating policies with equal transport infos cannot both start
     * endpoints for it.
     */
    private synchronized void initializeTransport(SecureTransportInfo transportInfo) throws Exception {
        if (this._transportInfos.get(transportInfo) == null) {
            TCPAddress[] addresses = transportInfo.getAddressInfo().getPrimaryAddresses();
            SSLParams params = ((CertificateManager) this._orb.resolve_initial_references("CertificateManager")).createServerSSLSupportFactory(transportInfo.getQualityOfProtection().getCipherSuites(), transportInfo.isClientAuthRequired());
            params.setAllowTLS1(transportInfo.isTLSEnabled());
            for (int i = 0; i < addresses.length; i++) {
                TCPAddress tcpAddress = addresses[i];
                SSLServerEndPoint endPoint = new SSLServerEndPoint(tcpAddress.getPort(), tcpAddress.getHost(), this._orb.getConnectionHandler(), params);
                // Each primary address in the array is overwritten with the host name and listen
                // port that the endpoint reports.
                addresses[i] = new TCPAddress(endPoint.hostName(), endPoint.listenPort());
            }
            // Recorded only after every endpoint is created. If any step throws, the info stays
            // unrecorded and a later call starts over.
            this._transportInfos.put(transportInfo, "");
        }
    }
}
