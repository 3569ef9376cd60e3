/*
 * Wraps another JMQSecurityAdmin and forwards every call to it, returning its results unchanged.
 * After a change to ACLs, users, passwords, groups or group membership returns from the delegate,
 * the same change is reported to the ClusterListener if one was given. Reads and factory calls
 * only forward. Because the delegate runs first, a change that throws is never announced to the
 * cluster.
 */
package com.syrorio.jms.server;

import com.syrorio.jms.api.admin.JMQSecurityAdmin;
import com.syrorio.jms.cluster.ClusterListener;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;

import javax.jms.JMSException;

public class BrokerSecurity implements JMQSecurityAdmin {

    /**
     * Performs all of the real security work; the class holds no state besides this reference and
     * the listener.
     */
    private final JMQSecurityAdmin _delegate;
    /**
     * May be null, in which case changes are applied through the delegate without any cluster
     * notification.
     */
    private final ClusterListener _clusterListener;

    public BrokerSecurity(JMQSecurityAdmin security, ClusterListener listener) {
		_delegate = security;
		_clusterListener = listener;
    }

    public Permission getConsumePermission() throws RemoteException, JMSException {
    	return _delegate.getConsumePermission();
    }

    public Permission getProducePermission() throws RemoteException, JMSException {
    	return _delegate.getProducePermission();
    }
    
    public Permission getManagePermission() throws RemoteException, JMSException {
    	return _delegate.getManagePermission();
    }

    public Acl newAcl() throws RemoteException, JMSException {
    	return _delegate.newAcl();
    }

    /**
     * The delegate call comes first so that only an ACL stored without an exception is announced,
     * and the listener gets the same name and Acl object.
     */
    public void createAcl(String name, Acl ACL) throws RemoteException, JMSException {
    	_delegate.createAcl(name, ACL);
		if (_clusterListener != null)
		    _clusterListener.notifyCreateAcl(name, ACL);
    }
    
    public void deleteAcl(String name) throws RemoteException, JMSException {
    	_delegate.deleteAcl(name);
		if (_clusterListener != null)
		    _clusterListener.notifyDeleteAcl(name);
    }
    
    public Acl getAcl(String name) throws RemoteException, JMSException {
    	return _delegate.getAcl(name);
    }
    
    /**
     * Reported to the listener as a modification, passing along the same name and Acl the delegate
     * received.
     */
    public void updateAcl(String name, Acl ACL) throws RemoteException, JMSException {
    	_delegate.updateAcl(name, ACL);
		if (_clusterListener != null)
		    _clusterListener.notifyModifyAcl(name, ACL);
    }
    
    public String[] getAllAclNames() throws RemoteException, JMSException {
    	return _delegate.getAllAclNames();
    }
    
    public AclEntry newAclEntry() throws RemoteException, JMSException {
    	return _delegate.newAclEntry();
    }
    
    public Principal getPrincipal(String name) throws RemoteException, JMSException {
    	return _delegate.getPrincipal(name);
    }

    /**
     * The listener receives the password exactly as given here, together with the user name.
     */
    public void createUser(String name, String password) throws RemoteException, JMSException {
    	_delegate.createUser(name, password);
		if (_clusterListener != null)
		    _clusterListener.notifyCreateUser(name, password);
    }
    
    public void deleteUser(String name) throws RemoteException, JMSException {
    	_delegate.deleteUser(name);
		if (_clusterListener != null)
		    _clusterListener.notifyDeleteUser(name);
    }
    
    /**
     * A password change is announced through notifyModifyUser with the new password.
     */
    public void updatePassword(String name, String password) throws RemoteException, JMSException {
    	_delegate.updatePassword(name, password);
		if (_clusterListener != null)
		    _clusterListener.notifyModifyUser(name, password);
    }
    
    public String[] listAllUsers() throws RemoteException, JMSException {
    	return _delegate.listAllUsers();
    }

    public void createGroup(String gname) throws RemoteException, JMSException {
    	_delegate.createGroup(gname);
		if (_clusterListener != null)
		    _clusterListener.notifyCreateGroup(gname);
    }
    
    public void deleteGroup(String gname) throws RemoteException, JMSException {
    	_delegate.deleteGroup(gname);
		if (_clusterListener != null)
		    _clusterListener.notifyDeleteGroup(gname);
    }
    
    public boolean isGroup(String gname) throws RemoteException, JMSException {
    	return _delegate.isGroup(gname);
    }

    /**
     * The listener takes the principal name first and the group name second, the reverse of this
     * method's parameters, so the arguments are swapped on the way through.
     */
    public void addPrincipalToGroup(String gname, String pname) throws RemoteException, JMSException {
    	_delegate.addPrincipalToGroup(gname, pname);
		if (_clusterListener != null)
		    _clusterListener.notifyAddPrincipalToGroup(pname, gname);
    }
    
    /**
     * Same swap as for adding: principal first, group second in the notification.
     */
    public void removePrincipalFromGroup(String gname, String pname) throws RemoteException, JMSException {
    	_delegate.removePrincipalFromGroup(gname, pname);
		if (_clusterListener != null)
		    _clusterListener.notifyRemovePrincipalFromGroup(pname, gname);
    }

    public String[] listGroupMembers(String gname) throws RemoteException, JMSException {
    	return _delegate.listGroupMembers(gname);
    }
    
    public String[] listAllGroups() throws RemoteException, JMSException {
    	return _delegate.listAllGroups();
    }
}
