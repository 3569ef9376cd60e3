package com.syrorio.jbroker.security.SSL;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLCertificateVerifier;
import com.phaos.cert.X509;
import com.phaos.crypto.AuthenticationException;
import com.syrorio.jbroker.api.security.CertificateEventHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

class CertVerifier extends SSLCertificateVerifier {

	private Hashtable _caNames;

	private Vector _handlers = null;

	private final static int CERT_OK = -99;

	// create a default CertVerifier
	CertVerifier() {
		super();
		_caNames = new Hashtable();
	}

	// create CertVerifier using the given ca certificate and event handler list
	CertVerifier(Vector caCerts, Vector hndlLst) throws IOException {
		super();
		_handlers = hndlLst;
		_caNames = new Hashtable();

		// populate the hashtable using ca certificate
		if (caCerts != null) {
			for (int i = 0; i < caCerts.size(); i++) {
				X509 caCert = new X509((byte[]) caCerts.elementAt(i));

				_caNames.put(caCert.getSubject(), caCert);
			}
		}
	}

	public int verifyCertificate(SSLCertificate certChain) {
		Vector certs = certChain.getCertificateList();

		X509 cert = (X509) certs.elementAt(0);
		X509 caCert = null;
		int result;

		for (int i = 1; i < certs.size(); i++) {
			caCert = (X509) certs.elementAt(i);

			result = verify(caCert, cert);

			// delegate the responsibility to handlers
			// to handle bad thing.
			result = notifyHandler(certs, result);
			if (result != 0) {
				return result;
			}
			cert = caCert;
		}

		// check to see if cert is self-signed
		if (cert.getSubject().toString().equals(cert.getIssuer().toString())) {
			caCert = (X509) _caNames.get(cert.getSubject());

			// self-signed certs that are not explicitly trusted are rejected
			if (caCert == null || !Arrays.equals(caCert.getEncoded(), cert.getEncoded())) {
				return 1;
			}

			return 0;
		}

		caCert = (X509) _caNames.get(cert.getIssuer());

		if (caCert == null) {
			int result1 = 0;

			// the issuing CA is not trusted; the handlers decide
			return notifyHandler(certs, result1);
		}

		result = verify(caCert, cert);
		return notifyHandler(certs, result);
	}

	private int notifyHandler(Vector certs, int result) {
		switch (result) {
			case CERT_OK:
				break;
			case 2:
				if (!callHandler(certs, result)) {
					return 4;
				}
				break;
			default:
				if (!callHandler(certs, result)) {
					return 1;
				}
				break;
		}

		return 0;
	}

	private boolean callHandler(Vector certs, int error) {
		// without handlers there is no one to accept the error
		if (_handlers == null || _handlers.isEmpty()) {
			return false;
		}

		{
			byte[][] certChain = new byte[certs.size()][];

			for (int i = 0; i < certChain.length; i++) {
				certChain[i] = ((X509) certs.elementAt(i)).getEncoded();
			}

			for (int i = 0; i < _handlers.size(); i++) {
				CertificateEventHandler handler = (CertificateEventHandler) _handlers.elementAt(i);

				if (!handler.handleCertificateEvent(certChain, error)) {
					return false;
				}
			}
		}

		return true;
	}

	// check if the certificate is valid and signed by the given CA
	private int verify(X509 caCert, X509 cert) {
		try {
			// make sure it is current
			if (!cert.verifyCertDate()) {
				return 2;
			}

			// check signature
			try {
				cert.setIssuerCertificate(caCert);

				if (cert.verifyCertSignature()) {
					return CERT_OK;

				} else {
					return 3;
				}
			}
			catch (AuthenticationException e1) {
			}

			return 3;
		}
		catch (Exception e) {
		}

		return 4;
	}
}
