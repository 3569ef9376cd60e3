/*
 * Builds the principal manager and ACL manager from configuration, then serves the security admin
 * interface by forwarding each call to one of them. Property msgsvc.security.manager names a
 * principal manager class and msgsvc.security.authorization names an ACL manager class. When a
 * property is absent, a default implementation built on the message store is used.
 * hasAdminPrivilege grants administrator rights by membership in the ADMINISTRATORS group.
 */
package com.syrorio.jms.server;

import com.syrorio.jms.api.admin.JMQSecurityAdmin;
import com.syrorio.jms.api.security.JMQAclManager;
import com.syrorio.jms.api.security.JMQPrincipalManager;
import com.syrorio.jms.server.security.DefaultAclManager;
import com.syrorio.jms.server.security.DefaultPrincipalManager;
import com.syrorio.jms.store.MessageStore;

import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Properties;

import javax.jms.JMSException;

public class JMQSecurityAdminImpl implements JMQSecurityAdmin 
{
	/**
	 * Both managers are fixed at construction and never replaced.
	 */
	private final JMQAclManager _aclsManager;
	private final JMQPrincipalManager _principalMgr;
	
	/**
	 * The principal manager is built first because the default ACL manager is given it. A named
	 * class is loaded with Class.forName, needs a public no-argument constructor and then receives
	 * the same properties through init. Any failure, including a class that does not implement the
	 * expected interface, is rethrown as a JMSException that links the cause.
	 */
	public JMQSecurityAdminImpl(MessageStore store, Properties props) throws JMSException
	{
	    String principalMgrClass = (String)props.getProperty("msgsvc.security.manager");
	    if (principalMgrClass != null) {
	        try {
    	        _principalMgr = (JMQPrincipalManager)Class.forName(principalMgrClass).newInstance();
    	        _principalMgr.init(props);
	        }catch(Exception e) {
	            JMSException jmse = new JMSException("failed to instantiate " + principalMgrClass);
	            jmse.setLinkedException(e);
	            throw jmse;
	        }
	    }
	    else {
	        _principalMgr = new DefaultPrincipalManager(store, props);
	    }
	    
	    String aclMgrClass = (String)props.getProperty("msgsvc.security.authorization");
	    if (aclMgrClass != null) {
	        try {
    	        _aclsManager = (JMQAclManager)Class.forName(aclMgrClass).newInstance();
    	        _aclsManager.init(props);
	        }catch(Exception e) {
	            JMSException jmse = new JMSException("failed to instantiate " + aclMgrClass);
	            jmse.setLinkedException(e);
	            throw jmse;
	        }		    
	    }
	    else {
	        // Receives _principalMgr, which is already assigned at this point whichever branch
	        // built it.
	        _aclsManager = new DefaultAclManager(_principalMgr, store, props);
	    }
	}
		
	public JMQAclManager getAclManager()
	{
	    return _aclsManager;
	}
	
	public JMQPrincipalManager getPrincipalManager()
	{
	    return _principalMgr;
	}
	
	   /*-- Permission interface --*/
    public Permission getConsumePermission() throws RemoteException, JMSException
    {
        // Permissions are looked up in the ACL manager by fixed names, so what comes back depends
        // on that manager.
        return _aclsManager.getPermission("CONSUME_PERMISSION");
    }

    public Permission getProducePermission() throws RemoteException, JMSException
    {
        return _aclsManager.getPermission("PRODUCE_PERMISSION");
    }       
        
    public Permission getManagePermission() 
    	throws RemoteException, JMSException
    {
        return _aclsManager.getPermission("MANAGE_PERMISSION");
    }                    
    /*-- Permission interface ends --*/

    /*-- ACL interface --*/
    public Acl newAcl() throws RemoteException, JMSException
    {
        // This and the ACL methods below pass their arguments unchanged to the ACL manager and add
        // no checks of their own.
        return _aclsManager.newAcl();
    }             
    
        public void createAcl(String aclName, Acl acl) throws JMSException
    {
        _aclsManager.createAcl(aclName, acl);
    }               
        public void deleteAcl(String aclName) throws JMSException
    {
        _aclsManager.deleteAcl(aclName);
    }            
    
        public Acl getAcl(String aclName) throws RemoteException, JMSException
    {
        return _aclsManager.getAcl(aclName);
    }                
    
        public void updateAcl(String aclName, Acl acl) throws JMSException
    {
        _aclsManager.updateAcl(aclName, acl);
    }               
        public String[] getAllAclNames() throws RemoteException, JMSException
    {
        return _aclsManager.getAllAclNames();
    }                   
    
    public AclEntry newAclEntry() throws RemoteException, JMSException
    {
        return _aclsManager.newAclEntry();
    }    

        
    /*-- ACL interface ends --*/

    /*-- Principal interface --*/
    public Principal getPrincipal(String name) throws RemoteException, JMSException
    {
        // Principal lookup goes straight to the principal manager.
        return _principalMgr.getPrincipal(name);
    }
    /*-- Principal interface ends --*/

    /*-- Admin interface --*/
    public void createUser(String name, String password) throws JMSException
    {
        // User and group administration below forwards unchanged to the principal manager, which
        // decides how duplicates or unknown names are handled.
        _principalMgr.createUser(name, password);
    }          
    
    public void deleteUser(String name) throws JMSException
    {
        _principalMgr.deleteUser(name);
    }         
    
    public void updatePassword(String name, String newPassword) throws JMSException
    {
        _principalMgr.updatePassword(name, newPassword);
    }    
    
    public String[] listAllUsers() throws RemoteException, JMSException
    {
        return _principalMgr.listAllUsers();
    }               
    
    public  void createGroup(String name) throws JMSException
    {
        _principalMgr.createGroup(name);
    }       
    
    public void deleteGroup(String name) throws JMSException
    {
        _principalMgr.deleteGroup(name);
    }   
    
    public boolean isGroup(String name) throws RemoteException, JMSException
    {
        return _principalMgr.isGroup(name);
    }   
    
    public void addPrincipalToGroup(String name, String groupName) throws JMSException
    {
        _principalMgr.addPrincipalToGroup(name, groupName);
    }           
    
    public void removePrincipalFromGroup(String name, String groupName) throws JMSException
    {
        _principalMgr.removePrincipalFromGroup(name, groupName);
    }            
    
    public String[] listGroupMembers(String groupName) throws RemoteException, JMSException
    {
        return _principalMgr.listGroupMembers(groupName);
    }               
    
    public String[] listAllGroups() throws RemoteException, JMSException
    {
        return _principalMgr.listAllGroups();
    }       
    

    /*-- Admin interface ends --*/
    
    
    boolean hasAdminPrivilege(Principal p) throws JMSException
	{
	    // Any exception from the lookup becomes a JMSException with the cause linked, including a
	    // ClassCastException when the principal is not a Group. A missing group raises an
	    // unchecked RuntimeException instead, which callers catching only JMSException will not
	    // handle.
	    Group g = null;
	    try {
    	    g = (Group)_principalMgr.getPrincipal("ADMINISTRATORS");
	    } catch (Exception e) {
	        JMSException jmse = new JMSException("failed to retrieve " + "ADMINISTRATORS");
	        jmse.setLinkedException(e);
	        throw jmse;
	    }
	    if (null == g) {
	        throw new RuntimeException("ADMINISTRATORS" + " group has not been setup");
	    } else {
	        // Membership is decided by the Group object the principal manager returned.
	        return g.isMember(p);
	    }
	}
}
