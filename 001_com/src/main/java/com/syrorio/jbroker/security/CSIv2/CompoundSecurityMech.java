package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

import java.io.ByteArrayOutputStream;

import org.omg.CORBA.MARSHAL;

/**
 * One mechanism: the combined requirement bits, a transport component, and the AS and SAS
 * contexts. The boolean flags are derived from these by initialize().
 */
public class CompoundSecurityMech {
private final int _requires;
private final TaggedComponent _transportComponent;
private final TLSTaggedComponent _tlsComponent;
private final AS_ContextSec _asContext;
private final SAS_ContextSec _sasContext;

private boolean _supportsClientAuth;
private boolean _requiresClientAuth;
private boolean _supportsIdentityAssertion;
private boolean _supportsSAS;
private boolean _requiresSAS;

private static final boolean _debug = false;

public CompoundSecurityMech(SecurityPolicy secPolicy) {
	this(TLSTaggedComponent.create(secPolicy),
	     new AS_ContextSec(secPolicy),
	     new SAS_ContextSec(secPolicy));
}

CompoundSecurityMech(TaggedComponent tc, AS_ContextSec asCS, SAS_ContextSec saS) {
	_transportComponent = tc;
	// TLS transport component
	_tlsComponent = (_transportComponent.id() ==
			  36) ? (TLSTaggedComponent)
			_transportComponent : null;
	_asContext = asCS;
	_sasContext = saS;

	// The combined requirement is the bitwise OR of each layer's bits. For example, AS requiring
	// 64 with SAS 0 and TLS 0 gives 64.
	int requires = asCS.requires() | saS.requires();

	if (_tlsComponent != null) {
		requires |= _tlsComponent.requires();
	}

	_requires = requires;

	initialize();
}

/**
 * The wire order is: unsigned short requires, transport tag ID, transport bytes, AS context, SAS
 * context. write() must keep the same order.
 */
public CompoundSecurityMech(InputStream buf) {
	_requires = buf.read_ushort() & 0xffff;

	int transId = buf.read_long();
	byte[] bytes = readOctets(buf);

	// TLS transport component
	if (transId == 36) {
    		_transportComponent = _tlsComponent = new TLSTaggedComponent(bytes);
	} else {
		_tlsComponent = null;
		_transportComponent = new TaggedComponent(transId, bytes);
	}
		
	_asContext = AS_ContextSec.read(buf);
	_sasContext = SAS_ContextSec.read(buf);
	
	initialize();
}

/**
 * Same rules as AS_ContextSec.readOctets: negative lengths are rejected and long sequences are
 * read in 4096-byte chunks.
 */
private static byte[] readOctets(InputStream buf) {
	int len = buf.read_long();
	if (len < 0) {
		throw new MARSHAL("invalid octet sequence length: " + len);
	}
	final int chunkSize = 4096;
	if (len <= chunkSize) {
		byte[] bytes = new byte[len];
		buf.read_octet_array(bytes, 0, len);
		return bytes;
	}
	ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
	byte[] chunk = new byte[chunkSize];
	int remaining = len;
	while (remaining > 0) {
		int n = Math.min(remaining, chunkSize);
		buf.read_octet_array(chunk, 0, n);
		out.write(chunk, 0, n);
		remaining -= n;
	}
	return out.toByteArray();
}

public void write(OutputStream buf) {
	// write_short and read_ushort have the same two-byte width, so the value round-trips.
	buf.write_short((short) (_requires & 0xffff));
	_transportComponent.write(buf);
	_asContext.write(buf);
	_sasContext.write(buf);
}

public boolean hasTLSComponent() {
	return(_tlsComponent != null);
}

public int requires() {
	return(_requires);
}

public TLSTaggedComponent getTLSTaggedComponent() {
	return(_tlsComponent);
}

public TaggedComponent getTaggedComponent() {
	return(_transportComponent);
}

public AS_ContextSec getAS_ContextSec() {
	return(_asContext);
}

public SAS_ContextSec getSAS_ContextSec() {
	return(_sasContext);
}

/**
 * Called once from each constructor, and the flags are only ever set to true. SAS counts as
 * supported if client auth or identity assertion is supported. SAS counts as required only when
 * client auth is required.
 */
private void initialize() {

	// determine if authentication via Username/Password is supported
	if (_asContext.supports() != 0) {
		_supportsClientAuth = true;
	}

	// determine if authentication via Username/Password is required
	if (_asContext.requires() != 0) {
		_requiresClientAuth = true;
	}

	// determine if identity assertions are supported
	if ((_sasContext.supports() & 0x400) != 0) {
		_supportsIdentityAssertion = true;
	}

	// determine if SAS is available
	if(_supportsClientAuth || _supportsIdentityAssertion) {
		_supportsSAS = true;
	}

	// determine if SAS is required
	if(_requiresClientAuth) {
		_requiresSAS = true;
	}
}

public  String getRealm() {
	return _asContext.realm();
}

/**
 * test to see if as_context_mech is supported
 * @return boolean if true, then as_context_mech is supported
 */
public boolean supportsClientAuth() {
	return _supportsClientAuth;
}

/**
 * test to see if as_context_mech is required
 * @return boolean if true, then as_context_mech is required
 */
public boolean requiresClientAuth() {
	return _requiresClientAuth;
}

/**
 * test to see if sas_context_mech supports identity assertion
 * @return boolean if true, then sas_context_mech with identity assertion is supported
 */
public boolean supportsIdentityAssertion() {
	return _supportsIdentityAssertion;
}

/**
 * test to see if sas_context_mech is required
 * @return boolean if true, then sas_context_mech is required
 */
public boolean requiresSAS() {
	return _requiresSAS;
}

/**
 * test to see if sas_context_mech is supported
 * @return boolean if true, then sas_context_mech is supported
 */
public boolean supportsSAS() {
	return _supportsSAS;
}

}
