/*
 * Forwards almost every security admin call unchanged to a delegate. There are two exceptions.
 * createUser and updatePassword pass the delegate a digest of a fixed realm label, the user name
 * and the password in place of the plain password. The three permission getters return fixed
 * JMQPermission constants without calling the delegate at all.
 */
package com.syrorio.jms.core;

import com.syrorio.jbroker.util.BytesUtil;
import com.syrorio.jbroker.util.MD5Hash;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;
import com.syrorio.jms.security.JMQPermission;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;

import javax.jms.JMSException;

public class JMQSecurityAdminWrapper implements JMQSecurityAdmin {
	private final JMQSecurityAdmin _delegate;
	/**
	 * One hash object per wrapper serves every digest call on it.
	 */
	private final MD5Hash _md5Hash = new MD5Hash();

	public JMQSecurityAdminWrapper(JMQSecurityAdmin delegate) {
		_delegate = delegate;
	}

	/**
	 * This and the other two permission getters never reach the delegate, so they succeed even if
	 * the delegate cannot be reached.
	 */
	public Permission getConsumePermission() throws RemoteException,
			JMSException {
		return JMQPermission.CONSUME_PERMISSION;
	}

	public Permission getProducePermission() throws RemoteException,
			JMSException {
		return JMQPermission.PRODUCE_PERMISSION;
	}

	public Permission getManagePermission() throws RemoteException,
			JMSException {
		return JMQPermission.MANAGE_PERMISSION;
	}

	public Acl newAcl() throws RemoteException, JMSException {
		return _delegate.newAcl();
	}

	public void createAcl(String aclName, Acl acl) throws RemoteException,
			JMSException {
		_delegate.createAcl(aclName, acl);
	}

	public void deleteAcl(String aclName) throws RemoteException, JMSException {
		_delegate.deleteAcl(aclName);
	}

	public Acl getAcl(String aclName) throws RemoteException, JMSException {
		return _delegate.getAcl(aclName);
	}

	public void updateAcl(String aclName, Acl acl) throws RemoteException,
			JMSException {
		_delegate.updateAcl(aclName, acl);
	}

	public String[] getAllAclNames() throws RemoteException, JMSException {
		return _delegate.getAllAclNames();
	}

	public AclEntry newAclEntry() throws RemoteException, JMSException {
		return _delegate.newAclEntry();
	}

	public Principal getPrincipal(String name) throws RemoteException,
			JMSException {
		return _delegate.getPrincipal(name);
	}

	public void createUser(String userName, String password)
			throws RemoteException, JMSException {
		// The delegate only ever receives the digest, never the plain password.
		_delegate.createUser(userName, digest(userName, password));
	}

	public void deleteUser(String userName) throws RemoteException,
			JMSException {
		_delegate.deleteUser(userName);
	}

	public void updatePassword(String userName, String newPassword)
			throws RemoteException, JMSException {
		// The user name is part of the digest input, so the stored value depends on the user as
		// well as on the new password.
		_delegate.updatePassword(userName, digest(userName, newPassword));
	}

	public String[] listAllUsers() throws RemoteException, JMSException {
		return _delegate.listAllUsers();
	}

	public void createGroup(String groupName) throws RemoteException,
			JMSException {
		_delegate.createGroup(groupName);
	}

	public void deleteGroup(String groupName) throws RemoteException,
			JMSException {
		_delegate.deleteGroup(groupName);
	}

	public boolean isGroup(String name) throws RemoteException, JMSException {
		return _delegate.isGroup(name);
	}

	public void addPrincipalToGroup(String groupName, String name)
			throws RemoteException, JMSException {
		_delegate.addPrincipalToGroup(groupName, name);
	}

	public void removePrincipalFromGroup(String groupName, String name)
			throws RemoteException, JMSException {
		_delegate.removePrincipalFromGroup(groupName, name);
	}

	public String[] listGroupMembers(String groupName) throws RemoteException,
			JMSException {
		return _delegate.listGroupMembers(groupName);
	}

	/**
	 * Hashes the realm label, the user name and the password, in that order, with
	 * MD5Hash.computeHash, then turns the result into a String through BytesUtil.toHexBytes. The
	 * same order must be kept wherever stored values are compared.
	 */
	private String digest(String userName, String newPassword) {
		MD5Hash md5 = _md5Hash;
		byte[] digestBytes = md5.computeHash(
			new String[] {"JMQRealm", userName, newPassword});
		return new String(BytesUtil.toHexBytes(digestBytes));
	}

	public String[] listAllGroups() throws RemoteException, JMSException {
		return _delegate.listAllGroups();
	}
}
