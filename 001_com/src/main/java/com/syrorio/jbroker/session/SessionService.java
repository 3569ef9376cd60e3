/*
 * Publishes one SessionCurrentImpl, with a null capability, under the initial reference name
 * SessionCurrent.
 */
package com.syrorio.jbroker.session;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBService;

public final class SessionService extends ORBService {
    public SessionService(ORB orb) {
        super(orb, "SessionService");
        publishObject("SessionCurrent", new SessionCurrentImpl(_orb, null));
    }
}
