/*
 * Adds no members, so it uses the static license registry inherited from Licenses.
 */
package com.syrorio.jbroker.util;

public class JBrokerLicenses extends Licenses {
}
