/*
 * Holds one parsed license record and checks it against the running host and product. A record
 * comes either as one whitespace-separated line of six fields or as a slash-separated description
 * plus a separate hex string. Both paths end in initialize, which splits the description into
 * product, version, host IP, expiry and unit count. checkValidity then checks completeness, the
 * hex string, the host, the version and the expiry, in that order, each failure throwing a shared
 * LicenseException. The local IP list for the host check is built once at class load from
 * InetUtil.
 */
package com.syrorio.jbroker.util;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class License {
    public License(String licenseDesc) {
	StringTokenizer tokens = new StringTokenizer(licenseDesc);
	if(tokens.countTokens() != 6)
	    throw new Error("error reading license file");
	try {
	    String product = tokens.nextToken();
	    String version = tokens.nextToken();
	    String hostIP = tokens.nextToken();
	    String expires = tokens.nextToken();
	    String numUnits = tokens.nextToken();
	    String hShield = tokens.nextToken();
	    
	    String licString = new StringBuffer(product).append("/").
		append(version).append("/").append(hostIP).append("/").
		append(expires).append("/").append(numUnits).toString();
	    initialize(licString, hShield);
	}
	catch(NoSuchElementException ex) {
	    throw new Error("error reading license components");
	}
    }
    public License(String licenseDesc, String hShield) {
	initialize(licenseDesc, hShield);
    }
    /**
     * Parse errors are swallowed, so a bad description leaves later fields null or zero, and
     * checkValidity then throws LICENSE_PARSE for the null ones. Expiry is month-day-year with the
     * month stored zero-based for GregorianCalendar, e.g. "3-15-2030" gives _month 2, _day 15 and
     * _year 2030.
     */
    private void initialize(String licenseDesc, String hShield) {
	this._licenseDesc = licenseDesc;
	this._hexString = hShield;

	try {
	    StringTokenizer tokens = new StringTokenizer(_licenseDesc, "/");
	    this._product = tokens.nextToken();
	    this._version = (new Double(tokens.nextToken())).doubleValue();
	    this._hostIpAddr = tokens.nextToken();
	    this._expireStr = tokens.nextToken();
	    this._unitsStr = tokens.nextToken();
	    if(!_expireStr.equals(FOREVER)) {
		StringTokenizer tok2 = new StringTokenizer(_expireStr,
							   "-");
		_month = (new Integer(tok2.nextToken())).intValue() - 1;
		_day = (new Integer(tok2.nextToken())).intValue();
		_year = (new Integer(tok2.nextToken())).intValue();	
	    }
	    _expireDate = new GregorianCalendar(_year, _month, _day);
	    _numUnits = Integer.parseInt(_unitsStr);
	}
	catch(Exception e) {}
    }
    public String toString() {
	return new StringBuffer("license(\"").append(_licenseDesc).
	    append("\", \"").append(_hexString).append("\");").toString();
    }

    private String dateString() {
	if(_expireStr.equals(FOREVER))
	    return FOREVER;
	return new StringBuffer().append(_month+1).
	    append("-").append(_day).
	    append("-").append(_year).toString();
    }

    public String productName() { return _product; }
    public double productVersion() { return _version; }
    public Calendar expirationDate() { return _expireDate; }
    public String expirationDateStr() { return _expireStr; }
    
    public String getHostIPAddress() { return _hostIpAddr; }
    
    public int getNumberOfUnits() { return _numUnits; }
    
    /**
     * A null className becomes "com.syrorio.jbroker.ORB" before hashing, so the hex check depends
     * on the class name passed in. Versions are compared by integer part only: a 2.0 license
     * passes a 2.9 request, but a 1.9 license fails a 2.0 request.
     */
    public void checkValidity(String className, double version)
	throws LicenseException {
	if(className == null) className = "com.syrorio.jbroker.ORB";
	// Make sure this License is complete
	if(_product == null || _hostIpAddr == null || _expireStr == null ||
	   _hexString == null) throw LicenseException.LICENSE_PARSE;
	
	if(!computeLicenseHex(_licenseDesc, className).equals(_hexString))
	    throw LicenseException.LICENSE_ERROR;
	// The hex string is validated against the license description.
	// We now check for the hostname.
	if(!_hostIpAddr.equals(ANY_HOST)) {
	    boolean ok = false;
	    // Compare the IP addresses of this host against the license.
	    if(_addresses == null) throw LicenseException.UNKNOWN_HOST;
	    for(int i=0; i < _addresses.length; i++)
		if(_hostIpAddr.equals(_addresses[i])) ok = true;
	    if(!ok) throw LicenseException.WRONG_HOST;
	}
	// check for correct version
	if((int)_version < (int)version)
	    throw LicenseException.WRONG_VERSION;
	// Ensure license hasn't expired.
	if(!_expireStr.equals(FOREVER)) {
	    // The expiry calendar is midnight at the start of the given day, so a license for
	    // "3-15-2030" stops passing once that day begins.
	    GregorianCalendar curDate = new GregorianCalendar();
	    if(curDate.after(_expireDate))
		throw LicenseException.LICENSE_EXPIRED;
	}
    }
    /**
     * computes the hex string of a given license
     * @param licenseDesc The license description to generate the hex of.
     * @param className The class name appended to the description.
     * @return The hex encoded string of the description and class name.
     */
    public String computeLicenseHex(String licenseDesc, String className) {
    	// The description and class name are joined with no separator, and the bytes in the
    	// platform default charset are encoded by HexString.
    	String cs = new StringBuffer(licenseDesc).append(className).
	    toString();
	cs = hexString.getHexString(cs.getBytes());
	return cs;
    }

    /**
     * Leaves every field unset, so checkValidity on such an instance throws LICENSE_PARSE.
     */
    public License() {}
    private String _licenseDesc;
    private String _product;
    private double _version;
    private Calendar _expireDate;
    private String _expireStr;
    private String _hostIpAddr;
    private String _hexString;
    private String _unitsStr;
    private int _numUnits;
    /**
     * These values build _expireDate when the expiry is "forever"; checkValidity never compares
     * that date.
     */
    private int _day=26, _year=2999, _month=12;

    private final static boolean _debug = false;
    private static String[] _addresses;
    private static HexString hexString = new HexString();

    public final static String FOREVER = "forever";
    public final static String ANY_HOST = "0.0.0.0";
    static {
	try {
	    InetAddress[] addresses = InetUtil.getLocalIPs();
	    _addresses = new String[addresses.length];
	    for(int i=0; i < addresses.length; i++) {
		_addresses[i] = addresses[i].toString();
		// InetAddress.toString() has the form "name/address", so keeping what follows the last '/'
		// leaves the dotted address used in the host comparison.
		_addresses[i] = _addresses[i].substring(_addresses[i].lastIndexOf('/') + 1); 
	    }
	}
	catch(Exception ex) {/* no addresses */}
    }
}
