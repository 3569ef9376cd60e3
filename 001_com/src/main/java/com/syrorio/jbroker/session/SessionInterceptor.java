/*
 * Carries the session id across calls in a GIOP service context under a fixed id. On an outgoing
 * request, interceptPreRequest appends the id returned by SessionCurrent.getSessionId.
 * interceptPreReply removes that context from the header and writes its data, or null, into slot 7
 * of the thread local. SessionCurrentImpl.getSessionId then reads the id back from that slot.
 */
package com.syrorio.jbroker.session;

import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.GIOP.ServiceContext;
import com.syrorio.jbroker.GIOP.ServiceContextList;
import com.syrorio.jbroker.api.session.SessionCurrent;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedExceptionAction;

import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.ObjectImpl;

public final class SessionInterceptor implements PreReplyInterceptor, PreRequestInterceptor {
	private final ORB _orb;
	private final Object _capability;

	public SessionInterceptor(ORB orb, Object capability) {
		_orb = orb;
		_capability = capability;
        // The SessionCurrent is looked up once, inside a privileged action; if the lookup throws,
        // the stack trace is printed and the field stays null.
        if (_sessionCurrent == null) {
            try {
                _sessionCurrent = (SessionCurrent)AccessController.doPrivileged
                (
                 new PrivilegedExceptionAction() 
                 {
                     public Object _run() throws Exception {
                         return _orb.resolve_initial_references("SessionCurrent");
                     }
                 }
                 );
            } catch ( Exception e ) { 
                e.printStackTrace();
            }
        }
	}

    private SessionCurrent _sessionCurrent = null;

	public void interceptPreRequest(RequestHeader header, boolean piOpen, ObjectImpl obj) {
		if (piOpen) {
			byte[] sessionId = _sessionCurrent.getSessionId();
			// With no session id, the header is left as it was.
			if (sessionId != null) {
				ServiceContextList contextList = header.serviceContextList();
				// A header without a context list gets a new one, so the session context can
				// always be appended.
				if (contextList == null) {
					contextList = new ServiceContextList();
					header.serviceContextList(contextList);
				}
				// service context id of the session id
				ServiceContext context =
					new ServiceContext(1330856705, sessionId);
				contextList.add(context);
			}
		}
	}

	public void interceptPreReply(RequestHeader header, Policy[] policies) {
		byte[] sessionId = null;
		ServiceContextList contextList = header.serviceContextList();
		// Slot 7 is overwritten on every call, with null when there is no list or no matching
		// context, so an id left by an earlier request does not remain on the thread.
		if (contextList != null) {
			ServiceContext context =
				contextList.removeContextWithId(1330856705);
			sessionId = context != null ? context.data() : null;
		}
		// slot 7 of the thread local holds the session id
		_orb.getThreadLocal(_capability).setObject(7, sessionId);
	}
}
