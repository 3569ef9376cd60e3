/*
 * Keeps users and groups in a message store and mirrors them in memory: _users and _groups map
 * names to principal objects, and _principalNames maps principal numbers back to names so store
 * rows keyed by number, such as memberships, can be resolved. The constructor must load everything
 * before creating the default groups and users, because the defaults are only added when missing
 * from the loaded tables. Multi-step deletes run in one store transaction and put the cached
 * entries back if it fails. New principal numbers come from blocks reserved in the store, and
 * passwords arrive as hex digest strings that are decoded into the stored bytes.
 */
package com.syrorio.jms.server.security;

import com.syrorio.jbroker.util.BytesUtil;
import com.syrorio.jbroker.util.MD5Hash;
import com.syrorio.jms.api.security.JMQPrincipalManager;
import com.syrorio.jms.security.GroupImpl;
import com.syrorio.jms.security.UserImpl;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.Transaction;
import com.syrorio.jms.util.KeylongHashMap;

import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * Default principal manager. Users, groups and group memberships are kept in
 * a message store and cached in memory.
 */
public class DefaultPrincipalManager implements JMQPrincipalManager
{
	private static final boolean _debug = false;

	/**
	 * Numbers reserved per store call in getNextLong; if the store returns N, the manager hands
	 * out N through N+9 before asking again.
	 */
	private static final int PRINCIPAL_NUMBER_CHUNK = 10;

	/**
	 * The default broker user name.
	 */
	public static final String USER_BROKER = "BROKER";

	/**
	 * The default broker password.
	 */
	public static final String PASSWORD_BROKER = "internal";

	private static final MD5Hash _md5Hash = new MD5Hash();

    /**
     * Count of reserved numbers still unused; starting at 0 forces a store reservation on the
     * first getNextLong call.
     */
    private int _availNum = 0;
 
	private long _principalNumCounter;

	private Hashtable _users;

	private Hashtable _groups;

	/**
	 * Shared by users and groups, so a number from the store can be turned into a name and then
	 * looked up in either table.
	 */
	private KeylongHashMap _principalNames;

	private final MessageStore _store;

	public DefaultPrincipalManager(MessageStore store, Properties props)
		throws JMSException
	{
		_store = store;
		// Must run before the defaults below so that createDefaultUserGroup sees existing
		// principals and does not add them twice.
		loadPrincipals();

		// A missing property becomes an empty string, which createDefaultUserGroup treats as no
		// extra broker user.
		String brokerid = props.getProperty("msgsvc.jdbc.user");
		if (brokerid == null)
			brokerid = "";
		String brokerpw = props.getProperty("msgsvc.jdbc.password");
		if (brokerpw == null)
			brokerpw = "";
		createDefaultUserGroup(brokerid, brokerpw);
	}

	/**
	 * Not used right now.
	 */
	public void init(Properties props)
	{
	}

	/**
	 * Return the Principal for a principal name.
	 * 
	 * @return the Principal for a principal name, or null if there is none
	 */
	public synchronized Principal getPrincipal(String name)
		throws JMSException
	{
		if (null == name)
			return null;
		UserImpl user = (UserImpl) _users.get(name);
		if (null != user)
			return user;
		// Users are checked first, so a user shadows a group of the same name; null is returned
		// when neither table has it.
		return (UserImpl) _groups.get(name);
	}

	public synchronized void createUser(String username, String password)
		throws JMSException
	{
		Object obj = _users.get(username);
		if (null != obj)
			throw new JMSException("duplicate name: " + username);

		UserImpl impl;
		// The password is expected as a hex digest string; toBytes turns it into the raw digest
		// that is stored and cached.
		byte[] digest = toBytes(password);
		long key = getNextLong();
		impl = UserImpl.newUser(username, digest, key);
		_store.addPrincipal(key, username, digest);
		_users.put(username, impl);
		_principalNames.put(key, username);
	}

	public synchronized void deleteUser(String username)
		throws JMSException
	{
		// The broker user can never be deleted.
		if (USER_BROKER.equals(username))
			throw new JMSSecurityException("can't delete " + username);

		UserImpl user = (UserImpl) _users.remove(username);
		if (null == user)
			throw new JMSSecurityException("no such user " + username);

		long key = user.getPrincipalNumber();
		// Caches are cleared up front and restored in the catch block; handleException always
		// throws, so the group cleanup below runs only after a commit.
		_principalNames.remove(key);
		Transaction txn = null;
		long[] groupKeys = null;
		try
		{
			txn = _store.getTransaction();
			// Group numbers are read before the membership rows are removed in the same
			// transaction, so the cached groups can still be found afterwards.
			groupKeys = _store.getGroupsForUser(txn, key);
			_store.removeUserMembership(txn, key);
			_store.removePrincipal(txn, key);
			txn.commit();
		}
		catch (Throwable ex)
		{
			_users.put(username, user);
			_principalNames.put(key, username);
			handleException(txn, ex);
		}
		if (null != groupKeys && groupKeys.length > 0)
		{
			GroupImpl impl = null;
			String groupName = null;
			for (int i = 0; i < groupKeys.length; i++)
			{
				// Each group number is turned into a name through _principalNames to find the
				// cached group that still lists the user.
				groupName = (String) _principalNames.get(groupKeys[i]);
				impl = (GroupImpl) _groups.get(groupName);
				impl.removeMember(user);
			}
		}
	}

	public synchronized void updatePassword(String username, String newpassword)
		throws JMSException
	{
		UserImpl user = (UserImpl) _users.get(username);
		if (null == user)
			throw new JMSException("no such user: " + username);
		byte[] digest = toBytes(newpassword);
		user.setDigest(digest);
		// The cached digest is changed before the store write, so a store failure leaves the new
		// digest in memory only.
		_store.updateDigest(user.getPrincipalNumber(), digest);
	}

	public synchronized String[] listAllUsers()
		throws JMSException
	{
		int i = 0;
		String[] userNames = new String[_users.size()];
		for (Iterator itr = _users.keySet().iterator(); itr.hasNext();)
		{
			userNames[i++] = (String) itr.next();
		}
		return userNames;
	}

	public synchronized void createGroup(String groupname)
		throws JMSException
	{
		Object obj = _groups.get(groupname);
		if (null != obj)
			throw new JMSException("duplicate name: " + groupname);

		long key = getNextLong();
		GroupImpl impl = GroupImpl.newGroup(groupname, key);
		// Groups are stored without a digest, using the two-argument addPrincipal.
		_store.addPrincipal(key, groupname);
		_groups.put(groupname, impl);
		_principalNames.put(key, groupname);
	}

	public synchronized void deleteGroup(String groupname)
		throws JMSException
	{
		GroupImpl group = (GroupImpl) _groups.remove(groupname);
		if (null == group)
			throw new JMSSecurityException("no such group " + groupname);

		long key = group.getPrincipalNumber();
		_principalNames.remove(key);

		Transaction txn = null;
		try
		{
			txn = _store.getTransaction();
			_store.removeGroupMembership(txn, key);
			_store.removePrincipal(txn, key);
			txn.commit();
		}
		catch (Throwable ex)
		{
			_groups.put(groupname, group);
			_principalNames.put(key, groupname);
			handleException(txn, ex);
		}
	}

	public synchronized boolean isGroup(String name)
		throws JMSException
	{
		// Because getPrincipal checks users first, a name held by both a user and a group reports
		// false.
		return getPrincipal(name) instanceof Group;
	}

	public synchronized void addPrincipalToGroup(String username,
		String groupname)
		throws JMSException
	{
		UserImpl user = (UserImpl) _users.get(username);
		GroupImpl group = (GroupImpl) _groups.get(groupname);
		// A false result from addMember fails the call without touching the store; the store row
		// is written only after the in-memory change succeeds.
		if (null == group || null == user
			|| !group.addMember(((UserImpl) user)))
		{
			throw new JMSSecurityException("failed to add member " + username
				+ " to group " + groupname);
		}
		_store.addMember(group.getPrincipalNumber(), user.getPrincipalNumber());
	}

	public synchronized void removePrincipalFromGroup(String username,
		String groupname)
		throws JMSException
	{
		GroupImpl group = (GroupImpl) _groups.get(groupname);
		UserImpl user = (UserImpl) _users.get(username);
		if (null == group || null == user
			|| !group.removeMember(((UserImpl) user)))
		{
			throw new JMSSecurityException("failed to remove member " + username
				+ " from group " + groupname);
		}
		_store.removeMember(group.getPrincipalNumber(), user.getPrincipalNumber());
	}

	public synchronized String[] listGroupMembers(String groupname)
		throws JMSException
	{
		Principal group = getPrincipal(groupname);
		// An unknown name yields null, which also fails the instanceof check and raises the same
		// exception.
		if (!(group instanceof Group))
			throw new JMSSecurityException(groupname + " is not a group");

		Principal principal;
		Enumeration enumeration = ((Group) group).members();
		ArrayList names = new ArrayList();
		while (enumeration.hasMoreElements())
		{
			principal = (Principal) enumeration.nextElement();
			names.add(principal.getName());
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	public synchronized String[] listAllGroups()
		throws JMSException
	{
		int i = 0;
		String[] names = new String[_groups.size()];
		for (Iterator itr = _groups.keySet().iterator(); itr.hasNext();)
		{
			names[i++] = (String) itr.next();
		}
		return names;
	}

	public synchronized byte[] getDigest(String name)
	{
		UserImpl user = (UserImpl) _users.get(name);
		// Returns null for unknown names and for group names, since only _users is consulted.
		return null == user ? null : user.getDigest();
	}

	/**
	 * Load users, groups and group memberships from the store into hashtables.
	 * 
	 * @exception StoreException
	 *              if an error occurs during the load operation
	 */
	private void loadPrincipals()
		throws StoreException
	{
		Transaction txn = null;
		ArrayList users = null;
		ArrayList groups = null;
		ArrayList memberships = null;
		try
		{
			txn = _store.getTransaction();
			users = _store.getAllUsers(txn);
			groups = _store.getAllGroups(txn);
			// All three lists are read in one transaction; on failure handleException rolls back
			// and rethrows, so the code below only runs with every list loaded.
			memberships = _store.getGroupMemberships(txn);
			txn.commit();
		}
		catch (Throwable ex)
		{
			handleException(txn, ex);
		}

		// user
		int size = users.size();
		// default to 20 if there are no users
		int initCap = (size == 0 ? 20 : size * 4 / 3);
		_users = new Hashtable(initCap);
		// Five extra slots because group numbers are added to this map as well.
		_principalNames = new KeylongHashMap(initCap + 5); // users + groups
		setupPrincipals(_users, _principalNames, users);

		// groups
		size = groups.size();
		initCap = (size == 0 ? 5 : size * 4 / 3);
		_groups = new Hashtable(initCap);
		setupPrincipals(_groups, _principalNames, groups);

		// setup group members
		GroupImpl group;
		UserImpl user;
		String groupName;
		String userName;
		long[] keys = null;
		for (Iterator iter = memberships.iterator(); iter.hasNext();)
		{
			// Each membership is a pair of numbers, group first and user second, resolved to names
			// through _principalNames before the cached objects are linked.
			keys = (long[]) iter.next();
			groupName = (String) _principalNames.get(keys[0]);
			group = (GroupImpl) _groups.get(groupName);
			userName = (String) _principalNames.get(keys[1]);
			user = (UserImpl) _users.get(userName);
			group.addMember(user);
		}
	}

	private synchronized void setupPrincipals(Hashtable h, KeylongHashMap h2,
		ArrayList principals)
	{
		Iterator itr;
		UserImpl user;
		if (null == principals || principals.size() == 0)
			return;
		long key;
		for (itr = principals.iterator(); itr.hasNext();)
		{
			// Group lists also pass through here, so group entries are read through the UserImpl
			// type as well.
			user = (UserImpl) itr.next();
			h.put(user.getName(), user);
			key = user.getPrincipalNumber();
			h2.put(key, user.getName());
		}
	}

	// hands out principal numbers, reserving them from the store in chunks
	private synchronized long getNextLong()
		throws StoreException
	{
		if (_availNum <= 0)
		{
			// The counter restarts at the id the store returns and the local count is refilled to
			// a full block.
			_principalNumCounter = _store.getNextUniqueID(PRINCIPAL_NUMBER_CHUNK, 5);
			_availNum = PRINCIPAL_NUMBER_CHUNK;
		}
		_availNum--;
		return _principalNumCounter++;
	}

	private static void handleException(Transaction txn, Throwable ex)
		throws StoreException
	{
		if (txn != null)
		{
			try
			{
				// A failed rollback is ignored so the caller sees the original error.
				txn.rollback();
			}
			catch (Throwable t)
			{}
		}
		if (ex instanceof StoreException)
			throw (StoreException) ex;
		// Anything that is not a StoreException is wrapped, so this method always ends by
		// throwing.
		throw new StoreException(ex);
	}

	// -----------------------------------------------------------------
	// hex string to byte array mapping.
	// -----------------------------------------------------------------
	private static byte[] toBytes(String s)
	{
		// Two hex characters make one byte, e.g. "0aFF" gives {0x0A, 0xFF}; a trailing odd
		// character is ignored.
		byte[] a = new byte[s.length() / 2];
		int idx = 0;
		for (int i = 0; i < a.length; i++)
		{
			a[i] = nibble(s.charAt(idx++), true);
			a[i] |= nibble(s.charAt(idx++), false);
		}
		return a;
	}

	private static final byte nibble(char c, boolean highNibble)
	{
		int i = (c);
		if (i >= '0' && i <= '9')
		{
			i -= '0';
		}
		else if (i >= 'a' && i <= 'f')
		{
			i = i - 'a' + 10;
		}
		else if (i >= 'A' && i <= 'F')
		{
			i = i - 'A' + 10;
		}
		// The high flag shifts the digit into the upper four bits so that toBytes can OR the low
		// digit into the same byte.
		return (byte) (highNibble ? (i << 4) & 0xF0 : i & 0xF);
	}

	// default users and groups
	// password = hex MD5 digest of realm, name and password
	private void createDefaultUserGroup(String brokerid, String brokerpw)
		throws JMSException
	{
		GroupImpl group;
		long key;
		String tempName = "WORLD";
		// Each default is created only when missing, so building a manager again on the same store
		// adds nothing.
		if (_groups.get(tempName) == null)
		{
			key = getNextLong();
			group = GroupImpl.newGroup(tempName, key);
			_store.addPrincipal(key, tempName);
			_groups.put(tempName, group);
			_principalNames.put(key, tempName);
		}
		tempName = "ADMINISTRATORS";
		if (_groups.get(tempName) == null)
		{
			key = getNextLong();
			group = GroupImpl.newGroup(tempName, key);
			_store.addPrincipal(key, tempName);
			_groups.put(tempName, group);
			_principalNames.put(key, tempName);
		}
		
		tempName = USER_BROKER;
		if (_users.get(tempName) == null)
		{
			// digest returns a hex string, the format createUser expects for its password
			// argument.
			createUser(tempName, digest(tempName, PASSWORD_BROKER));
		}
		tempName = "ANONYMOUS";
		// An existing ANONYMOUS group is deleted so that the name can exist as a user with a null
		// digest.
		if (_groups.get(tempName) != null)
		{
			deleteGroup(tempName);
		}
		if (_users.get(tempName) == null)
		{
			key = getNextLong();
			UserImpl user = UserImpl.newUser(tempName, null, key);
			_store.addPrincipal(key, tempName, null);
			_users.put(tempName, user);
			_principalNames.put(key, tempName);
		}
		// The configured broker id becomes a user in ADMINISTRATORS; nothing happens when it is
		// empty or the user already exists, and then membership is not added again.
		if (brokerid.length() > 0 && _users.get(brokerid) == null)
		{
			createUser(brokerid, digest(brokerid, brokerpw));
			addPrincipalToGroup(brokerid, "ADMINISTRATORS");
		}
	}

	private String digest(String username, String password)
	{
		String[] values = { "JMQRealm", username, password };
		// The hash covers realm, name and password in that order and is hex-encoded so it can go
		// through createUser and toBytes.
		byte[] hash = _md5Hash.computeHash(values);
		byte[] newhash = BytesUtil.toHexBytes(hash);
		return new String(newhash);
	}
}
