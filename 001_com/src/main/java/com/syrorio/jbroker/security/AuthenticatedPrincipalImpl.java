package com.syrorio.jbroker.security;

import com.syrorio.jbroker.api.security.AuthenticatedPrincipal;
import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;

/**
 * Internal security core portability interface for authenticated principals
 * (the layer above the ORB).
 *
 * @see com.syrorio.jbroker.api.security.AuthenticatedPrincipal
 */
public final class AuthenticatedPrincipalImpl
    implements AuthenticatedPrincipal, Serializable {
    /**
     * The serializable propagation data for the authenticated principal.
     * @serial
     */
    private byte[] _propData;
    /**
     * The transient service context that contains the cooked data from
     * the propagation data. Recreated whenever the object is reconstituted.
     */
    private transient ServiceContext _context;
    /**
     * The principal that represents this authenticated principal
     */
    private transient PrincipalImpl _principal = null;

    /**
     * Default constructor.
     */
    public AuthenticatedPrincipalImpl(){
	}
    /**
     * Creates an authenticated principal from a CSIv2 service context.
     * This is used internally by the SecurityCurrent object and the
     * Authenticator Server daemon.
     *
     * @param	orb	The ORB to bind to
     * @param	data	The propagation data
     */
    public AuthenticatedPrincipalImpl(ORB orb, byte[] data) {
	// The data's hash is checked against this ORB's trust domain; NO_PERMISSION if it fails.
	this(orb, data, true);
    }
    /**
     * Creates an authenticated principal from a CSIv2 service context.
     * This is used internally by the SecurityCurrent object and the
     * Authenticator Server daemon.
     *
     * @param	orb	The ORB to bind to
     * @param	data	The propagation data
     * @param	trusted	The trust state of the data.
     */
    AuthenticatedPrincipalImpl(ORB orb, byte[] data, boolean trusted) {
	// The raw bytes are the only state written on serialization, so the context must be
	// rebuildable from them alone.
	_propData = data;
	// Create a service context and immediately cook it.
	_context = new ServiceContext(orb, _propData, trusted);
    }
    /**
     * Serializes the principal to an output stream. Only the
     * propagation data is saved.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
	// Only _propData is written; _context and _principal are transient, rebuilt on read and on
	// first getPrincipal call.
	s.writeObject(_propData);
    }
    /**
     * Deserializes the principal from an input stream. The resulting
     * principal is marked as untrusted since the stream may be coming
     * from untrusted origins.
     */
    private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException {
	_propData = (byte[])s.readObject();
	// Rebuilt with no ORB and trusted = false, so trust never carries over through a stream.
	_context = new ServiceContext(null, _propData, false);
    }
    /**
     * Determines whether the given user is the same user as this
     * authenticated principal.
     */
    public boolean equals(Object p) {
	// Compares realm and user names from the cooked context, not the raw bytes, so principals
	// built from different propagation data can still be equal.
	boolean rc = false;
	if (p instanceof AuthenticatedPrincipalImpl) {
	    AuthenticatedPrincipalImpl impl = (AuthenticatedPrincipalImpl)p;
	    if (_context._realm.equals(impl._context._realm)
		&& _context._principal.equals(impl._context._principal)) {
		rc = true;
	    }
	}
	return rc;
    }
    /**
     * Returns an instance of a java.security.Principal that
     * represents this authenticated principal
     */
    public Principal getPrincipal() {
    	// Created at most once per instance; the result depends only on name and realm.
    	if(_principal == null) {
    		synchronized(this) {
    			if(_principal == null) {	
    				_principal = new PrincipalImpl(this);
    			}
    		}
    	}
        return _principal;
    }
    /**
     * Returns a string containing the user and realm names. The realm
     * name is separated from the user name by an '@' character.
     */
    public String toString() {
	return new StringBuffer().append(getName()).append("@").append(getRealm()).toString();
    }
    /**
     * Returns a hashcode for this object.
     */
    public int hashCode() {
	// Uses only the user name, which equal principals always share, so this stays consistent with
	// equals.
	return _context._principal.hashCode();
    }
    /**
     * Returns the user name associated with this object.
     *
     * @return	The user name
     */
    public String getName() {
	return _context._principal;
    }
    /**
     * Returns the realm name associated with this object.
     *
     * @return	The realm name
     */
    public String getRealm() {
	return _context._realm;
    }
    /**
     * Returns the propagation data associated with this object. The
     * data may be added to a remote invocation as a service context to
     * pass along identity information.
     *
     * @return	The propagation data
     */
    public byte[] getPropagationData() {
	return _propData;
    }
}
