/*
 * Probes the classpath once, at class load, for the optional doors and SSL transports and exposes
 * the results as static flags; ORB checks doorsAvailable together with the ORBUseDoors property.
 */
package com.syrorio.jbroker;

import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.JavaVMUtil;

public class Options {
	
	private static boolean _sslAvailable = false;
	private static boolean _doorsAvailable = false;

	static {
		try {
			boolean isJava12Solaris26 = JavaVMUtil.isSolaris26OnJava12();

			// Both the class lookup and the VM check must succeed; any exception leaves the flag
			// false.
			_doorsAvailable = 
					ClassUtil.forName("com.syrorio.jbroker.transport.doors.Door") != null
					&& isJava12Solaris26;
		}
		catch (Exception e) {}

		try {
			String PHAOS_FACTORY_CLASS = "com.phaos.SSL.SSLSocket";
			String PHAOS_ENDPOINT_CLASS = 
				"com.syrorio.jbroker.transport.SSL.SSLClientEndPoint";

			Class factoryClass = 
				ClassUtil.forName(PHAOS_FACTORY_CLASS);

			Class endPointClass = 
				ClassUtil.forName(PHAOS_ENDPOINT_CLASS);

			// Both classes must resolve; catching Throwable means a missing or failing class just
			// leaves SSL unavailable.
			_sslAvailable = factoryClass != null && endPointClass != null;
		} catch (Throwable t) {
			// Class Not Found
		}
	}

	public static boolean doorsAvailable() {
		return _doorsAvailable;
	}

	public static boolean sslAvailable() {
		return _sslAvailable;
	}
}
