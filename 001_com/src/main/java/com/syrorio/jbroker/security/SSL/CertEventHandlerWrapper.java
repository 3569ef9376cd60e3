package com.syrorio.jbroker.security.SSL;

import com.syrorio.jbroker.api.security.CertificateEventHandler;

/**
 * Maps textual certificate errors to the numeric event codes passed to a
 * CertificateEventHandler.
 */
public class CertEventHandlerWrapper{

	private final CertificateEventHandler _handler;

	CertEventHandlerWrapper(CertificateEventHandler handler) {
		_handler = handler;
	}

	public boolean handleCertificateEvent(byte[][] certificateChain, String error) {
		// 4 is used for any unrecognised error
		int eventType = 4;

		if (error.equals("badchain")) {
			eventType = 0;
		} else if (error.equals("badcert")) {
			eventType = 1;
		} else if (error.equals("date")) {
			eventType = 2;
		} else if (error.equals("badsig")) {
			eventType = 3;
		}

		byte[][] certs = new byte[certificateChain.length][];

		for (int i = 0; i < certificateChain.length; i++ ) {
			certs[i] = certificateChain[i];
		}

		return _handler.handleCertificateEvent(certs, eventType);
	}
}
