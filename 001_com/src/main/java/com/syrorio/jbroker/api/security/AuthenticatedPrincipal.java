/*
 * Serializable holder for the Principal that an authentication produced.
 */
package com.syrorio.jbroker.api.security;

import java.io.Serializable;
import java.security.Principal;

public interface AuthenticatedPrincipal
    extends Serializable
{ 
    public Principal getPrincipal();
}
