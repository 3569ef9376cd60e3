/*
 * Propagates the caller's authenticated principal on outgoing requests and enforces a server
 * security policy on incoming ones. The constructor resolves the shared SecurityCurrent once.
 * interceptPreRequest asks it for the principal tied to the capability and appends that
 * principal's propagation data as a service context. interceptPreReply removes the context with
 * the same id, rebuilds the principal and pushes it on a per-thread stack. It then checks the
 * negotiated cipher suite and the principal's realm against the matching policy, throwing
 * NO_PERMISSION on a mismatch.
 */
package com.syrorio.jbroker.security;

import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.GIOP.ServiceContextList;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.Operations;
import com.syrorio.jbroker.orb.PolicyImplBase;
import com.syrorio.jbroker.orb.ThreadLocalStack;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedExceptionAction;

import java.security.Principal;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The SecurityInterceptor inserts the identity of the caller into the
 * service context of outgoing IIOP requests, and checks incoming requests
 * against the server's security policy before they are dispatched.
 * @exclude
 */
public class SecurityInterceptor implements PreRequestInterceptor, PreReplyInterceptor
{
    private final ORB _orb;
    /**
     * Handed to getAuthenticatedPrincipal on every outgoing request to obtain the principal to
     * propagate.
     */
    private final Object _capability;
    /**
     * Resolved once in the constructor and used by both interception paths; it stays null if the
     * lookup throws.
     */
    private SecurityCurrent _secCurrent = null;

    public SecurityInterceptor(ORB orb, Object capability)
    {
        _orb = orb;
        _capability = capability;

        if (_secCurrent == null)
        {
            try
                {
                    // The lookup is wrapped in the project's doPrivileged helper; any exception it
                    // throws is printed and the field is left unset.
                    _secCurrent =
                        (SecurityCurrent) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                public Object _run() throws Exception {
                                    return _orb.resolve_initial_references("SecurityCurrent");
                                }
                        });
                }
            catch (Exception ex)
                {
                    ex.printStackTrace();
                }
        }
    }

    public void interceptPreRequest(RequestHeader requestHdr,
                                    boolean responseExpected,
                                    ObjectImpl target)
    {
        String op = requestHdr.operation();
        // One-way calls (no response expected) and operations that Operations.isObjRefOperation
        // reports return early, so their header is left untouched.
        if (!responseExpected || Operations.isObjRefOperation(op))
            return;

        // A null principal means nothing is added and the request goes out without a security
        // context.
        AuthenticatedPrincipalImpl p =
                (AuthenticatedPrincipalImpl) _secCurrent.getAuthenticatedPrincipal(_capability);

        if (p != null)
        {
            ServiceContextList list = requestHdr.serviceContextList();
            // Creates and installs a list when the header has none, so the add below always has a
            // list to append to.
            if (list == null)
            {
                list = new ServiceContextList();
                requestHdr.serviceContextList(list);
            }
            // security service context id
            list.add(new com.syrorio.jbroker.GIOP.ServiceContext(1330856704,
                                                              p.getPropagationData()));
        }
    }

    public void interceptPreReply(RequestHeader replyHdr, Policy[] serverPolicies)
    {
        // The context carrying the same id that interceptPreRequest writes is removed from the
        // list here, so it is consumed once.
        ServiceContextList list = replyHdr.serviceContextList();
        if (list != null)
        {
            com.syrorio.jbroker.GIOP.ServiceContext id =
                list.removeContextWithId(1330856704);
            
            if (id != null)
            {
                AuthenticatedPrincipalImpl p = new AuthenticatedPrincipalImpl(_orb, id.data());
                // The stack is created on first use and stored back in the thread-local. Because
                // the principal is pushed rather than replacing an entry, any principal already on
                // this thread's stack stays beneath it.
                com.syrorio.jbroker.orb.ThreadLocal tl = _orb.getThreadLocal(null);
                // slot 4 holds the caller's principal stack
                ThreadLocalStack stack = (ThreadLocalStack) tl.getObject(4);
                if (stack == null)
                {
                    stack = new ThreadLocalStack();
                    tl.setObject(4, stack);
                }
                stack.push(p);
            }
        }

        // security policy type
        SecurityPolicyImpl secPolicy = (SecurityPolicyImpl)PolicyImplBase
                                       .findPolicy(serverPolicies,
                                                   1245839360);
 
        // With no matching policy among serverPolicies neither check runs and the call proceeds.
        if (secPolicy != null)
        {
            // A null cipher list skips the cipher check. Otherwise the suite negotiated for the
            // current connection must be one of the listed suites, compared by reference.
            CipherSuite[] ciphers = secPolicy.getQualityOfProtection().getCipherSuites();
            if (ciphers != null)
            {
                CipherSuite negotiatedSuite = null;
                // If the query throws, negotiatedSuite stays null and the loop compares the listed
                // suites against null.
                try {negotiatedSuite = _secCurrent.getNegotiatedCipherSuite();}catch(Exception ex){}

                boolean pass=false;
                for (int i=0; i<ciphers.length; i++)
                {
                    if (ciphers[i] == negotiatedSuite)
                    {
                        pass=true;
                        break;
                    }
                }
                // The call is rejected before it runs, hence COMPLETED_NO.
                if (!pass)
                    throw new NO_PERMISSION(MinorCodes.NOT_PROTECTED_WITH_EXPECTED_CIPHER, CompletionStatus.COMPLETED_NO);
            }

            // With realm corp the suffix is @corp, so a principal named user@corp passes, while
            // user@other or a missing principal throws NO_PERMISSION.
            if (secPolicy.isAuthenticationRequired())
            {
                Principal principal = _secCurrent.getPrincipal();
                String realmSuffix = secPolicy.getRealmNameSuffix();

                if ((principal == null) || (!principal.getName().endsWith(realmSuffix)))
                    throw new NO_PERMISSION(MinorCodes.NOT_AUTHENTICATED_AGAINST_REALM, CompletionStatus.COMPLETED_NO);
            }
        }
    }
}
