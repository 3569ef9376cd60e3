package com.syrorio.jbroker.security;

import com.syrorio.jbroker.api.security.AuthenticatedPrincipal;

/**
 * This interface extends the publicly exposed SecurityCurrent
 * interface to provide the status of authenitcated principals. This
 * interface is only available within the system for integration of
 * the security service.
 *
 * @see com.syrorio.jbroker.api.security.SecurityCurrent
 */
public interface SecurityCurrent extends com.syrorio.jbroker.api.security.SecurityCurrent {
	/**
	 * Returns the authenticated principal object for the current thread.
	 * This method is restricted to the ORB and permitted classes since
	 * it gives out low level handles on the principal.
	 *
	 * @param k The capability key for the caller's stack
	 * @return The authenticated principal for the thread
	 */
	public AuthenticatedPrincipal getAuthenticatedPrincipal(Object k);
	/**
	 * Returns the authenticated principal object for the given thread. This
	 * method is restricted to the ORB and permitted classes since
	 * it gives out low level handles on the principal.
	 *
	 * @param t The thread to look up the principal for
	 * @param k The capability key for the caller's stack
	 * @return The authenticated principal for the thread
	 */
	public AuthenticatedPrincipal getAuthenticatedPrincipal(Thread t, Object k);
}
