/*
 * Carries an index into a fixed table of user-facing messages. The eight public static instances
 * are created once and shared, so the same object is thrown each time a given failure occurs.
 * printException writes the matching message to standard error between blank lines and "<< >>"
 * markers. The constructor is package-private, so only this package can create codes.
 */
package com.syrorio.jbroker.util;

public class LicenseException extends Exception { 
    LicenseException(int error) { _error = error; }
    public void printException() {
	System.err.println("\n<< " + _messages[_error] + " >>\n");
    }
    /**
     * Must be 0 to 7 to index _messages; codes 1 and 2 share the same text.
     */
    private final int _error;
    public static LicenseException LICENSE_EXPIRED = new LicenseException(0);
    public static LicenseException LICENSE_PARSE = new LicenseException(1);
    public static LicenseException LICENSE_ERROR = new LicenseException(2);
    public static LicenseException LICENSE_NOT_FOUND = new LicenseException(3);
    public static LicenseException WRONG_VERSION = new LicenseException(4);
    public static LicenseException WRONG_HOST = new LicenseException(5);
    public static LicenseException UNKNOWN_HOST = new LicenseException(6);
    public static LicenseException CPUS_EXCEEDED = new LicenseException(7);

    private static final String _messages[] = {
	"The evaluation license has expired. Please contact Example Vendor\nat licensing@vendor.example for a permanent license.",
	"Error while parsing/validating the license string.\nThe license is invalid.",
	"Error while parsing/validating the license string.\nThe license is invalid.",
	"No license found. Please contact Example Vendor at \nlicensing@vendor.example for Message Platform licenses.",
	"The license is not valid for this release of the product.\nPlease contact Example Vendor at licensing@vendor.example to\npurchase an upgrade.",
	"The license is not valid for this host's IP Address. Please contact\nExample Vendor at licensing@vendor.example to purchase a\nnew Message Platform license.",
	"Unable to determine name or IP address of this host. The name and\nIP address of the host is needed to validate the license.",
	"The number of CPUs in this machine exceed the number allowed \nby the license you purchased. Please contact Example Vendor\nat licensing@reseller.example to purchase additional licenses."
	}; // end of messages array
}
