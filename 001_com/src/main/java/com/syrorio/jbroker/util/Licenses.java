/*
 * Keeps a static registry of License objects loaded at class initialization from every
 * "mp.licenses" resource the class loader can see, and answers lookups and checks against it.
 * Lines are trimmed, comment and blank lines are skipped, and duplicates are dropped before
 * License parses each one. The check methods pick the first license whose product matches and
 * whose integer version is at least the one requested, then validate it. On any LicenseException
 * they print its message and exit the JVM with status 1 through a privileged SystemExit action.
 */
package com.syrorio.jbroker.util;

import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.actions.SystemExit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class Licenses {
    public Licenses() {}
    /**
     * The one-argument form expects the six-field whitespace line; the two-argument form takes the
     * slash description and hex string separately.
     */
    protected static void license(String licString) {
	_licences.addElement(new License(licString));
    }
    protected static void license(String licString, String shieldString) {
	_licences.addElement(new License(licString, shieldString));
    }
    /**
     * Returns the first license with exactly this product name, whatever its version or validity,
     * or null.
     */
    public static License getLicense(String product_name) {
	for(int i=0; i < _licences.size(); i++) {
	    License lic = (License)_licences.elementAt(i);
	    if(lic.productName().equals(product_name)) return lic;
	}
	return null;
    }
    /**
     * Returns the unit count of the first matching license once it passes checkValidity; on no
     * match or a failed check the process is asked to exit, and 0 is reached only if that exit
     * returns.
     */
    public static int getLicenseCount(String product, String className, double version) {
	try {
	    for(int i=0; i < _licences.size(); i++) {
		License lic = (License)_licences.elementAt(i);
		if(thisProductLicense(lic, product, version)) {
		    lic.checkValidity(className, version);
		    return lic.getNumberOfUnits();
		}
	    }
	    throw LicenseException.LICENSE_NOT_FOUND;
	}
	catch(LicenseException ex) {
	    ex.printException();
	    AccessController.doPrivileged(new SystemExit(1));
	}
	return 0;
    }

    /**
     * Instance entry point that delegates to the static check.
     */
    public void checkLicenseInternal(String product, String className, double version) {
	checkLicense(product, className, version);
    }
    /**
     * Stops at the first matching license: if that one fails validation the process exits, even if
     * a later entry for the same product would pass.
     */
    public static void checkLicense(String product, String className, double version) {
	try {
	    for(int i=0; i < _licences.size(); i++) {
		License lic = (License)_licences.elementAt(i);
		if(thisProductLicense(lic, product, version)) {
		    lic.checkValidity(className, version);
		    return;
                }
	    }
	    throw LicenseException.LICENSE_NOT_FOUND;
	}
	catch(LicenseException ex) {
	    ex.printException();
	    AccessController.doPrivileged(new SystemExit(1));
	}
    }

    /**
     * Both versions are truncated to int, so a "P" license at 2.5 matches requests for P at 2.0 or
     * 2.9 but not at 3.0.
     */
    private static boolean thisProductLicense(License lic, String product,
					      double version) {
	int licVersion = (int)lic.productVersion();
	
	return((lic.productName().equals(product) && (int)lic.productVersion() >= (int)version) ? true : false);
    }
    /**
     * Products are tried in array order, and the first one with any matching license decides the
     * outcome; LICENSE_NOT_FOUND is thrown only when none of them has one.
     */
    public static void checkLicense(String[] products, String className, double version) {
	try {
	    for(int i=0; i < products.length; i++) {
		for(int j=0; j < _licences.size(); j++) {
		    License lic = (License) _licences.elementAt(j);
		    if(thisProductLicense(lic, products[i], version)) {
			lic.checkValidity(className, version);
			return;
		    }
		}
	    }
	    throw LicenseException.LICENSE_NOT_FOUND;
	}
	catch(LicenseException ex) {
	    ex.printException();
	    AccessController.doPrivileged(new SystemExit(1));
	}
    }

    /**
     * Copies the references into a new array in load order, so changing the array does not change
     * the registry.
     */
    public static License[] getAllLicenses() {
	License[] licenseArray = new License[_licences.size()];
	for(int i=0; i < licenseArray.length; i++) {
	    licenseArray[i] = (License)_licences.elementAt(i);
	}
	return licenseArray;
    }
    /**
     * Lines are trimmed before the '#' and blank tests, so an indented comment is also skipped;
     * duplicates are found by string equality across every resource that shares the same vector.
     */
    private static void getLicenseStrings(InputStream is,
                                          Vector strings) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        while((line = br.readLine()) != null) {
            line = line.trim();
            // make sure it is not a comment nor an empty line
            if(!line.startsWith("#") && line.length() != 0) {
                // get only unique license strings
                if(!strings.contains(line)) strings.addElement(line);
            }
        }
    }
	
    /**
     * When JavaVMUtil.isPost11() is false, only the single system resource is read; otherwise
     * every resource with that name from the context class loader is read, so license files in
     * several jars all contribute.
     */
    private static String[] getAllLicenseStrings()
	throws Exception {
	Vector strings = new Vector();
        if(!JavaVMUtil.isPost11()) {
            InputStream is =
                ClassLoader.getSystemResourceAsStream(LICENSE_FILE);
            getLicenseStrings(is, strings);
        }
        else {
	    Enumeration urlList =
                ClassUtil.getContextClassLoader().
                getResources(LICENSE_FILE);
            while(urlList.hasMoreElements()) {
                Object element = urlList.nextElement();
                if(element instanceof java.net.URL) {
                    java.net.URL url = (java.net.URL)element;
                    getLicenseStrings(url.openStream(), strings);
                }
            }
        }
        String[] licenseStrings = new String[strings.size()];
        for(int i=0; i < licenseStrings.length; i++) {
            licenseStrings[i] = (String)strings.elementAt(i);
        }
        return licenseStrings;
	}
    /**
     * The licenses.
     */
    private static final ArrayList _licences = new ArrayList();
    
    private static final boolean _debug = false;
    
    private final static String LICENSE_FILE = "mp.licenses";
    static {
        try {
            // Runs once at class initialization; an Exception while reading keeps whatever was
            // loaded so far, possibly nothing, and checks then fail with LICENSE_NOT_FOUND. An
            // Error from License is not caught here.
            String[] licenseStrings = getAllLicenseStrings();
            for(int i=0; i < licenseStrings.length; i++)
                license(licenseStrings[i]);
	}
	catch(Exception ex) {}
    } 
}
