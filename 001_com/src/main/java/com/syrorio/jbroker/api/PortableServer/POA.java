/*
 * Extends the standard POA interface with two security policy factories: one takes only a service
 * name, the other also a protection quality, a server-authentication flag, a realm and an int.
 */
package com.syrorio.jbroker.api.PortableServer;

import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.jbroker.api.security.SecurityPolicy;

public interface POA extends org.omg.PortableServer.POA
{
	public SecurityPolicy create_security_policy(
		String service)
		throws com.syrorio.jbroker.api.security.SecurityException;
	public SecurityPolicy create_security_policy(
		String service, 
	    QualityOfProtection qop,
		boolean serverAuthenticate,
		String realm,
		int kfd)
		throws com.syrorio.jbroker.api.security.SecurityException;

}
