/*
 * Holds a byte-array context per thread in slot 10 of the ORB thread-local reached with the
 * capability, and falls back to one ORB-wide context when the thread has none.
 */
package com.syrorio.jbroker.context;

import com.syrorio.jbroker.api.context.ContextCurrent;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;

public final class ContextCurrentImpl extends LocalityConstrainedObject 
    implements ContextCurrent {

    final ORB _orb;
    final Object _capability;

    byte [] _orbContext;

    ContextCurrentImpl (ORB orb, Object capability) {
	_orb = orb;
	_capability = capability;
	_name = "ContextCurrent";
    }

    public void setORBContext (byte[] context) {
	_orbContext = context;
    }

    public void setContext (byte[] context) {
	_orb.getThreadLocal(_capability).setObject(10, context);
    }

    public byte[] getContext () {
	byte[] context = (byte[]) _orb.getThreadLocal(_capability).getObject(10);
	// A null thread value, including one cleared by setContext(null), yields _orbContext, which
	// may itself be null.
	return (context == null) ? _orbContext : context;
    }
}
