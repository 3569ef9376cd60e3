/*
 * Persists POA full names on disk, one file per POA id, inside a names subdirectory of the given
 * home directory. putName writes the name array with FileUtil and turns any failure into a
 * RemoteException, while getName reads it back and returns null when the file is missing or cannot
 * be read.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.FileUtil;
import com.syrorio.jbroker.util.StringUtil;

import java.io.File;
import java.rmi.RemoteException;

import org.omg.CORBA.INITIALIZE;

/**
 * File based POA names registry; each name is stored in a file
 * named after the POA id.
 */

public class POANamesRegistryImpl implements POANamesRegistry {
    ORB _orb;
    File _namesDir;
    boolean _debug = false;
    static String NAMES_DIR = "names";

    POANamesRegistryImpl (ORB orb, File home) {
	_orb = orb;
	_namesDir = new File (home, NAMES_DIR);

	// Creates the directory on first use; if that fails, construction ends with INITIALIZE.
	if (!_namesDir.exists ()) {
	    if (!_namesDir.mkdir ()) {
		throw new INITIALIZE ("unable to create POA names directory");
	    }
	}
    }

    public void putName (int id, String[] name) throws RemoteException {
	if (_debug)
	    System.out.println ("PUT_NAME: "+id+":"+StringUtil.flatten(name));

	// The file is named by the id in decimal, so id 42 is stored as names/42.
	File f = new File (_namesDir, ""+id);

	try {
	    // Write failures are reported to the caller.
	    FileUtil.writeObject (f, name);
	}
	catch (Exception ex) {
	    throw new RemoteException ("unable to write POA name " + id, ex);
	}
    }

    public String[] getName (int id) throws RemoteException {
	String[] name = null;

	File f = new File (_namesDir, ""+id);

	// A missing file, or a read that throws, leaves name as null.
	if (f.exists ()) {

	    try {
		name = (String[])FileUtil.readObject (f);
	    }
	    catch (Exception ex) {
	    }
	}

	if (_debug)
	    System.out.println ("PUT_NAME: "+id+":"+StringUtil.flatten(name));
	return name;
    }

}
