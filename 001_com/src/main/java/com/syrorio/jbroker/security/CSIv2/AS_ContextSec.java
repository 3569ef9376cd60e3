/*
 * Holds the as_context_mech fields of a compound security mechanism and moves them to and from CDR
 * streams. A value is built either from a local SecurityPolicy, to be written out, or by read from
 * received bytes through the private constructor, which recovers the realm from the target name.
 * write and read use the same field order: two masks, then the mechanism OID, then the target
 * name.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.api.security.CSIv2.ClientAuthInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.security.GSSExportedName;

import java.io.ByteArrayOutputStream;

import org.omg.CORBA.MARSHAL;

/**
 * Encapsulates AS_ContextSec as defined in CSIv2.
 * This class is used to hold the as_context_mech component of the CompoundSecurityMech.
 */
public class AS_ContextSec implements Constants {
/**
 * Support and require bit masks; each is written and read as an unsigned 16-bit value.
 */
private final int _supports;
private final int _requires;
private final byte[] _mechOID;
private final byte[] _target;
private final String _realm;

private static final boolean _debug = false;

public AS_ContextSec(SecurityPolicy policy) {
	ClientAuthInfo	clientAuthInfo = policy.getClientAuthInfo();
	if (clientAuthInfo != null) {
		// establish trust in client
		_supports = 64;
		// An optional login gives supports 64 with requires 0, so a client may omit it; a
		// mandatory one sets both masks to 64.
		_requires = (clientAuthInfo.isOptional()) ? 0 :
						_supports;
		_mechOID = Util.getDER(GSSUP_MECH_OBJID);
		_realm = clientAuthInfo.getRealm();
		byte[] target = new byte[0];
		try {
			// The target name is the GSSUP exported name built from the realm's UTF-8 bytes. If
			// this throws, the exception is only printed and _target is left empty.
			target = GSSExportedName.create(GSSUP_MECH_OBJID, _realm.getBytes("UTF8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		_target = target;
	} else {
		_realm = null;
		// Without client authentication every field is empty or zero, so write emits two zero
		// masks and two empty sequences.
		_target = _mechOID = new byte[0];
		_requires = 0;
		_supports = 0;
	}
}

private AS_ContextSec(int supports, int requires, byte[] mechOid, byte[] target) {
	_supports = supports;
	_requires = requires;
	_mechOID = mechOid;
	_target = target;
	String realm = null;
	try {
		// A zero supports mask means no client authentication, so no realm is looked for; an
		// extraction failure is printed and leaves the realm null.
		if (_supports != 0) {
			realm = new String(GSSExportedName.extract(GSSUP_MECH_OBJID, _target), "UTF8");
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	_realm = realm;
}

public void write(OutputStream buf) {
	buf.write_ushort((short) (_supports & 0xffff));
	buf.write_ushort((short) (_requires & 0xffff));
	buf.write_long(_mechOID.length);
	buf.write_octet_array(_mechOID, 0, _mechOID.length);
	buf.write_long(_target.length);
	buf.write_octet_array(_target, 0, _target.length);
}

public static AS_ContextSec read(InputStream buf) {
	int support = buf.read_ushort() & 0xffff;
	int require = buf.read_ushort() & 0xffff;
	
	byte[] mechOid = readOctets(buf);

	byte[] target = readOctets(buf);
 
	return new AS_ContextSec(support, require, mechOid, target);
}

/**
 * A negative length fails with MARSHAL. Lengths above 4096 are read in 4096-byte chunks, so memory
 * grows with the bytes actually read rather than the declared length; for example, 10000 is read
 * as 4096, 4096 and 1808.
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

public int supports() {
    return _supports;
}

public int requires() {
    return _requires;
}

public byte[] mechanismOID() {
    return _mechOID;
}

public byte[] targetName() {
    return _target;
}

public String realm() {
    return _realm;
}
}
