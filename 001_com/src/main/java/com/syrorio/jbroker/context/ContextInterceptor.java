/*
 * Carries the ContextCurrent bytes across calls as a service context with one fixed id. On the
 * client, interceptPreRequest attaches the caller's bytes and interceptPostRequest stores the
 * reply's bytes in thread slot 10. On the server, interceptPreReply stores the request's bytes in
 * that slot, and interceptPostReply sends the current bytes back and clears the thread value. Slot
 * 10 is also the slot ContextCurrentImpl reads.
 */
package com.syrorio.jbroker.context;

import com.syrorio.jbroker.GIOP.ReplyHeader;
import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.GIOP.ServiceContext;
import com.syrorio.jbroker.GIOP.ServiceContextList;
import com.syrorio.jbroker.api.context.ContextCurrent;
import com.syrorio.jbroker.interceptor.PostReplyInterceptor;
import com.syrorio.jbroker.interceptor.PostRequestInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedExceptionAction;

import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

public final class ContextInterceptor
    implements PreReplyInterceptor,
	       PreRequestInterceptor,
	       PostReplyInterceptor,
	       PostRequestInterceptor {

    final private ORB _orb;
    final private Object _capability;
    final private ContextCurrent _contextCurrent;

    public ContextInterceptor (ORB orb, Object capability) {
	_orb = orb;
	_capability = capability;
	// The lookup runs under doPrivileged, and any failure, including a missing ContextCurrent
	// reference, aborts construction with a RuntimeException.
	try {
	    _contextCurrent = (ContextCurrent)
		AccessController.doPrivileged (
						   new PrivilegedExceptionAction() {
						       public Object _run () throws Exception {
							   return _orb.resolve_initial_references("ContextCurrent");
						       }
						   });
	} catch (Exception e) {
	    throw new RuntimeException ("context current not found");
	}
    }

    public void interceptPreRequest (RequestHeader reqhdr, boolean propagate, ObjectImpl rep) {
	if (propagate) {
	    byte[] contextBytes = _contextCurrent.getContext();
	    // Nothing is added when neither the thread nor the ORB-wide context is set.
	    if (contextBytes != null) {
		ServiceContextList list = reqhdr.serviceContextList();
		// A header without a list gets a new one, so the context has somewhere to go.
		if (list == null) {
		    list = new ServiceContextList();
		    reqhdr.serviceContextList(list);
		}
		list.add (new ServiceContext (1330856706, contextBytes));
	    }
	}
    }

    public void interceptPostRequest (ReplyHeader rephdr, Exception ex) {
	ServiceContextList list = rephdr.serviceContextList();
	if (list != null) {
	    // Removing the entry takes it out of the list; a reply without it leaves the thread value
	    // unchanged.
	    ServiceContext context = list.removeContextWithId (1330856706);
	    if (context != null) {
		_orb.getThreadLocal(_capability).setObject(10, context.data());
	    }
	}
    }

    public void interceptPreReply (RequestHeader reqhdr, Policy[] localpols) {
	ServiceContextList list = reqhdr.serviceContextList();
	if (list != null) {
	    ServiceContext context = list.removeContextWithId (1330856706);
	    if (context != null) {
		_orb.getThreadLocal(_capability).setObject(10, context.data());
	    }
	}
    }

    public void interceptPostReply (ReplyHeader rephdr, SystemException sysex) {
	byte[] contextBytes = _contextCurrent.getContext();
	if (contextBytes != null) {
	    ServiceContextList list = rephdr.serviceContextList();
	    if (list == null) {
		list = new ServiceContextList();
		rephdr.serviceContextList(list);
	    }
	    list.add (new ServiceContext (1330856706, contextBytes));
	    // Clearing the thread value keeps it from being sent with later replies on this thread;
	    // later reads fall back to the ORB-wide context.
	    _contextCurrent.setContext (null);
	}
    }
}
