/*
 * Properties with a defaults chain that can flatten itself into a single map.
 */
package com.syrorio.jms.core;

import java.util.Enumeration;
import java.util.Properties;

public class JMQJProperties extends java.util.Properties {

	static final long serialVersionUID = -5298454149102358310L;

	public JMQJProperties(Properties defaults) {
		super(defaults);
	}

	public Properties convert() {
		Properties p = new Properties();
		// propertyNames includes default keys and getProperty falls back to defaults, so own
		// values override defaults in the copy.
		Enumeration keys = propertyNames();
		while (keys.hasMoreElements()) {
			String temp = (String) keys.nextElement();
			p.put(temp, getProperty(temp));
		}
		return p;
	}

}
