/*
 * Holds a GSSUP initial context token: user name, password, realm and the token bytes. One
 * constructor parses received bytes by removing the GSS token framing and then reading three
 * length-prefixed fields from an encapsulation. The other constructor builds the bytes from the
 * three strings in the same order and with the same framing. getIdentityToken turns the
 * credentials into a type-2 identity token for the same user and realm.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.api.security.CSIv2.InitialContextToken;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.security.GSSExportedName;
import com.syrorio.jbroker.util.security.GSSTokenFormat;

import org.omg.CORBA.NO_PERMISSION;

/**
 * representation of the CORBASec CSIv2 GSSUP initial context token
 * carrying user name, password and realm
 */
class InitialContextTokenImpl extends Util
    implements InitialContextToken
{
    private static final boolean _debug = false;

    protected final ORB _orb;
    protected final String _realm, _username, _password;
    protected final byte[] _bytes;

    InitialContextTokenImpl(ORB orb, byte[] token)
    {
	_orb = orb;
	_bytes = token;

	try {
	    // If unwrapping fails, the exception is only printed, and the unchanged bytes are then
	    // parsed as the encapsulation.
	    token = GSSTokenFormat.extract(Constants.GSSUP_MECH_OBJID, token);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	InputEncapsulation in = new InputEncapsulation(_orb, token);

	try {
	    String username = getUTF8String( readBytes( in ) );

	    // The first field is "user@realm", and only the part before the first '@' is kept; the
	    // realm is taken from the third field, a GSSUP exported name.
	    int idx = username.indexOf('@');
	    _username = idx != -1 ? username.substring(0, idx) : username;
	    _password = getUTF8String( readBytes( in ) );
	    _realm = getUTF8String(GSSExportedName.extract(Constants.GSSUP_MECH_OBJID,
						   readBytes( in ) ) );

	} catch (Exception e)
	{
            e.printStackTrace();
            throw new NO_PERMISSION("initial context parsing error");
        }
    }

    InitialContextTokenImpl(ORB orb, String username, String password, String realm)
    {
	_orb = orb;
	_username = username;
	_password = password;
	_realm = realm;

	// Nulls are rejected because hashCode, equals and toString dereference all three strings.
	if (_realm == null || _username == null || _password == null)
	    throw new IllegalArgumentException("null argument");

	_bytes = createGSSToken();
    }

    public String getRealm() {
	return _realm;
    }

    public String getUserName() {
	return _username;
    }

    public String getPassword() {
	return _password;
    }

    public byte[] getBytes() {
	return _bytes;
    }

    public String toString() {
	return _username + "/" + _password + "@" + _realm;
    }

    public int hashCode() {
	return _username.hashCode() + _password.hashCode() + _realm.hashCode();
    }

    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;

	boolean eq = false;

	try {
	    InitialContextTokenImpl ibo = (InitialContextTokenImpl)obj;

	    // Only another InitialContextTokenImpl with the same realm, user and password is equal.
	    // Any other type throws ClassCastException, which is caught, so the result is false.
	    eq = _realm.equals(ibo._realm) &&
		_username.equals(ibo._username) &&
		_password.equals(ibo._password);
	} catch (ClassCastException e) {}

	return eq;
    }

    IdentityTokenImpl getIdentityToken() {
	return new IdentityTokenImpl(_orb, _username, _realm);
    }

    private byte[] createGSSToken()
    {
	try {
	    OutputStream out = new OutputEncapsulation(_orb);

            // user name, password and target name written into an encapsulation
	    writeBytes(getUTF8Bytes(_username + "@" + _realm), out);
	    writeBytes(getUTF8Bytes(_password), out);
            writeBytes(GSSExportedName.create(Constants.GSSUP_MECH_OBJID, getUTF8Bytes(_realm)), out);

	    // The encapsulation is wrapped in the GSSUP token framing, which the parsing constructor
	    // removes first.
	    return GSSTokenFormat.create(Constants.GSSUP_MECH_OBJID, out.getBytes());

	} catch (Exception e)
	{
            e.printStackTrace();
            throw new NO_PERMISSION(e.getMessage());
        }
    }
}
