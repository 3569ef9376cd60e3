/*
 * Applies CSIv2 client and server rules to GIOP requests through three interceptor hooks. On the
 * client, interceptPreRequest attaches a SAS service context built from the thread's security
 * context when the target's first compound mechanism supports SAS, and interceptPostRequest turns
 * a SAS error in the reply into NO_PERMISSION. On the server, interceptPreReply authenticates the
 * incoming SAS context, enforces the request's security policy on login and transport cipher, and
 * pushes the resulting security context onto a per-thread stack. All three hooks share the
 * SecurityCurrent looked up from the ORB and cached in a field.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.GIOP.ReplyHeader;
import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.GIOP.ServiceContext;
import com.syrorio.jbroker.GIOP.ServiceContextList;
import com.syrorio.jbroker.api.security.CSIv2.Authenticator;
import com.syrorio.jbroker.api.security.CSIv2.ClientAuthInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.interceptor.PostRequestInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PolicyImplBase;
import com.syrorio.jbroker.orb.ThreadLocalStack;
import com.syrorio.jbroker.security.MinorCodes;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedExceptionAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;

public class CSIv2SecurityInterceptor implements PreRequestInterceptor, PreReplyInterceptor, PostRequestInterceptor, Constants {

private final ORB _orb;
private final Object _capability;
/**
 * Stays null if the constructor's lookup failed; secCurrent then retries the lookup on each use
 * until it succeeds.
 */
private SecurityCurrentImpl _secCurrent = null;

private static final boolean _debug = false;

public CSIv2SecurityInterceptor(ORB orb, Object capability) {
	_orb = orb;
	_capability = capability;
	// If the lookup fails, the exception is only printed and _secCurrent stays null until a later
	// lookup succeeds.
	if (_secCurrent == null) {
		try {
			_secCurrent = (SecurityCurrentImpl)
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object _run() throws Exception {
					return _orb.resolve_initial_references("SecurityCurrent");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/**
 * Repeats the privileged lookup while the cache is still null. A failure propagates to the caller,
 * which either turns it into NO_PERMISSION (context and authenticator lookups) or ignores it
 * (cipher and distinguished-name lookups).
 */
private SecurityCurrentImpl secCurrent() throws Exception {
	if (_secCurrent == null) {
		_secCurrent = (SecurityCurrentImpl)
		AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object _run() throws Exception {
				return _orb.resolve_initial_references("SecurityCurrent");
			}
		});
	}
	return _secCurrent;
}

public void interceptPreRequest(RequestHeader request, boolean response_expected, ObjectImpl target) {
	if (!response_expected) {
		return;
	}

	Delegate del = (Delegate) target._get_delegate();
	// CSI security mechanism list component
	CSIv2TaggedComponent tc = (CSIv2TaggedComponent)
	del.getIOR().getIOPProfile().getComponent(33);
	if (tc == null) {
		return;
	}
	
	CompoundSecurityMech[] mechs = tc.getMechanismList();
	if (mechs.length == 0) {
		return;
	}
	// Only the first mechanism in the reference's list is considered, even if later ones would
	// support SAS.
	CompoundSecurityMech mech = mechs[0];
	if (!mech.supportsSAS()) {
		return;
	}

	SecurityContextImpl secCtx;
	try {
        	secCtx = secCurrent().getSecurityContext(mech);
	} catch (Exception e) {
		throw new NO_PERMISSION(e.getMessage());
	}

	// With no context on this thread, the call fails only when the mechanism requires SAS;
	// otherwise it goes out without one.
	if (secCtx == null) {
		if (mech.requiresSAS()) {
			throw new NO_PERMISSION("no security context");
		} else {
			return;
		}
	}

	ServiceContext sc = secCtx.getServiceContext(mech.getRealm(), 
							mech.getSAS_ContextSec() != null);
	if (sc != null) {
		request.addServiceContext(sc);
	}
}

public void interceptPostRequest(ReplyHeader reply, Exception re) {
    	ServiceContextList sclist = reply.serviceContextList();
	if (sclist == null) {
		return;
	}

	// SAS service context
	SASServiceContext sas_sc = (SASServiceContext) 
					sclist.removeContextWithId(15);
        if (sas_sc == null) {
		return;
	}

        // The SAS context was removed from the reply list, so it is handled only here. Message
        // type 2 raises NO_PERMISSION with the returned error code, minor status and COMPLETED_NO.
        // Type 1 is accepted. Any other type raises NO_PERMISSION with COMPLETED_MAYBE.
        switch(sas_sc._msgType) {
        case 2:
                throw new NO_PERMISSION("SAS Context Error Code = " + sas_sc._errorCode,
                                        sas_sc._minorStatus, CompletionStatus.COMPLETED_NO);
        case 1:
                break;
        default:
                throw new NO_PERMISSION("unknown SAS Context Msg = " + sas_sc._msgType,
                                        0, CompletionStatus.COMPLETED_MAYBE);
        }

	return;
}

public void interceptPreReply(RequestHeader request, Policy[] reqPolicies) {
	SecurityContextImpl secCtx = null;

    	ServiceContextList sclist = request.serviceContextList();
	if (sclist != null) {
		// SAS service context
		SASServiceContext sas_sc = (SASServiceContext) 
						sclist.removeContextWithId(15);

		if (sas_sc != null) {
			// Only message type 0 is accepted on an incoming request; any other SAS message is
			// refused.
			switch(sas_sc._msgType) {
			case 0:
				break;
			default:
				throw new NO_PERMISSION("unexpected SAS message");
			}

			InitialContextTokenImpl ictok = null;
			Authenticator authenticator = null;
			IdentityTokenImpl idtok = null;
	
			try {
				authenticator = secCurrent().getAuthenticator();
			} catch (Exception e) {
				throw new NO_PERMISSION(e.getMessage());
			}

			if (authenticator == null) {
				throw new NO_PERMISSION("authenticator not set");
			}

			idtok = sas_sc._identityToken;
			// An identity token the authenticator will not vouch for is dropped rather than
			// rejected, so the request can still proceed with another identity or none.
			if (idtok == null || !authenticator.assertIdentity(idtok)) {
				idtok = null;
			}
	
			// The token array is compared by reference, so only the shared _bytes0 instance marks
			// an absent initial context token.
			ictok = (sas_sc._initialCtxToken == _bytes0) ? null :
				new InitialContextTokenImpl(_orb, sas_sc._initialCtxToken);

			if (ictok != null) {
				// A nonzero result is the failure code. It is sent back in a context error added
				// to the service context list before NO_PERMISSION is thrown.
				int failInfo = authenticator.authenticate(ictok);
				if (failInfo != 0) {
            				sclist.add(SASServiceContext.createContextError(_orb, sas_sc._contextId,
                        				1, 1, failInfo));
					throw new NO_PERMISSION("authentication failed");
				}
				// A successful login replaces any asserted identity with the one from the initial
				// context token. ictok is then cleared, so the new security context holds only the
				// identity token.
				idtok = ictok.getIdentityToken();
				ictok = null;
			}

			// If neither identity remains, no security context is created; the policy
			// checks below still apply.
			if (idtok != null || ictok != null) {
				secCtx = new SecurityContextImpl(_orb, idtok, ictok);
				// Context id 0 gets the shared SUCCESS context; any other id is echoed in a
				// complete-establish context with an empty token.
				sclist.add((sas_sc._contextId == 0L) ? SASServiceContext.SUCCESS :
					SASServiceContext.createCompleteEstablishContext(_orb, sas_sc._contextId,
							_bytes0));
			}
		}
	}

	/*
	 * Check the transport protection required by the security policy.
	 */
	SecurityPolicyImpl secPolicy = (SecurityPolicyImpl)
					PolicyImplBase.findPolicy(reqPolicies, 1245839361);

        if (secPolicy != null) {
		// A policy that requires a login refuses a request that brought no identity.
		ClientAuthInfo clientAuthInfo = secPolicy.getClientAuthInfo();
		// A policy with non-optional client authentication refuses the request when no identity
		// was established above.
		if (secCtx == null && clientAuthInfo != null && !clientAuthInfo.isOptional()) {
			throw new NO_PERMISSION("no security context");
		}

		SecureTransportInfo transportInfo = secPolicy.getTransportInfo();
		CipherSuite[] ciphers = (transportInfo == null) ? null :
					transportInfo.getQualityOfProtection().getCipherSuites();

		if (ciphers != null) {
			CipherSuite negCipher = null;

			try {
				negCipher = secCurrent().getNegotiatedCipherSuite();
			} catch (Exception e) {
			}

			// The cipher is checked when one was negotiated or when protection is mandatory.
			// Ciphers are compared by reference against the policy's list, and a failed lookup
			// leaves the negotiated cipher null.
			if (negCipher != null || !transportInfo.isProtectionOptional()) {
				boolean encry = false;
				for (int i = 0; i < ciphers.length; i++) {
					if (ciphers[i] == negCipher) {
						encry  = true;
						break;
					}
				}
	
				if (!encry) {
					throw new NO_PERMISSION(MinorCodes.NOT_PROTECTED_WITH_EXPECTED_CIPHER,
                        						CompletionStatus.COMPLETED_NO);
				}
			}
			
			byte[] distinguishedName = null;

			try {
				distinguishedName =  secCurrent().getDistinguishedName();
			} catch (Exception e) {
			}

			// This check runs only when the policy lists ciphers. The peer's distinguished name
			// becomes an identity token of type 8, and an empty context is created first if SAS
			// supplied none.
			if (distinguishedName != null) {
				if (secCtx == null) {
					secCtx = new SecurityContextImpl(_orb, null, null);
				}
        			secCtx.setIdentityToken(new IdentityTokenImpl(_orb, 8,
									distinguishedName));
			}
		}
	}

	// Any established context is pushed onto a stack kept in slot 4 of the ORB's thread local; the
	// stack is created on first use for this thread.
	if (secCtx != null) {
		com.syrorio.jbroker.orb.ThreadLocal tl =  _orb.getThreadLocal(null);
		ThreadLocalStack ctxStack = ((ThreadLocalStack) tl.getObject(4));
		if (ctxStack == null) {
			ctxStack = new ThreadLocalStack();
			tl.setObject(4, ctxStack);
		}
		ctxStack.push(secCtx);
	}
}
}
