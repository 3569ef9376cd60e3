package com.syrorio.jbroker.multicast;

import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.GIOP.TaggedComponentList;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.Profile;

/**
 * The multicast object protocol (MOP) profile, tag 0x4F534300. Its body is
 * laid out like an IIOP 1.1 profile body: version, IP address of the group,
 * UDP port, object key and tagged components.
 */
public class MOPProfile extends Profile {
    public static final byte MOP_MAJOR = 1;
    public static final byte MOP_MINOR = 1;

    private final byte _major, _minor;
    private final String _ipAddr;
    private final int _port;
    private final byte[] _objKey;
    private final TaggedComponentList _components;

    public MOPProfile (ORB orb, byte[] data) {
	super (orb, TAG_INTERNET_MOP, data);

	InputEncapsulation in = new InputEncapsulation (orb, data);

	_major = in.read_octet();
	_minor = in.read_octet();
	_ipAddr = in.read_string();

	// the port is an unsigned short
	_port = in.read_short() & 0xFFFF;

	_objKey = new byte[in.read_long()];
	in.read_octet_array (_objKey, 0, _objKey.length);

	// As in IIOP, a 1.0 body ends after the object key.
	_components = (_major > 1 || _minor >= 1) ? TaggedComponentList.read (in) : null;
    }

    public MOPProfile (ORB orb, String ipAddr, int port, byte[] objKey,
		       TaggedComponentList components) {
	super (orb, TAG_INTERNET_MOP);
	_major = MOP_MAJOR;
	_minor = MOP_MINOR;
	_ipAddr = ipAddr;
	_port = port;
	_objKey = objKey;
	_components = components;

	createProfileData();
    }

    public final void createProfileData() {
	OutputEncapsulation out = new OutputEncapsulation (_orb);
	out.write_octet (_major);
	out.write_octet (_minor);
	out.write_string (_ipAddr);
	out.write_short ((short) _port);
	out.write_long (_objKey.length);
	out.write_octet_array (_objKey, 0, _objKey.length);
	TaggedComponentList.write (_components, out);

	_profileData = out.toBytes();
    }

    public final byte majorVersion() {
	return _major;
    }

    public final byte minorVersion() {
	return _minor;
    }

    /**
     * The group's IP address in dotted form.
     */
    public final String ipAddr() {
	return _ipAddr;
    }

    public final int port() {
	return _port;
    }

    public final byte[] objectKey() {
	return _objKey;
    }

    public final TaggedComponentList components() {
	return _components;
    }
}
