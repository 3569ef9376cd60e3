/*
 * Holds one side's SSL configuration and turns it into fresh SSLParams each time
 * createClientSSLSupportFactory or createServerSSLSupportFactory is called. The setters first run
 * a named SSLPermission check through AccessController and then store the protocol flags, cipher
 * suites, certificate chain, private key and passphrase. CA certificates and event handlers also
 * feed lazily built caches: CA subject names and fingerprints for server certificate requests, and
 * one CertVerifier per side. Adding a CA certificate or a handler clears the relevant caches, so
 * the next factory call rebuilds them. SSLParams created before such a change keep the objects
 * they were given.
 */
package com.syrorio.jbroker.security.SSL;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLParams;
import com.phaos.cert.X500Name;
import com.phaos.cert.X509;
import com.phaos.crypto.DSAPrivateKey;
import com.phaos.crypto.PrivateKey;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RSAPrivateKey;
import com.phaos.fips.FIPS_140_2;
import com.syrorio.jbroker.api.security.CertificateEventHandler;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.util.security.AccessController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Manages the certificate chain, private key, CA certificates, certificate
 * event handlers and SSL protocol settings, and creates the SSL parameters
 * for client and server connections.<br>
 */

public class CertificateManagerImpl
	extends LocalityConstrainedObject
	implements com.syrorio.jbroker.security.SSL.CertificateManager {

	static {
		// Runs once, when the class loads; a failure is only printed to standard error, and the
		// class still loads.
		try {
			FIPS_140_2.setAllowKeyExport(true);
		}
		catch (Exception e) {
			System.err.
				println("FIPS initialization failed: " + e.getMessage());
		}
	}

	/**
	 * Defaults copied into every new SSLParams: TLS and SSL 3 are on and SSL 2 is off until a
	 * setter changes them.
	 */
	private boolean _enableTLS = true;

	private boolean _clientAuthReq = false;

	private boolean _enableV2 = false;

	private boolean _enableV3 = true;

	/**
	 * DER certificates, added to the SSLCertificate in array order; each factory uses them only
	 * when _privateKey is also set.
	 */
	private byte[][] _certChain;

	/**
	 * Always kept in PKCS#8 form, which createPrivateKey decodes with _passphrase on every factory
	 * call.
	 */
	private byte[] _privateKey;

	/**
	 * Fingerprints and subject names of _caCerts, rebuilt by initFactoryCA when _cliCAs is null;
	 * the two arrays share indexes.
	 */
	private byte[][] _cliFPs;

	private X500Name[] _cliCAs;

	/**
	 * DER byte arrays of the CA certificates, read both by initFactoryCA and by each CertVerifier
	 * constructor.
	 */
	private Vector _caCerts = new Vector();

	/**
	 * Cached verifiers; null means the next factory call of that side builds a new one from the
	 * current CA certificates and handlers.
	 */
	private CertVerifier _clientCertVerifier;

	private CertVerifier _serverCertVerifier;

	private Vector _clientHandlers = new Vector();

	private Vector _serverHandlers = new Vector();

	private String _passphrase;

	/**
	 * Used by both factories unless the server overload is passed its own suites.
	 */
	private CipherSuite[] _cipherSuites = CipherSuite.CIPHER_SUITES_ALL;

	/**
	 * Was client authentication requested
	 */
	public boolean isClientAuthRequired() {
		return _clientAuthReq;
	}

	/**
	 * Set whether client authentication is required.
	 */
	public void clientAuthRequired(boolean isClientAuthReq) {
		// Only the no-argument createServerSSLSupportFactory reads this flag; the two-argument
		// overload uses its parameter instead.
		_clientAuthReq = isClientAuthReq;
	}

	/**
	 * Is TLS 1 enabled?
	 */
	public boolean isTLSEnabled() {
		return _enableTLS;
	}

	/**
	 * Enable/disable TLS 1
	 */
	public void enableTLS(boolean enabled) {
		checkSSLPermission("enableTLS");
		_enableTLS = enabled;
	}

	/**
	 * Is SSL 2 enabled?
	 */
	public boolean isSSLv2Enabled() {
		return _enableV2;
	}

	/**
	 * Enable/disable SSL 2
	 */
	public void enableSSLv2(boolean enable) {
		checkSSLPermission("enableV2");
		_enableV2 = enable;
	}

	/**
	 * Is SSL 3 enabled?
	 */
	public boolean isSSLv3Enabled() {
		return _enableV3;
	}

	/**
	 * Enable/disable SSL 3
	 */
	public void enableSSLv3(boolean enable) {
		checkSSLPermission("enableV3");
		_enableV3 = enable;
	}

	public void addClientCertificateEventHandler(CertificateEventHandler handler) {
		checkSSLPermission("addClientHandler");

		_clientHandlers.addElement(handler);
		// The verifier is dropped so the next client factory builds a new one with this handler;
		// SSLParams made earlier keep the old verifier.
		_clientCertVerifier = null;
	}

	public synchronized void addServerCertificateEventHandler(CertificateEventHandler handler) {
		checkSSLPermission("addServerHandler");

		_serverHandlers.addElement(handler);
		_serverCertVerifier = null;
	}
	
	/**
	* Set the client or server cert chain and pk. <br> 
	 * @param certChain the client certificate as a DER byte array
	 * @param privateKey the private key in RSA or DSA form <br>
	 */
	public void setCertificateChain(byte[][] certChain, byte [] privateKey) 
		throws com.syrorio.jbroker.api.security.SecurityException {
	
			checkSSLPermission("addCertChain");

			_certChain = certChain;
			// This passphrase encrypts the key in convertToPKCS8 and is later handed to
			// createPrivateKey to decrypt it, so the two values must stay paired.
			_passphrase = "PASSPHRASE_PLACEHOLDER";
			_privateKey = convertToPKCS8(privateKey,_passphrase);
		}
		
	private byte[] convertToPKCS8(byte[] privateKey, String passphrase) throws com.syrorio.jbroker.api.security.SecurityException {

		try{

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			PrivateKey rsaKey = null;
			
			try{
				// The bytes are parsed as RSA first; only an IOException from that parse leads to
				// a DSA attempt, and any other failure, including a failed DSA parse, becomes a
				// SecurityException below.
				rsaKey = new RSAPrivateKey(privateKey);
			}catch(IOException e){

				rsaKey = new DSAPrivateKey(privateKey);
			}

			// Wraps the key in passphrase-protected PKCS#8 and writes the encoded bytes into out.
			PrivateKeyPKCS8 pk8 = new PrivateKeyPKCS8(passphrase,rsaKey);
			pk8.output(out);

			return out.toByteArray();

		}catch(Throwable e){
			throw new com.syrorio.jbroker.api.security.SecurityException("private key conversion error: " + e);
		}
	}

	/**
	 * Set the client or server cert chain and pk, including the passphrase
	 * protecting the private key.<br> 
	 * @param certChain the client certificate as a DER byte array
	 * @param privateKey the private key in PKCS#8 form <br>
	 * @param passPhrase the phrase used to decrypt the private key <br>
	 */
	public void setCertificateChain(byte[][] certChain, byte[] privateKey, String passPhrase) {
		// Unlike the two-argument overload, the key is stored as given and must already be PKCS#8;
		// a null passPhrase makes createPrivateKey read it without a passphrase.
		checkSSLPermission("addCertChain");

		_certChain = certChain;
		_privateKey = privateKey;
		_passphrase = passPhrase;
	}

	/**
	 * Adds CA cert <br>
	 */
	public synchronized void addCACertificate(byte[] cert) {
		checkSSLPermission("addCACert");

		_caCerts.addElement(cert);

		// reset the factory to force reinitialization
		_cliCAs = null;
		// Clearing both arrays and both verifiers means the next factory calls rebuild them from
		// the enlarged list, because CertVerifier copies the CA certificates when it is
		// constructed.
		_cliFPs = null;
		_serverCertVerifier = null;
		_clientCertVerifier = null;
	}

	public void setCipherSuites(CipherSuite[] cipherSuites) {
		checkSSLPermission("setCipherSuites");

		// Passing null restores the full suite list rather than leaving no suites.
		_cipherSuites = cipherSuites != null ? cipherSuites : CipherSuite.CIPHER_SUITES_ALL;
	}

	private short[] mapCipherSuites(CipherSuite[] cipherSuites) {

		// The short codes keep the input's order and length; a suite missing from CipherSuiteMap
		// makes lookup throw, and the factories turn that into a SecurityException.
		short[] suites = new short[cipherSuites.length];
	
		for(int i = 0; i < cipherSuites.length; i++){
			suites[i] = CipherSuiteMap.lookup(cipherSuites[i]);
		}

		return suites;
	}

	private void checkSSLPermission(String permissionName) {
		AccessController.checkPermission("com.syrorio.jbroker.SSLPermission",permissionName);
	}

	public synchronized SSLParams createClientSSLSupportFactory()
		throws com.syrorio.jbroker.api.security.SecurityException {

		// The whole method is synchronized, so the settings it reads are not changed by other
		// synchronized members of this object while it builds.
		checkSSLPermission("createClientSupportFactory");

		try {
			SSLParams sslParams = new SSLParams();


			sslParams.setAllowSSL2(_enableV2);
			sslParams.setAllowSSL3(_enableV3);
			sslParams.setAllowTLS1(_enableTLS);

			// Without both a chain and a key, no client certificate is offered.
			if (_certChain != null && _privateKey != null) {
				SSLCertificate clientCert = new SSLCertificate();

				for (int i = 0; i < _certChain.length; i++) {
					clientCert.addCertificate(new X509(_certChain[i]));
				}

				clientCert.setPrivateKey(createPrivateKey(_privateKey,_passphrase));
				sslParams.setClientCert(clientCert);
			}

			mapCipherSuites(_cipherSuites);
			sslParams.setClientCipherSuites( mapCipherSuites(_cipherSuites));

			// Installs the client-side verifier built from the CA certificates and the client
			// handlers.
			initClientFactoryVerifier(sslParams);

			return sslParams;
		}
		catch (Exception e) {
			// Every failure, whether from parsing, key decryption or suite mapping, is wrapped;
			// the stack trace is printed only when the ORBDebug system property is set.
			if (System.getProperty("ORBDebug") != null) {
				e.printStackTrace();
			}

			throw new com.syrorio.jbroker.api.security.SecurityException("unable to create client support factory", e);
		}
	}

	/**
	 * Uses the stored cipher suites and the flag set by clientAuthRequired.
	 */
	public SSLParams createServerSSLSupportFactory()
		throws com.syrorio.jbroker.api.security.SecurityException {
		// use the default cipher suites
		return createServerSSLSupportFactory(null, _clientAuthReq);
	}

	public SSLParams createServerSSLSupportFactory(CipherSuite[] cipherSuites,boolean isClientAuthReq)
		throws com.syrorio.jbroker.api.security.SecurityException {
			
		// This method is not synchronized, but its cache helpers are, so the cached CA arrays and
		// server verifier are built at most once per reset.
		checkSSLPermission("createServerSupportFactory");

		try {
			SSLParams sslParams = new SSLParams();

			sslParams.setAllowSSL2(_enableV2);
			// SSL3 is allowed on the server side when enabled
			sslParams.setAllowSSL3(_enableV3);
			sslParams.setAllowTLS1(_enableTLS);

			// With no CA certificates, no CA names or fingerprints are set for the
			// client-certificate request.
			if (_caCerts.size() > 0) {
				// set the CA names for client cert request
				initFactoryCA(sslParams);
			}

			if (_certChain != null && _privateKey != null) {
				SSLCertificate clientCert = new SSLCertificate();

				for (int i = 0; i < _certChain.length; i++) {
					clientCert.addCertificate(new X509(_certChain[i]));
				}

				clientCert.setPrivateKey(createPrivateKey(_privateKey,_passphrase));
				// The same chain and key as the client side are presented as the server
				// certificate.
				sslParams.setServerCert(clientCert);
			}

			// Requesting and requiring are switched together, so a client certificate is either
			// both asked for and mandatory, or neither.
			if (isClientAuthReq) {

				sslParams.setRequestClientCert(true);
				sslParams.setRequireClientCert(true);
				

			} else {

				sslParams.setRequestClientCert(false);
				sslParams.setRequireClientCert(false);
			}

			// use the site specific cipher suites if no cipher suites
			// are passed in
			cipherSuites = (cipherSuites != null) ? cipherSuites : _cipherSuites;

			mapCipherSuites(cipherSuites);
			sslParams.setServerCipherSuites(
				mapCipherSuites(cipherSuites));

			// Only server parameters enable resumable sessions; the client factory leaves that
			// setting alone.
			sslParams.setResumableSessions(true);

			initServerFactoryVerifier(sslParams);

			return sslParams;

		}
		catch (Exception e) {
			if (System.getProperty("ORBDebug") != null) {
				e.printStackTrace();
			}

			throw new com.syrorio.jbroker.api.security.SecurityException("unable to create server support factory", e);
		}
	}

	/**
	 * A null passphrase reads the bytes as unencrypted PKCS#8; otherwise the passphrase decrypts
	 * them.
	 */
	PrivateKey createPrivateKey(byte[] privKey, String passph)
		throws Exception {

		PrivateKey ourKey = null;
		PrivateKeyPKCS8 pkcs8;

		if (passph != null) {
			pkcs8 = new PrivateKeyPKCS8(passph,
				new ByteArrayInputStream(privKey));

		} else {
			pkcs8 = new PrivateKeyPKCS8(
				new ByteArrayInputStream(privKey));
		}

		ourKey = pkcs8.getKey();

		return ourKey;
	}

	private synchronized void initFactoryCA(SSLParams sslParams)
		throws Exception {

		// Built only after a reset, so all later calls share the same arrays; with three CA
		// certificates both arrays get length three, and index i holds the subject and fingerprint
		// of the i-th certificate.
		if (_cliCAs == null) {
			_cliFPs = new byte[_caCerts.size()][];
			_cliCAs = new X500Name[_caCerts.size()];

			X509 x509;

			for (int i = 0; i < _caCerts.size(); i++) {
				x509 = new X509((byte[]) _caCerts.elementAt(i));
				_cliCAs[i] = x509.getSubject();
				_cliFPs[i] = x509.getFingerprint();
			}
		}

		sslParams.setClientRootCAs(_cliCAs);
		sslParams.setRootCAFingerprints(_cliFPs);
	}

	private synchronized void initServerFactoryVerifier(SSLParams sslParams)
		throws Exception {

		// The verifier receives the server handler Vector itself, but it copies the CA
		// certificates, which is why addCACertificate must clear it.
		if (_serverCertVerifier == null) {
			_serverCertVerifier = new CertVerifier(_caCerts,_serverHandlers);
		}

		sslParams.setCertVerifier(_serverCertVerifier);
	}

	private synchronized void initClientFactoryVerifier(SSLParams sslParams)
		throws Exception {

		// Same scheme as the server side, using the client handler list.
		if (_clientCertVerifier == null) {
			_clientCertVerifier = new CertVerifier(_caCerts, _clientHandlers);
		}

		sslParams.setCertVerifier(_clientCertVerifier);
	}
}
