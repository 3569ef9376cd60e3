/*
 * Declares the SSL-specific certificate manager: it extends the API's certificate manager with
 * factory methods that build client and server SSLParams, the server one optionally taking its own
 * cipher suites and client-authentication flag.
 */
package com.syrorio.jbroker.security.SSL;

import com.phaos.SSL.SSLParams;
import com.syrorio.jbroker.api.security.CipherSuite;

public interface CertificateManager extends com.syrorio.jbroker.api.security.CertificateManager{

	public SSLParams createClientSSLSupportFactory()
		throws com.syrorio.jbroker.api.security.SecurityException;
	public SSLParams createServerSSLSupportFactory()
		throws com.syrorio.jbroker.api.security.SecurityException;
	public SSLParams createServerSSLSupportFactory(CipherSuite[] cipherSuites,boolean isClientAuthReq)
		throws com.syrorio.jbroker.api.security.SecurityException;
}
