package com.syrorio.jbroker.security;

import com.syrorio.jbroker.api.security.Realm;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBProperties;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.INITIALIZE;

/**
 * The realm registry is where security realms are hung on the ORB so
 * that they can be used for authentication and authorization.
 *
 */
public class RealmRegistry extends Hashtable {
    /**
     * The ORB that contains the realms.
     */
    private ORB _orb;
    /**
     * The directory that contains the realm definition files.
     */
    private File _realmDir;
    /**
     * Flag that indicates whether the registry is managing locally or
     * remotely at a daemon instance.
     */
    private boolean _insideDaemon;
    /**
     * The property key used locate the realm implementation class.
     */
    public static final String _realmClassKey = "realm.class";
    /**
     * Creates a realm registry for the given ORB. The registry creates
     * a repository of realms on the ORB that can be authenticated against.
     *
     * @param   orb     The ORB to attach to
     * @param   cap     The initial capacity of the registry
     */
    public RealmRegistry(ORB orb, int cap) {
	super(cap);
	_orb = orb;
	ORBProperties p = _orb.get_properties();
	// Realm files live in the "realms" subdirectory of ORBDBDirectory; mkdir creates only that
	// last level, so the parent must already exist. Without ORBDBDirectory there are no realm
	// files, only realms added with addRealm.
	String dbDir = p.get("ORBDBDirectory");
	_realmDir = (dbDir == null) ? null : new File(dbDir, "realms");
	if (_realmDir != null && !_realmDir.exists() && !_realmDir.mkdir()) {
	    throw new INITIALIZE("unable to create realm directory");
	}
    }
    /**
     * Adds a realm to the registry.
     *
     * @param   name    The name of the realm.
     * @param   realm   The implementation of the realm.
     */
    public void addRealm(String name, Realm realm) {

	// A duplicate name throws the unchecked INITIALIZE instead of replacing the existing realm.
	if (get(name) == null) {
	    put(name, realm);
	} else {
	    throw new INITIALIZE(new StringBuffer().
		append("realm ").append(name).append(" already exists").
		    toString());
	}
    }
    /**
     * Returns the named realm from the registry. If the realm has not
     * been loaded, it tries to load the realm so that requests can be
     * made to it.
     *
     * @param   name    The name of the realm to get.
     * @return  The realm implementation, or null if none exists.
     */
    public Realm getRealm(String name) {
	// Lookups of loaded realms take no registry-wide lock; only loading runs under it.
	Realm realm = (Realm)get(name);
	// Look for a realm definition that might exist that can be loaded.
	// We will be fully synchronized during the load process
	if (realm == null) {
	    synchronized (this) {
		realm = (Realm)get(name);
		if (realm == null) {
		    realm = loadRealm(name);
		}
	    }
	}
	return realm;
    }
    /**
     * Loads the realm if there is a realm definition file existing for it.
     *
     * @param   name    The name of the realm to load
     * @return  The loaded realm if there is one.
     */
    private Realm loadRealm(String name) {
	Realm realm = null;
	File realmFile = new File(_realmDir, name);
	// Only definition files directly inside the realm directory are used
	if (_realmDir != null && realmFile.exists() && _realmDir.equals(realmFile.getParentFile())) {
	    try {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(realmFile);
		try {
		    p.load(in);
		} finally {
		    in.close();
		}
		// The realm.class property names the implementation, which needs a public no-argument
		// constructor.
		String realmClass = p.getProperty(_realmClassKey);
		Class cls = Class.forName(realmClass);
		realm = (Realm)cls.newInstance();
		realm.initialize(p, _orb);
		addRealm(name, realm);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	return realm;
    }
    /**
     * Returns the list of the names of activated realms in this registry
     *
     * @return  The list of names of the realms
     */
    synchronized String [] getActivatedRealms() {
	// Activated means loaded into this table; synchronized so size and keys agree.
	String [] realms = new String[size()];
	Enumeration enumeration = keys();
	int i = 0;
	while (enumeration.hasMoreElements()) {
	    realms[i++] = (String)enumeration.nextElement();
	}
	return realms;
    }
    /**
     * Returns the list of the names of all the realms in this registry
     * whether they are activated or not.
     *
     * @return  The list of names of the realms
     */
    String [] getAllRealms() {
	// Lists every file in the realm directory, loaded or not; File.list gives null if the
	// directory cannot be read. Without a realm directory there are none.
	return (_realmDir == null) ? new String[0] : _realmDir.list();
    }
}
