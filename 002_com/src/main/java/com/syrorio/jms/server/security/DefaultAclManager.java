package com.syrorio.jms.server.security;

import com.syrorio.jms.api.security.JMQAclManager;
import com.syrorio.jms.api.security.JMQPrincipalManager;
import com.syrorio.jms.security.AclEntryImpl;
import com.syrorio.jms.security.AclImpl;
import com.syrorio.jms.security.JMQPermission;
import com.syrorio.jms.security.PermissionSet;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.Util;
import com.syrorio.jms.util.KeylongHashMap;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * Default ACL manager keeping ACL information in a message store. Static
 * methods are provided here for command utility to create default ACLs into a
 * store.
 */
public class DefaultAclManager implements JMQAclManager
{
	private static final boolean _debug = false;

	private static final int PRINCIPAL_NUMBER_CHUNK = 10;
 
    private int _availNum = 0;

	private long _aclNumCounter;

	private final MessageStore _store;

	private final Principal _admin;

	private final KeylongHashMap _aclsNum;

	private final HashMap _aclsName;

	private final PermissionSet _defPermSet;

	public DefaultAclManager(JMQPrincipalManager pm, MessageStore store, Properties props)
		throws JMSException
	{
		_store = store;
		_admin = pm.getPrincipal("ADMINISTRATORS");
		_aclsNum = new KeylongHashMap();
		_aclsName = new HashMap();

		_defPermSet = new PermissionSet();
		_defPermSet.setPerm(JMQPermission.CONSUME_PERMISSION);
		_defPermSet.setPerm(JMQPermission.PRODUCE_PERMISSION);
		ArrayList aclList = _store.getAllAcls();
		if (null != aclList && aclList.size() > 0)
		{
			Iterator itr = aclList.iterator();
			byte[] bytes;
			while (itr.hasNext())
			{
				bytes = (byte[]) itr.next();
				AclImpl acl = (AclImpl) Util.bytesToObject(bytes);
				_aclsNum.put(acl.getNumber(), acl);
				_aclsName.put(acl.getName(), acl);
			}
		}
		createDefaultAcl(pm);
	}

	/**
	 * Not used.
	 */
	public void init(Properties props)
	{
	}

	/**
	 * Return the Permission object for one of the hardcoded permission names.
	 * <p>
	 * 
	 * @param harcodedPermission
	 *          CONSUME_PERMISSION, PRODUCE_PERMISSION or MANAGE_PERMISSION
	 * @return the matching permission
	 * @throws JMSException
	 *           if the permission name is unknown.
	 */
	public Permission getPermission(String harcodedPermission)
		throws JMSException
	{
		if ("CONSUME_PERMISSION".equals(harcodedPermission))
			return JMQPermission.CONSUME_PERMISSION;
		else if ("PRODUCE_PERMISSION".equals(harcodedPermission))
			return JMQPermission.PRODUCE_PERMISSION;
		else if ("MANAGE_PERMISSION".equals(harcodedPermission))
			return JMQPermission.MANAGE_PERMISSION;
		throw new JMSSecurityException("unknown permission: "
			+ harcodedPermission);
	}

	/**
	 * Create a new uninitialized ACL object.
	 * <p>
	 * 
	 * @throws JMSSecurityException
	 *           if any errors occur.
	 */
	public synchronized Acl newAcl()
		throws JMSException
	{
		return new AclImpl(_admin);
	}

	/**
	 * Create a new ACL.
	 * <p>
	 * 
	 * @param aclName
	 *          the ACL name
	 * @throws JMSSecurityException
	 *           if any errors occur.
	 */
	public synchronized void createAcl(String aclName, Acl acl)
		throws JMSException
	{
		AclImpl impl = (AclImpl) acl;
		impl.setOwner(_admin);
		try
		{
			impl.setName(_admin, aclName);
		}
		catch (NotOwnerException ex)
		{
			JMSException jex = new JMSException("unexpected error");
			jex.setLinkedException(ex);
			throw jex;
		}

		try
		{
			long num = getNextLong();
			impl.setNumber(num);
			_store.addAcl(num, aclName, Util.objectToBytes(impl));
			_aclsNum.put(num, acl);
			_aclsName.put(aclName, acl);
		}
		catch (Exception ex)
		{
			JMSSecurityException jex = new JMSSecurityException("unexpected error");
			jex.setLinkedException(ex);
			throw jex;
		}
	}

	/**
	 * Delete an existing ACL.
	 * <p>
	 * 
	 * @param aclName
	 *          the ACL name
	 * @throws JMSSecurityException
	 *           if any errors occur.
	 */
	public synchronized void deleteAcl(String aclName)
		throws JMSException
	{
		AclImpl acl = (AclImpl) getAcl(aclName);
		if (null == acl)
			throw new JMSSecurityException("unknown ACL: " + aclName);
		long key = acl.getNumber();
		acl = (AclImpl) _aclsNum.remove(key);
		_aclsName.remove(acl.getName());

		_store.removeAcl(key);
	}

	/**
	 * Get an ACL for a given ACL name.
	 * <p>
	 * 
	 * @param aclName
	 *          the ACL name
	 * @return corresponding ACL object
	 * @throws JMSSecurityException
	 *           if any errors occur.
	 */
	public synchronized Acl getAcl(String aclName)
		throws JMSException
	{
		byte[] data = null;
		AclImpl acl = (AclImpl) _aclsName.get(aclName);
		if (null != acl)
			return acl;

		try
		{
			data = _store.getAcl(aclName);
			if (null == data)
				return null;
			acl = (AclImpl) Util.bytesToObject(data);
			_aclsNum.put(acl.getNumber(), acl);
			_aclsName.put(aclName, acl);
			return acl;
		}
		catch (Exception ex)
		{
			JMSSecurityException jex = new JMSSecurityException("unexpected error");
			jex.setLinkedException(ex);
			throw jex;
		}
	}

	/**
	 * Update an existing ACL.
	 * <p>
	 * 
	 * @param aclName
	 *          the ACL name
	 * @param acl
	 *          new ACL object
	 * @throws JMSSecurityException
	 *           if any errors occur.
	 */
	public synchronized void updateAcl(String aclName, Acl acl)
		throws JMSException
	{
		AclImpl impl = (AclImpl) acl;
		impl.setOwner(_admin);
		try
		{
			impl.setName(_admin, aclName);
		}
		catch (NotOwnerException ex)
		{
			JMSException jex = new JMSException("unexpected error");
			jex.setLinkedException(ex);
			throw jex;
		}

		AclImpl curAcl = (AclImpl) getAcl(aclName);
		if (null == curAcl)
			throw new JMSSecurityException("unknown ACL: " + aclName);
		impl.setNumber(curAcl.getNumber());
		try
		{
			long key = impl.getNumber();
			_store.updateAcl(key, Util.objectToBytes(impl));
			_aclsNum.put(key, acl);
			_aclsName.put(acl.getName(), acl);
		}
		catch (Exception ex)
		{
			JMSSecurityException jex = new JMSSecurityException("unexpected error");
			jex.setLinkedException(ex);
			throw jex;
		}
	}

	public synchronized String[] getAllAclNames()
		throws JMSException
	{
		return (String[]) _aclsName.keySet().toArray(
			new String[_aclsName.size()]);
	}

	/**
	 * Create a new uninitialized ACL entry object.
	 * <p>
	 * 
	 * @throws JMSSecurityException
	 *           if any errors occur.
	 */
	public synchronized AclEntry newAclEntry()
		throws JMSException
	{
		return new AclEntryImpl(new PermissionSet());
	}

	// hands out ACL numbers, reserving them from the store in chunks
	private long getNextLong()
		throws StoreException
	{
		if (_availNum <= 0)
		{
			_aclNumCounter = _store.getNextUniqueID(PRINCIPAL_NUMBER_CHUNK, 5);
			_availNum = PRINCIPAL_NUMBER_CHUNK;
		}
		_availNum--;
		return _aclNumCounter++;
	}

	// default access controls
	public static void createDefaultAcl(MessageStore store, Properties props)
		throws JMSException
	{
		try
		{
			DefaultPrincipalManager pm = new DefaultPrincipalManager(store, props);
			DefaultAclManager acm = new DefaultAclManager(pm, store, props);
			acm.createDefaultAcl(pm);
		}
		catch (StoreException ex)
		{
			throw new SecurityException(ex.getMessage());
		}
	}

	private void createDefaultAcl(JMQPrincipalManager pm)
		throws JMSException
	{
		try
		{
			if (_aclsName.get("DEFAULT_ACL") == null)
			{
				Principal everyone = pm.getPrincipal("WORLD");
				AclImpl world = new AclImpl(everyone);
				String defaultName = "DEFAULT_ACL";
				world.setName(everyone, defaultName);
				long key = 0; // default ACL number is always 0
				world.setNumber(key);
				AclEntryImpl entry = new AclEntryImpl(everyone, _defPermSet);
				world.addEntry(everyone, entry);
				_store.addAcl(key, defaultName, Util.objectToBytes(world));
				_aclsNum.put(key, world);
				_aclsName.put(defaultName, world);
			}

			if (_aclsName.get("broker") == null)
			{
				Principal broker = pm.getPrincipal("BROKER");
				AclImpl ba = new AclImpl(broker);
				ba.setName(broker, "broker");
				long key = getNextLong();
				ba.setNumber(key);
				PermissionSet perms = new PermissionSet();
				perms.setPerm(JMQPermission.BROKER_PERMISSION);
				perms.setPerm(JMQPermission.CONSUME_PERMISSION);
				AclEntryImpl entry = new AclEntryImpl(broker, perms);
				ba.addEntry(broker, entry);
				_store.addAcl(key, "broker", Util.objectToBytes(ba));
				_aclsNum.put(key, ba);
				_aclsName.put("broker", ba);
			}

		}
		catch (Exception ex)
		{
			JMSSecurityException jex = new JMSSecurityException(
				"failed to create default ACLs");
			jex.setLinkedException(ex);
			throw jex;
		}
	}
}
