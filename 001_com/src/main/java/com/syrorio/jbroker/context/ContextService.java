/*
 * Publishes one ContextCurrentImpl, created with a null capability, under the name ContextCurrent.
 */
package com.syrorio.jbroker.context;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBService;

public final class ContextService extends ORBService {
    public ContextService (ORB orb) {
	super (orb, "ContextService");
	publishObject ("ContextCurrent", new ContextCurrentImpl (_orb, null));
    }
}
