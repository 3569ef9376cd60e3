/*
 * Keeps a session id per thread in slot 7 of the ORB's thread local, falling back to one ORB-wide
 * id set through setORBSessionId.
 */
package com.syrorio.jbroker.session;

import com.syrorio.jbroker.api.session.SessionCurrent;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;

public final class SessionCurrentImpl extends LocalityConstrainedObject implements SessionCurrent {
    final ORB _orb;
    final Object _capability;
    byte[] _orbSessionId;

    SessionCurrentImpl(ORB orb, Object capability) {
        _orb = orb;
        _capability = capability;
        _name = "SessionCurrent";
    }

    public void setORBSessionId(byte[] orbSessionId) {
        _orbSessionId = orbSessionId;
    }

    public void setSessionId(byte[] sessionId) {
        // slot 7 of the thread local holds the session id
        _orb.getThreadLocal(_capability).setObject(7, sessionId);
    }

    public byte[] getSessionId() {
        byte[] sessionId = (byte[]) _orb.getThreadLocal(_capability).getObject(7);
        // A thread with no id of its own in slot 7, for example after interceptPreReply found no
        // session context, gets the ORB-wide id, which may itself be null.
        return sessionId == null ? _orbSessionId : sessionId;
    }
}
