package com.syrorio.jbroker.util;

import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.actions.GetSystemProperties;

import java.util.Properties;

/**
 * Caches the system properties, which are read once
 * through a privileged action.
 */
public class SystemProperties
{
	private static Properties _sysProps;
	static Class sysPropertiesClass;

	/**
	 * get the system properties object
	 */
	public static Properties getSysProps()
	{
		if (_sysProps == null) {
			Class sysPropsClass;
			// The class object is looked up once and cached; its monitor guards the one-time
			// property read.
			if (sysPropertiesClass == null) {
				sysPropsClass = classForName("com.syrorio.jbroker.util.SystemProperties");
				sysPropertiesClass = sysPropsClass;
			} else {
				sysPropsClass = sysPropertiesClass;
			}
			synchronized (sysPropsClass) {
				// Re-checked under the lock so only one thread performs the privileged read.
				if (_sysProps == null) {
					_sysProps = (Properties)AccessController.doPrivileged(new GetSystemProperties());
				}
			}
		}
		return _sysProps;
	}

	/**
	 * get the class for a name
	 */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			// A missing class surfaces as an Error rather than a checked exception.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
