package com.syrorio.jms.security;

import java.io.Serializable;
import java.security.acl.Permission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A PermissionSet represents a set of (JMQ supported) permissions.
 * The permissions are represented as bits in a integer,
 * which allows for efficient manipulation of the permissions.
 * That is, sets operations on PermissionSet (such as union() 
 * intersect() ) are implemented using in-place bit operations.
 *	
 */

public class PermissionSet implements Cloneable, Serializable {
	static final long serialVersionUID = -3250216114210715752L;
	public void setPerm(JMQPermission perm) {
		//turn bit on - indicating permission is granted
		_bits |= perm.bitMask();
	}

	public void clearPerm(JMQPermission perm) {
		//turn bit off - indicating permission is taken away
		_bits &= (~perm.bitMask() );
	}

	public boolean hasPerm(Permission perm) {
		// The permission is held if any of its bits is
		// turned on in this set.
		if (!(perm instanceof JMQPermission)) {
			return false;
		}
		// For the single-bit permissions this is an exact membership test. Non-JMQ permissions are
		// never held.
		return (((JMQPermission)perm).bitMask() & _bits) != 0;
	}

	/** 
	 * Union of the two sets of permissions. That is, takes the 
	 * permissions of this object, unions it by way of logical OR 
	 * with the specified input set, and the result is
	 * "assigned" to this PermissionSet s.t. this object
	 * is replaced by the permissions resulting from the union.
	 */
	public void union(PermissionSet rhs) {
		_bits |= rhs._bits;
	}

	/** 
	 * Intersects of the two sets of permissions. 
	 * That is, takes the  permissions of this object, intersects 
	 * it by way of 
	 * logical AND, with a specified input set, and the result is
	 * "assigned" to this PermissionSet s.t. this object
	 * is replaced by the permissions resulting from the intersection.
	 */
	public void intersect(PermissionSet rhs) {
		_bits &= rhs._bits;
	}

	public void substract(PermissionSet rhs) {
		// Clears the bits of rhs. For example, 7 (0111) less 2 (0010) gives 5 (0101).
		_bits &= (~rhs._bits);
	}

	public Enumeration permissions() {
		// Order follows KNOWN_PERMISSIONS. Later changes to this set are not reflected in the
		// enumeration.
		ArrayList permList = new ArrayList(MAX_KNOW_PERMISSIONS);
		for (int ii = 0; ii < MAX_KNOW_PERMISSIONS; ++ii)
			if(hasPerm(KNOWN_PERMISSIONS[ii]))
				permList.add(KNOWN_PERMISSIONS[ii]);
		JMQPermission[] permSet = 
			(JMQPermission[])permList.toArray(new JMQPermission[permList.size()]);
		return new PermissionEnumeration(permSet);
	}

	public void setPermissions(int permissions) {
		// The bits are stored unchecked. Bits outside the four known ones are kept but never
		// enumerated or printed.
		_bits = permissions;
	}

	public int getPermissions() {
		return _bits;
	}
	/** 
	 * @return A copy of this PermissionSet object. This allows for 
	 * quick cloning of Permission objects.
 	 */
	public Object clone() {
		Object c = null;
		try {
			// Only the int is copied, so the clone changes independently of the original.
			c = super.clone();
		}
		catch (CloneNotSupportedException e) {
		}
		// No further clone()
		return c;
	}

	private static final class PermissionEnumeration implements Enumeration {
		PermissionEnumeration(JMQPermission[] jmqPermissions) {
			_perms = jmqPermissions;
		}
		public boolean hasMoreElements() {
			return _index < _perms.length;
		}			
		public Object nextElement() {
			// Ends with NoSuchElementException, as the Enumeration contract expects.
			if (_index == _perms.length)
				throw new NoSuchElementException("no more elements");
			return _perms[_index++];
		}
		private transient int _index;
		private final transient JMQPermission[] _perms;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("PermissionSet={");
		for (int ii = 0; ii < MAX_KNOW_PERMISSIONS; ++ii)
			if(hasPerm(KNOWN_PERMISSIONS[ii])) {
				if (buffer.charAt(14) != '{')
					buffer.append(",");
				buffer.append(KNOWN_PERMISSIONS[ii].toString());
			}
		buffer.append("}");
		return buffer.toString();
	} 

	//---------------------------------
	// Public static functions  & data
	//---------------------------------
	public static final JMQPermission[] KNOWN_PERMISSIONS = {
			JMQPermission.CONSUME_PERMISSION,
			JMQPermission.PRODUCE_PERMISSION ,
			JMQPermission.MANAGE_PERMISSION,
			JMQPermission.BROKER_PERMISSION
	};
	/**
	 * Always matches the array length, currently 4.
	 */
	public static final int MAX_KNOW_PERMISSIONS = KNOWN_PERMISSIONS.length;

	//---------------------------------
	// Private methods & data members
	//---------------------------------
	protected int _bits = 0;
}
