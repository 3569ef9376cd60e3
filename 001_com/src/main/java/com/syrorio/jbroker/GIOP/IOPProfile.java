/*
 * Holds one IIOP profile body (GIOP version, host, port, object key and an optional tagged
 * component list) together with its encoded bytes in the inherited _profileData. The byte-array
 * constructor decodes an encapsulation into the fields. The address constructors go the other way:
 * they take the first TcpAddress as host and port, turn each further address into an
 * alternate-address component, and by default call createProfileData to encode. Setters change
 * fields only, so the stored bytes match them again only after createProfileData runs, and the
 * address list and both TargetAddress forms are built on first use and cached under the instance
 * lock.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.Profile;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.util.Arrays;

import org.omg.CORBA.INTERNAL;

public class IOPProfile extends Profile implements Cloneable {
    public static final byte IIOP_MAJOR = 1;
    public static final byte IIOP_MINOR = 2;
    public static final byte IIOP_MINOR_1 = 1;

    private String _host;

    private Address[] _addrs;
    private int _port;
    private byte[] _objKey;
    private TaggedComponentList _components = null;

    private TargetAddress _keyAddr; // keyed by object key (no pointer)
    private TargetAddress _profileAddr; // keyed by entire profile (pointer)

    private GIOPVersion _version;

    private static final boolean _debug = false;
    
    //some util methods
    private static int[] createIntArray(int val, int arayLen) {
	int[] ia = new int[arayLen];
	for (int i = 0; i < arayLen; i++)
	    ia[i] = val;
	return ia;
    }
    
    private static final TaggedComponent[] NONE = new TaggedComponent[0];

    public IOPProfile(com.syrorio.jbroker.orb.ORB orb, byte[] data) {
	// inherit byte data (profile tag 0 = internet IOP)
	super(orb, 0, data);

	InputEncapsulation in = new InputEncapsulation(orb, data);

	// read version
	_version = GIOPVersion.getVersion(in.read_octet(), in.read_octet());
	_host = in.read_string();

	// read port, casting to unsigned short
	_port = in.read_short() & 0xFFFF;

	// read object key of specified length
	_objKey = new byte[in.read_long()];
	in.read_octet_array(_objKey, 0, _objKey.length);

	// read components if "minor" version >= 1
	_components = (_version.gt(GIOPVersion.GIOP_1_0) ? TaggedComponentList.read(in) : null);
    }

    public IOPProfile(com.syrorio.jbroker.orb.ORB orb, Address[] addrs, byte[] objKey, 
			TaggedComponentList components, boolean createData /* create data */) {
	super(orb, 0);
	_addrs = addrs;
	// The array must hold at least one element, and every element must be a TcpAddress; the first
	// one becomes the primary host and port.
	_host = ((TcpAddress) _addrs[0]).getHost();
	_port = ((TcpAddress) _addrs[0]).getPort();
	_objKey = objKey;
	_version = GIOPVersion.getVersion(IIOP_MAJOR, IIOP_MINOR);

	_components = components;

	// Each further address becomes an alternate-address component appended to the given list,
	// which changes that list in place; a list sized addrs.length - 1 is made only when none was
	// passed.
	for (int i = 1; i < _addrs.length; i++) {
	    if (_components == null)
		_components = new TaggedComponentList(_addrs.length - 1);

	    _components.add(new AltIIOPAddressComponent(_orb, ((TcpAddress)_addrs[i]).getHost(), 
							     ((TcpAddress)_addrs[i]).getPort()));
	}

	// With false, the profile has no encoded bytes until createProfileData is called.
	if (createData)
	    createProfileData();
    }
    
    public IOPProfile(com.syrorio.jbroker.orb.ORB orb, Address[] addrs, byte[] objKey, 
			TaggedComponentList components) {
	this(orb, addrs, objKey, components, true /* create data */);
    }

    // must have at least one address
    public IOPProfile(com.syrorio.jbroker.orb.ORB orb, String host, int port, byte[] objKey, 
			TaggedComponentList components, boolean createData) {
	this(orb, new Address[] { TcpAddress.getTcpAddress(host, port) }, objKey, components, 
				createData);
    }

    public IOPProfile(com.syrorio.jbroker.orb.ORB orb, String host, int port, byte[] objKey, 
			TaggedComponentList components) {
	this(orb, host, port, objKey, components, true /* create data */);
    }

    /**
     * Writes the fields in the same order the byte-array constructor reads them and replaces
     * _profileData with the result; call it again after any setter to keep the bytes in step.
     */
    public final void createProfileData() {
	OutputEncapsulation out = new OutputEncapsulation(_orb);
	out.write_octet(_version._major);
	out.write_octet(_version._minor);
	out.write_string(_host);
	// Narrowing turns 65535 into (short)-1, which encodes the same two bytes that the reader masks
	// back to 65535.
	out.write_short((short) _port);
	out.write_long(_objKey.length);
	out.write_octet_array(_objKey, 0, _objKey.length);
	TaggedComponentList.write(_components, out);

	_profileData = out.toBytes();
    }

    public final GIOPVersion version() {
	return _version;
    }

    public final void version(GIOPVersion version) {
	_version = version;
    }

    public final byte majorVersion() {
	return _version._major;
    }

    public final void majorVersion(byte major) {
	_version = GIOPVersion.getVersion(major, _version._minor);
    }

    public final byte minorVersion() {
	return _version._minor;
    }

    public final void minorVersion(byte minor) {
	_version = GIOPVersion.getVersion(_version._major, minor);
    }

    public final String host() {
	return _host;
    }

    public final void host(String host) {
	_host = host;
    }

    public final int port() {
	return _port;
    }

    public final void port(int port) {
	_port = port;
    }

    public final byte[] objectKey() {
	return _objKey;
    }

    public final void objectKey(byte[] objKey) {
	_objKey = objKey;
    }

    public final TaggedComponentList components() {
	return _components;
    }

    public final void components(TaggedComponentList components) {
	_components = components;
    }

    // including alternate addresses
    public final Address[] getAllAddresses() {
	// Computed once and cached; when an address constructor supplied the array, it is returned as
	// given, and the host and port setters do not clear it.
	if (_addrs == null) {
	    synchronized (this) {
		if (_addrs == null) {
		    // component tag 3 = alternate IIOP address
		    TaggedComponent[] altiiopaddrs = getComponents(3);
		    Address[] addrs = null;

		    Address primAddr = TcpAddress.getTcpAddress(_host, _port);

		    addrs = new Address[altiiopaddrs.length + 1];
		    addrs[0] = primAddr;

		    for (int i = 0; i < altiiopaddrs.length; i++) {
			// Every tag-3 component is taken to be an AltIIOPAddressComponent; any other type
			// raises ClassCastException here.
			AltIIOPAddressComponent altIIOPAddr = (AltIIOPAddressComponent)altiiopaddrs[i];
			addrs[i+1] = TcpAddress.getTcpAddress(altIIOPAddr.getHost(), altIIOPAddr.getPort());
		    }

		    //check for any other type of addresses
		    if (_components != null) {
			int nComps = _components.size();
			for (int i = 0; i < nComps; i++) {
			    TaggedComponent comp = _components.getComponent(i);
			    if (comp instanceof AddressComponent)
				addrs = (Address[])Arrays.add(addrs, ((AddressComponent)comp).getAddresses(this));
			}
		    }

		    _addrs = addrs;
		}
	    }
	}

	return _addrs;
    }

    public final int getComponentCount(int id) {
	int cnt = 0;

	if (_components != null) {
	    int size = _components.size();

	    for (int i = 0; i < size; i++) {
		TaggedComponent comp = _components.getComponent(i);
		if (comp.id() == id)
		    cnt++;
	    }
	}

	return cnt;
    }

    public final TaggedComponent[] getComponents(int id) {
	int cnt = getComponentCount(id);
	// When nothing matches, the shared empty NONE array is returned instead of a new one.
	TaggedComponent[] comps = (cnt == 0 ? NONE : new TaggedComponent[cnt]);
	// numberOfComponents is zero for a null list, so the loop below never touches _components in
	// that case.
	int size = numberOfComponents();

	// this for loop assumes that we are concerned only about 
	// tagged component with given id
	for (int i = 0, j = 0; i < size; i++) {
	    TaggedComponent comp = _components.getComponent(i);
	    if (comp.id() == id)
		comps[j++] = comp;
	}

	return comps;
    }
    
    public final TaggedComponent getComponent(int id) {
	return (_components != null ? _components.getComponentWithId(id) : null);
    }

    public final int numberOfComponents() {
	return (_components == null ? 0 : _components.size());
    }

    public final void addComponent(TaggedComponent comp) {
	if (_components == null)
	    _components = new TaggedComponentList(1);

	_components.add(comp);
    }

    // profile independent
    public final TargetAddress getTargetAddress() {
	if (_keyAddr == null) {
	    synchronized (this) {
		if (_keyAddr == null)
		    _keyAddr = new TargetAddress(_objKey);
	    }
	}
	return _keyAddr;
    }

    /**
     * Disposition 0 gives the object-key form and 1 a form wrapping this whole profile, each made
     * once and cached; 2 falls through to the default and, like any other value, throws INTERNAL.
     */
    public final TargetAddress getTargetAddress(int disposition) {
	switch (disposition) {
	case 0: // key address
	    return getTargetAddress();

	case 1: // profile address
	    if (_profileAddr == null) {
		synchronized (this) {
		    if (_profileAddr == null)
			_profileAddr = new TargetAddress(this);
		}
	    }
	    return _profileAddr;

	case 2: // reference address
	    // we don't support profile lists.
	    // thus, there are no references.
	    // hence, there are no reference addresses.
	    // hence, throw an exception.

	default:
	    throw new INTERNAL("invalid address disposition");
	}
    }

    public final boolean equals(Object object) {
	if (object == null)
	    return false;
	try {
	    IOPProfile p = (IOPProfile) object;
	    // Equality depends only on port, host and key bytes; version and components are ignored.
	    if (_port != p._port || !_host.equals(p._host))
		return false;
	    else if (_objKey.length == p._objKey.length) {
		for (int i = 0; i < _objKey.length; i++)
		    if (_objKey[i] != p._objKey[i])
			return false;
		return true;
	    } else
		return false;
	} catch (ClassCastException cce) {
	    // A non-IOPProfile argument fails the cast and so compares unequal.
	    return false;
	}
    }

}
