package com.syrorio.jms.api.admin;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;

import javax.jms.JMSException;

/**
 * JMQSecurityAdmin controls all methods available for security administration
 * related to the JMS API, ACL as well as User, Group and Access administration.
 * The methods performed using this module strongly affect the security of the
 * MQ Broker and should be used directly by Administrators only.
 */
public interface JMQSecurityAdmin extends Remote {
    /**
     * Constant representing 'Anonymous' User.
     */
    public static final String USER_ANONYMOUS = "ANONYMOUS";

    /**
     * Group of the administrators of the JMS Server.
     */
    public static final String GROUP_ADMIN = "ADMINISTRATORS";

    /**
     * Group allowing normal access to Destinations.
     */
    public static final String GROUP_WORLD = "WORLD";

    /**
     * Method used to retrieve existing Consume permission.
     */
    public Permission getConsumePermission()
        throws RemoteException, JMSException;

    /**
     * Method used to retrieve existing Produce permission.
     */
    public Permission getProducePermission()
        throws RemoteException, JMSException;

    /**
     * Method used to retrieve existing Manage permission.
     */
    public Permission getManagePermission()
        throws RemoteException, JMSException;

    /**
     * Method used to create a new instance of Acl.
     */
    public Acl newAcl() throws RemoteException, JMSException;

    /**
     * Method used to create new Acl contained at JMS Server.
     */
    public void createAcl(String name, Acl acl)
        throws RemoteException, JMSException;

    /**
     * Method used to destroy existing Acl contained at JMS Server.
     */
    public void deleteAcl(String Name)
        throws RemoteException, JMSException;

    /**
     * Method used to retrieve existing Acl contained at JMS Server.
     */
    public Acl getAcl(String name)
        throws RemoteException, JMSException;

    /**
     * Method used to modify existing Acl contained at JMS Server.
     */
    public void updateAcl(String name, Acl acl)
        throws RemoteException, JMSException;

    /**
     * Method used to retrieve list of current Acls contained at JMS Server.
     */
    public String[] getAllAclNames()
        throws RemoteException, JMSException;

    /**
     * Method used to create an new instance of AclEntry.
     */
    public AclEntry newAclEntry()
        throws RemoteException, JMSException;

    /**
     * Retrieve current Principal contained at the JMS Server,
     * in this case a User or a Group.
     */
    public Principal getPrincipal(java.lang.String name)
        throws RemoteException, JMSException;

    /**
     * Create new User at JMS Server.
     */
    public void createUser(java.lang.String name, java.lang.String pass)
        throws RemoteException, JMSException;

    /**
     * Destroy existing user at JMS Server.
     */
    public void deleteUser(java.lang.String uname)
        throws RemoteException, JMSException;

    /**
     * Modify password of already existing User.
     */
    public void updatePassword(java.lang.String uname, java.lang.String upass)
        throws RemoteException, JMSException;

    /**
     * Retrieve list of users at the Broker.
     */
    public java.lang.String[] listAllUsers()
        throws RemoteException, JMSException;

    /**
     * Create new Group at JMS Server.
     */
    public void createGroup(java.lang.String groupname)
        throws RemoteException, JMSException;

    /**
     * Destroy existing Group at JMS Server.
     */
    public void deleteGroup(java.lang.String groupname)
        throws RemoteException, JMSException;

    /**
     * Check if principal is User or Group.
     */
    public boolean isGroup(java.lang.String principalname)
        throws RemoteException, JMSException;

    /**
     * Insert User or Group to Group.
     */
    public void addPrincipalToGroup(java.lang.String groupname,
                                    java.lang.String principalname)
        throws RemoteException, JMSException;

    /**
     * Remove User or Group from Group.
     */
    public void removePrincipalFromGroup(java.lang.String groupname,
                                         java.lang.String principalname)
        throws RemoteException, JMSException;

    /**
     * List Users or Groups contained at a Group.
     */
    public java.lang.String[] listGroupMembers(java.lang.String groupname)
        throws RemoteException, JMSException;

    /**
     * List all Groups contained at JMS Server.
     */
    public java.lang.String[] listAllGroups()
        throws RemoteException, JMSException;

}
