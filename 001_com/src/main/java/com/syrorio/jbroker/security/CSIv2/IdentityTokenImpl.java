/*
 * Holds one CSIv2 identity token and converts it between the wire form and Java fields. read takes
 * a type long, then either a boolean for types 0 and 1, or a length-prefixed encapsulation for
 * types 2, 4 and 8; the inner octet sequence of that encapsulation becomes the token bytes. write
 * emits the same layout. For type 2 the bytes are a GSS exported name, whose UTF-8 content is
 * split into user and realm. toString, equals and hashCode all work on that "user@realm" text.
 * Fields are assigned only in the constructors.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.api.security.CSIv2.IdentityToken;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.security.GSSExportedName;

import java.io.ByteArrayOutputStream;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;

/**
 * representation of a CORBASec CSIv2 identity token
 */
public final class IdentityTokenImpl extends Util
    implements IdentityToken
{
    private final ORB _orb;
    private final int _type;
    private String _user, _realm, _toStr;
    private byte[] _bytes, _encap;
    private boolean _bool;

    /**
     * This shared type-0 token is written by createEstablishContext when no identity token is
     * given: the type long followed by a false boolean.
     */
    static final IdentityTokenImpl ABSENT = new IdentityTokenImpl(null, 0, false);

    IdentityTokenImpl(ORB orb, int type, byte[] bytes)
    {
        this(orb, type, null, bytes);
    }

    private IdentityTokenImpl(ORB orb, int type, byte[] encap, byte[] bytes)
    {
        _orb = orb;
        _type = type;

        _bytes = bytes;

        // Tokens read from the wire keep the received encapsulation unchanged; tokens built here
        // get a new one holding a long length followed by the bytes.
        if (encap == null)
            _encap = createEncapsulation(orb, _bytes);
        else
            _encap = encap;

        // principal name token: "user@realm"
        if (_type == 2) {
            try {
                String str =
                    getUTF8String
                    (
                     GSSExportedName.extract(Constants.GSSUP_MECH_OBJID, _bytes)
                     );

                // The name is split at the first '@'. For example, "bob@corp@x" gives user "bob"
                // and realm "corp@x", while "bob" gives realm "" and so toString returns "bob@".
                int idx = str.indexOf('@');
                if (idx >= 0) {
                    _user = str.substring(0, idx);
                    _realm = str.substring(idx+1);

                } else {
                    _user = str;
                    _realm = "";
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure to unwrap or decode the name is reported as a permission error, not
                // a marshalling error.
                throw new NO_PERMISSION(ex.getMessage());
            }

            _toStr = _user + '@' + _realm;
        }
    }

    IdentityTokenImpl(ORB orb, String user, String realm)
    {
        _orb = orb;
        _user = user;
        _realm = realm;
        _type = 2;
        _toStr = _user + '@' + _realm;

        try {
            // An identity built from user and realm is encoded as a GSSUP exported name holding
            // the UTF-8 text "user@realm".
            _bytes = GSSExportedName.create(Constants.GSSUP_MECH_OBJID, getUTF8Bytes(_toStr));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new NO_PERMISSION(ex.getMessage());
        }

        _encap = createEncapsulation(_orb, _bytes);
    }

    IdentityTokenImpl(ORB orb, int type, boolean bool)
    {
        _orb = orb;
        _type = type;
        _bool = bool;
        // Boolean tokens have empty bytes and no encapsulation; write reads only _bool for types 0
        // and 1.
        _bytes = Constants._bytes0;
    }

    public String toString() {
        return
            _type == 2
            ? _toStr
            : "type " + _type;
    }

    public int getType() {
        return _type;
    }

    /**
     * @return the user of this token, or null if the token is not a
     *   principal name token
     */
    public String getUser() {
        return _user;
    }

    /**
     * @return the realm of this token, or null if the token is not a
     *   principal name token
     */
    public String getRealm() {
        return _realm;
    }

    public byte[] getBytes() {
        return _bytes;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(Object obj) {
        // Equality compares toString results. Two type-4 tokens with different bytes are therefore
        // equal, since both give "type 4", and a String "bob@corp" equals a matching type-2 token.
        return this == obj ? true : toString().equals(obj.toString());
    }

    /**
     * Builds a CDR encapsulation holding a long length and the bytes. read reverses this by
     * opening an InputEncapsulation over the received octets and reading one length-prefixed
     * sequence.
     */
    private static byte[] createEncapsulation(ORB orb, byte[] bytes)
    {
        OutputStream out = new OutputEncapsulation(orb);

        out.write_long(bytes.length);
        out.write_octet_array(bytes, 0, bytes.length);

        return out.getBytes();
    }

    void write(OutputStream out) {

        out.write_long(_type);
        switch (_type) {
        // Types 0 and 1 carry a boolean, and types 2, 4 and 8 carry an octet sequence wrapping the
        // encapsulation. Any other type writes only the type long.
        case 0: case 1:
            out.write_boolean(_bool);
            break;
        case 2:
        case 4:
        case 8:
            out.write_long(_encap.length);
            out.write_octet_array(_encap, 0, _encap.length);
            break;
        }
    }

    static IdentityTokenImpl read(InputStream in)
    {
        ORB orb = (ORB)in.orb();

        int type = in.read_long();

        switch (type) {

        case 0:
            // Type 0 is consumed from the stream and returned as null, so the caller sees no
            // identity token.
            in.read_boolean();
            return null;

        case 1:
            return new IdentityTokenImpl(orb, 1, in.read_boolean());

        case 2:
        case 4:
        case 8:

            // There are two length prefixes: the outer one on the stream gives the encapsulation
            // size, and the inner one inside the encapsulation gives the token bytes.
            byte[] encap = readOctets(in, in.read_long());

            InputStream encapIn = new InputEncapsulation(orb, encap);

            byte[] bytes = readOctets(encapIn, encapIn.read_long());

            return new IdentityTokenImpl(orb, type, encap, bytes);
        }

        // Any type other than 0, 1, 2, 4 or 8 ends the parse with a permission error.
        throw new NO_PERMISSION("invalid identity token type = " + type);
    }

    /**
     * Reads in chunks of at most 4096 bytes, so memory grows only as data actually arrives; for
     * example, length 10000 is read as 4096, 4096 and 1808. A zero length returns an empty array,
     * and a negative length raises MARSHAL.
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
}
