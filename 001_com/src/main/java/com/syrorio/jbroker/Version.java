package com.syrorio.jbroker;

/**
 * Class which simply contains the version of the product being used.
 */
public class Version {

    private static String _product = "Example ORB";
    /**
     * Execution entry point to display the current version of the product.
     * To get this information without introducing a new process, call
     * <code>Version.getVersion</code> or
     * <code>Version.getBuildDate</code> 
     * @param args command line arguments for version.
     */
    public static void main(String args[]) {
	// The patch level is appended directly after the version, with no separator.
	System.out.print(_product + " " + Version.getVersion() 
	    + Version.getPatchLevel());
	// Only an exact first argument of "-build" adds the build stamp; any other arguments are
	// ignored.
	if (args.length > 0 && args[0].equals("-build")) {
	    System.out.print(" (" + Version.getBuildDate() + ")");
	}
	System.out.println();
    }

    /**
     * Returns the version of the product as a double.
     * @return product version.
     */
    public static double getVersion () {
        // ORB passes this value to its license checks, so changing it affects which licenses
        // match.
        return 5.1;
    }

    /**
     * Returns the patch version of the product as a String.
     * @return patch version.
     */
    public static String getPatchLevel () {
        return "";
    }

    /**
     * Returns a String containing the date and time of the build.
     * @return product build date/time.
     */
    public static String getBuildDate() {
	return "Tue Nov 11 11:34:24 EST 2003";
    } 
}
