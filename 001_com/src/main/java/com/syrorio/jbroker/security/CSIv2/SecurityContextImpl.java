package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.GIOP.ServiceContext;
import com.syrorio.jbroker.api.security.CSIv2.IdentityToken;
import com.syrorio.jbroker.api.security.CSIv2.InitialContextToken;
import com.syrorio.jbroker.api.security.CSIv2.SecurityContext;
import com.syrorio.jbroker.orb.ORB;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores type 2 identity tokens and initial context tokens keyed by realm, one other token for the
 * null realm, and a cached SAS context that is cleared whenever a token is set.
 */
public class SecurityContextImpl
    implements SecurityContext
{
    private ORB _orb;
    private String _realm;
    private Hashtable _identTokens, _initCtxTokens;
    private IdentityToken _nullRealmToken;
    private ServiceContext _sasContext;
    private static final boolean _debug = false;

    /** use to return an empty Enumeration (avoids null check) */
    private Enumeration EMPTY_ENUM = new Enumeration() {

	public boolean hasMoreElements() { return false; }

	public Object nextElement() { return null; }
    };

    SecurityContextImpl(ORB orb) {
	_orb = orb;
    }

    SecurityContextImpl(ORB orb, IdentityToken identToken, InitialContextToken ctxToken)
    {
	this(orb);

	if (identToken != null)
	    setIdentityToken(identToken);

	if (ctxToken != null)
	    setInitialContextToken(ctxToken);
    }

    /**
     * realm may be 'null'. If allowSingleToken is 'true', realm is null
     * and exactly one realm IdentityToken is registered, that token is used.
     */
    synchronized ServiceContext getServiceContext(String realm, boolean allowSingleToken)
    {
    	// The cache is reused only for the same realm reference; an equal but distinct String
    	// rebuilds it. The cache is keyed by the requested realm, also after a fallback.
    	if (_sasContext == null || _realm != realm) {

	    _realm = realm;
	    IdentityToken identToken = getIdentityToken(realm);

	    if (identToken == null && realm != null) {
		// fall back and let the 'null' realm token
		// apply if no token is registered for realm 'realm'
		// may be 'null'
		identToken = getIdentityToken(null);
	    }

	    // Only applies when the realm is null, there is no null-realm token and exactly one realm
	    // token is present.
	    if (allowSingleToken &&
		realm == null &&
		identToken == null &&
		_identTokens != null &&
		_identTokens.size() == 1) {
		identToken =
		    (IdentityToken)_identTokens.elements().nextElement();
	    }

	    // The initial context token is looked up by the requested realm even after a fallback; a
	    // null realm sends none.
	    _sasContext = SASServiceContext.createEstablishContext
	     (_orb, identToken, getInitialContextToken(realm));
	}

	return _sasContext;
    }

    public synchronized IdentityToken getIdentityToken(String realm)
    {
	if (realm == null)
	    return _nullRealmToken;

	return
	    _identTokens == null ? null : (IdentityToken)_identTokens.get(realm);
    }

    /**
     * Type 2 tokens replace any earlier token for the same realm; every other type replaces the
     * single null-realm token.
     */
    public synchronized void setIdentityToken(IdentityToken identToken)
    {
	_sasContext = null;

	switch (identToken.getType()) {
	case 2:
	    {
		if (_identTokens == null) {
		    _identTokens = new Hashtable(7);
		}

		// Hashtable throws NullPointerException for a null realm.
		_identTokens.put(identToken.getRealm(), identToken);
	    }
	    break;

	default:
	    _nullRealmToken = identToken;
	    break;
	}
    }

    public synchronized Enumeration getIdentityTokens()
    {
	return
	    _identTokens == null ? EMPTY_ENUM : _identTokens.elements();
    }

    public synchronized InitialContextToken getInitialContextToken(String realm)
    {
        return _initCtxTokens == null || realm == null ? null :
        (InitialContextToken)_initCtxTokens.get(realm);
    }

    public synchronized void setInitialContextToken(InitialContextToken ctxToken)
    {
	_sasContext = null;

        if (_initCtxTokens == null) {
            _initCtxTokens = new Hashtable(7);
        }

        // The realm must be non-null, since Hashtable rejects null keys; a later token for the
        // same realm replaces the earlier one.
        _initCtxTokens.put( ctxToken.getRealm(), ctxToken );
    }

    public synchronized Enumeration getInitialContextTokens()
    {
	return
	    _initCtxTokens == null ? EMPTY_ENUM : _initCtxTokens.elements();
    }
}
