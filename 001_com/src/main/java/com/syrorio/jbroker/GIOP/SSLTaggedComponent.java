package com.syrorio.jbroker.GIOP;

/**
 * The TAG_SSL_SEC_TRANS component: an encapsulation of the association
 * options the target supports and requires, and the SSL port.
 */
public class SSLTaggedComponent extends TaggedComponent {
    private final int _supports;
    private final int _requires;
    private final int _sslPort;

    public SSLTaggedComponent(int id, byte[] data) {
	super(id, data);

	InputStreamImpl in = new InputEncapsulation(null, data);

	// all three are unsigned shorts
	_supports = in.read_short() & 0xFFFF;
	_requires = in.read_short() & 0xFFFF;
	_sslPort = in.read_short() & 0xFFFF;
    }

    public final int supports() {
	return _supports;
    }

    public final int requires() {
	return _requires;
    }

    public final int supportedAssociationOptions() {
	return _supports;
    }

    public final int requiredAssociationOptions() {
	return _requires;
    }

    public final int sslPort() {
	return _sslPort;
    }

    // association option 0x01 is NoProtection
    public final boolean supportsNoProtection() {
	return (_supports & 1) != 0;
    }

}
