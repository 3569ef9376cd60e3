/*
 * Models the SAS part of a CSIv2 mechanism description: supported and required association option
 * bits, naming mechanisms as DER bytes, and a value for identity token types. The policy
 * constructor fills it in for the local server. write emits the fields in wire order, and read
 * parses the same order from a peer, discarding any privilege authorities so that _authorities
 * stays null.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.omg.CORBA.MARSHAL;

/**
 * CORBASec CSIv2 SAS_ContextSec structure
 */
public class SAS_ContextSec implements Constants
{
    private final int _supports, _requires;
    private final Object[] _authorities;
    private final byte[][] _mechanisms;
    private final int _identTokenTypes;

    /**
     * This token types value is advertised when identity assertion is supported, and the
     * three-argument constructor uses it as its default.
     */
    private static final int IDENT_TOKEN_TYPES = 15;

    SAS_ContextSec(SecurityPolicy serverPolicy)
    {
	// With identity assertion, exactly one naming mechanism is advertised: the GSSUP mechanism OID
	// in DER form, together with the token types value. Without it, no bits, mechanisms or token
	// types are advertised.
	if (serverPolicy.supportsIdentityAssertion()) {
	    _supports = 1024; // IdentityAssertion
	    _requires = 0;
	    _authorities = null;
	    _mechanisms = new byte[1][];
	    _mechanisms[0] = Util.getDER(GSSUP_MECH_OBJID);
	    _identTokenTypes = IDENT_TOKEN_TYPES;
        }
        else {
	    _supports = 0;
	    _requires = 0;
	    _authorities = null;
	    _mechanisms = new byte[0][];
	    _identTokenTypes = 0;
	}
    }

    private SAS_ContextSec(int supports,
			   int requires,
			   byte[][] mechanisms)
    {
	this(supports, requires, mechanisms, IDENT_TOKEN_TYPES);
    }

    private SAS_ContextSec(int supports,
			   int requires,
			   byte[][] mechanisms,
			   int identTokenTypes)
    {
	_supports = supports;
	_requires = requires;
	_authorities = null;
	_mechanisms = mechanisms;
	_identTokenTypes = identTokenTypes;
    }

    public void write(OutputStream out)
    {
	// Only the low 16 bits of each option field are written; read masks them back to non-negative
	// ints.
	out.write_ushort( (short)(_supports & 0xffff) );
	out.write_ushort( (short)(_requires & 0xffff) );
	out.write_long( 0 ); // no privilege authorities
	out.write_long( _mechanisms.length );
	for (int i=0; i<_mechanisms.length; i++) {
	    int len = _mechanisms[i].length;
	    out.write_long( len );
	    out.write_octet_array( _mechanisms[i], 0, len );
	}

	out.write_long( _identTokenTypes );
    }

    public static SAS_ContextSec read( InputStream in ) {

	// Masking keeps a value such as 0x8000 as 32768 instead of sign-extending it to a negative
	// int.
	int supports = in.read_ushort() & 0xffff;
	int requires = in.read_ushort() & 0xffff;

	//
	// skip the privilege authorities
	//
	int count = in.read_long();

	// Each authority is a long followed by an octet sequence. Both are read and dropped, and a
	// zero or negative count skips the loop.
	for (int i=0; i<count; i++) {
	    in.read_long();
	    readOctets(in, in.read_long());
	}

	int mechCount = in.read_long();
	// A negative count is rejected before any mechanism is read.
	if (mechCount < 0)
	    throw new MARSHAL("invalid mechanism count = " + mechCount);
	ArrayList mechList = new ArrayList();

	//
	// naming mechanisms
	//
	for (int i=0; i<mechCount; i++) {
	    mechList.add(readOctets(in, in.read_long()));
	}
	// The raw ArrayList is converted to the byte[][] that getNamingMechanisms returns.
	byte[][] mechanisms = (byte[][])mechList.toArray(new byte[mechList.size()][]);

	// supported identity token types
	return new SAS_ContextSec(supports, requires, mechanisms, in.read_long());
    }

    /**
     * Reads length bytes in chunks of at most 4096, so memory grows only as data arrives. A zero
     * length returns an empty array, and a negative length raises MARSHAL.
     */
    private static byte[] readOctets(InputStream in, int length)
    {
	if (length < 0)
	    throw new MARSHAL("invalid octet sequence length = " + length);

	ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 4096));
	byte[] chunk = new byte[Math.min(length, 4096)];
	int remaining = length;
	while (remaining > 0) {
	    int n = Math.min(remaining, chunk.length);
	    in.read_octet_array(chunk, 0, n);
	    buf.write(chunk, 0, n);
	    remaining -= n;
	}
	return buf.toByteArray();
    }

    public int requires() { return _requires; }

    public int supports() { return _supports; }

    public byte[][] getNamingMechanisms() { return _mechanisms; }

    public int identityTokenTypes() { return _identTokenTypes; }
}
