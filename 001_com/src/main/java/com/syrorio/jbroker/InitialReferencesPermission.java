package com.syrorio.jbroker;

import com.syrorio.jbroker.util.security.BasicPermission;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/**
 * The <code>InitialReferencesPermission</code> is an implementation of Java's
 * permission model that controls access to initial reference service names.
 * <p>
 * For example, the following policy would provide full read access to "Name
 * Service", and write access to "Trading Service":
 * 
 * <pre><code><pre>
 * grant {
 *	  permission com.syrorio.jbroker.InitialReferencesPermission &quot;Name Service&quot;,&quot;READ,WRITE&quot;;
 *  permission com.syrorio.jbroker.InitialReferencesPermission &quot;Trading Service&quot;,&quot;WRITE&quot;;
 * };
 * </pre>
 * 
 * </code>
 */
public class InitialReferencesPermission extends BasicPermission {
	/**
	 * Value used to define no access rights.
	 */
	private static final int NONE = 0;
	/**
	 * Value used to define READ rights.
	 */
	private static final int READ = 1;
	/**
	 * Value used to define WRITE rights.
	 */
	private static final int WRITE = 2;
	/**
	 * Value used to define READ and WRITE access rights.
	 */
	private static final int ALL = READ | WRITE;
	/**
	 * Policy model -- stored permission
	 */
	private transient int _mask = NONE;
	/**
	 * Policy model -- stored actions
	 * @serial
	 */
	private String _actions;

	/**
	 * Create a permission context with the given actions.
	 * @param name name of the permission context.
	 * @param actions set of rights, can be one or more of &quot;READ&quot; and &quot;WRITE&quot;.
	 */
	public InitialReferencesPermission(String name, String actions) {
		super(name, actions);
		// Commas and whitespace both separate actions, so "read, write" and "READ WRITE" parse the
		// same way. Runs of separators produce no empty tokens.
		StringTokenizer tok = new StringTokenizer(actions, ", \r\n\f\t");

		while (tok.hasMoreElements()) {
			String action = tok.nextToken();

			// Matching ignores case. A repeated action sets the same bit again, and any other word
			// rejects the whole actions string.
			if (action.toLowerCase().equals("read")) {
				_mask |= READ;
			} else
				if (action.toLowerCase().equals("write")) {
					_mask |= WRITE;
				} else {
					throw new IllegalArgumentException("invalid permission: " + actions);
				}
		}

		// An actions string with no tokens, such as only commas or spaces, leaves the mask empty
		// and is refused here.
		if (_mask == NONE) {
			throw new IllegalArgumentException("invalid actions mask");
		}

		// This runs after the superclass constructor has taken the name, and after the actions
		// were parsed.
		if (getName() == null) {
			throw new IllegalArgumentException("name can't be null");
		}

		// Stored in canonical lowercase order, so "WRITE,Read" becomes "read,write" and equal
		// masks always give equal strings.
		_actions = getActions(_mask);
	}

	/**
	 * Get the actions for this permission context.
	 * @return actions, can be one or more of &quot;READ&quot; and &quot;WRITE&quot;.
	 */
	public String getActions() {
		return _actions;
	}

	/**
	 * Returns a <code>String</code> describing the actions used for the
	 * permission context.
	 * @param mask organized actions in canonicalized format.
	 * @return a <code>String</code> encoded with the read|write|none string.
	 */
	static String getActions(int mask) {
		// For example, mask 3 gives "read,write", 1 gives "read" and 2 gives "write". The comma is
		// added only when read was written first.
		StringBuffer sb = new StringBuffer();
		boolean comma = false;

		if ((mask & READ) == READ) {
			comma = true;
			sb.append("read");
		}

		if ((mask & WRITE) == WRITE) {
			if (comma)
				sb.append(',');
			sb.append("write");
		}

		return new String(sb);
	}

	/**
	 * IMPLEMENT/MUST: Checks to see if this object's actions are "implied" by
	 * the specified permission.
	 * <p>
	 * More specifically, this method returns <code>true</code> if:
	 * <ul>
	 * <li><i>p</i>'s class is the same as this object's class, and <li><i>p</i>'s
	 * actions include all of the specified actions in this object.
	 * </ul>
	 * @param obj another <code>Permission</code> object that contains the
	 *        actions to be checked.
	 * @return true if this object passed in is the same or the subclass of this
	 *         object.
	 */
	public boolean implies(Permission obj) {
		if (!(obj instanceof InitialReferencesPermission))
			return false;

		// check to see if the actions in this instance are the same as the target
		InitialReferencesPermission p = (InitialReferencesPermission) obj;
		// Every bit in p's mask must also be in this mask, and the superclass must accept the
		// name. For example, mask 3 implies a request with mask 1, but mask 1 does not imply mask
		// 3.
		return (((_mask & p._mask) == p._mask) && super.implies(obj));
	}

	/**
	 * IMPLEMENT/MUST: Compares this object against the specified object.
	 * @return true if the objects are the same of the subclass of this object.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof InitialReferencesPermission)) {
			return false;
		}

		InitialReferencesPermission that = (InitialReferencesPermission) obj;

		// Equality uses only the name and the mask, so the actions text as written by the caller
		// does not matter.
		return (this._mask == that._mask && this.getName().equals(that.getName()));
	}

	/**
	 * Returns the actions mask.
	 * @return a mask describing the actions.
	 */
	int getMask() {
		return _mask;
	}

	/**
	 * IMPLEMENT/MUST: Returns the hash code value for this object.
	 * @return a hash code value for this object.
	 */
	public int hashCode() {
		// Only the name is hashed, which stays consistent with equals: permissions that differ
		// only in actions share a hash code.
		return getName().hashCode();
	}

	/**
	 * Returns a new <code>InitialReferencesPermissionCollection</code> object for
	 * storing InitialReferencesPermission objects.
	 * @return a new <code>InitialReferencesPermissionCollection</code> object.
	 */
	public PermissionCollection newPermissionCollection() {
		// The returned collection merges rights for each name, so implies must go through it for
		// grants split across entries.
		return new InitialReferencesPermissionCollection();
	}
}
