/*
 * Converts between AccessPolicy and a Properties map with one key per field, such as read.binding,
 * whose values are the strings ALL, NONE or REALM. Both directions fall back to ALL: a missing,
 * empty or unrecognised property gives Access.ALL, and a null field is written as "ALL".
 */
package com.syrorio.jbroker.api.naming;

import java.util.Properties;

/**
 * A utility class for interacting with AccessPolicy class.
 *
 */
public class AccessPolicyUtil {

    //-------------------------------------------------------------------
    // private definitions
    //-------------------------------------------------------------------
    private static final String _all = "ALL";
    private static final String _none = "NONE";
    private static final String _realm = "REALM";
    private static final String  _read_binding = "read.binding";
    private static final String  _write_binding = "write.binding";
    private static final String  _delete_binding = "delete.binding";
    private static final String  _add_binding = "add.binding";
    private static final String  _create_context = "create.context";
    private static final String  _delete_context = "delete.context";
    private static final String  _add_context = "add.context";
    private static final int _default_access = Access._ALL;

    /**
     * Create an instance of AccessPolicyUtil.
     */
    private AccessPolicyUtil() {
        // Private so the class is only used through its static methods.
        super();
    }

    /**
     * Translate Properties object to AccessPolicy object.
     * @param props Properties object
     * @return an instance of AccessPolicy
     */
    public static AccessPolicy getAccessPolicy(Properties props) {

	// The Properties argument must be non-null; each field is looked up on its own, so properties
	// holding only delete.context=NONE yield NONE there and ALL for the other six.
	AccessPolicy ap = new AccessPolicy();

	ap.read_binding = getAccess(props,_read_binding);
	ap.write_binding = getAccess(props,_write_binding);
	ap.delete_binding = getAccess(props,_delete_binding);
	ap.add_binding = getAccess(props,_add_binding);
	ap.create_context  = getAccess(props,_create_context);
	ap.delete_context = getAccess(props,_delete_context);
	ap.add_context = getAccess(props,_add_context);

	return ap;
    }

    /**
     * Return Properties object for an AccessPolicy instance.
     * @param ap an instance of AccessPolicy
     * @return an instance of Properties
     */
    public static Properties getProperties(AccessPolicy ap) {
        // All seven keys are written, so feeding the result back into getAccessPolicy gives the
        // same Access for each field, except that null fields come back as ALL.
        Properties props = new Properties();

	props.put(_read_binding,getAccessString(ap.read_binding));
	props.put(_write_binding, getAccessString(ap.write_binding));
	props.put(_delete_binding, getAccessString(ap.delete_binding));
	props.put(_add_binding, getAccessString(ap.add_binding));
	props.put(_create_context, getAccessString(ap.create_context));
	props.put(_delete_context, getAccessString(ap.delete_context));
	props.put(_add_context, getAccessString(ap.add_context));

	return props;
    }
    private static String getAccessString(Access a) {
	String result = _all;

	if (a == null) {
	    return result;
	} else if (a == Access.ALL) {
	    result = _all;
	} else if (a == Access.NONE) {
	    result = _none;
	} else if (a == Access.REALM) {
	    result = _realm;
	}

	return result;
    }
    private static Access getAccess(Properties props, String key) {

	int i = _default_access;

	String s = props.getProperty(key);

	// Matching is exact and case-sensitive, so a value such as "realm" keeps the default ALL.
	if (s != null && !s.equals("")) {
	    if (s.equals(_all)) {
		i = Access._ALL;
	    } if (s.equals(_none)) {
		i = Access._NONE;
	    } if (s.equals(_realm)) {
		i = Access._REALM;
	    }
	}
	return Access.from_int( i );
    }
}
