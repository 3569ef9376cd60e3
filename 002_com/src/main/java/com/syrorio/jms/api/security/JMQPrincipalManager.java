package com.syrorio.jms.api.security;

import java.security.Principal;
import java.util.Properties;

import javax.jms.JMSException;

/**
 * JMQPrincipalsManager handles the existing principals (User or Group) to access or not
 * resources.
 */

public interface JMQPrincipalManager {

    /**
     * Constant representing the anonymous user.
     *
     */
    public static final String USER_ANONYMOUS = "ANONYMOUS";

    /**
     * Group containing Administrator Users.
     *
     */
    public static final String GROUP_ADMIN    = "ADMINISTRATORS";

    /**
     * Group that permits users access to the resource.
     */
    public static final String GROUP_WORLD    = "WORLD";

    /**
     * Initializes the manager with the given properties.
     */
    public void init(Properties props);

    /**
     * Gets the current Principals (Groups or Users).
     */

    public Principal getPrincipal(java.lang.String name) throws JMSException;

    /**
     * Creates a new broker User
     */

    public void createUser(java.lang.String name, java.lang.String passwd) throws JMSException;

    /**
     * Removes a broker User
     */

    public void deleteUser(java.lang.String name) throws JMSException;

    /**
     * Change current passwords
     */

    public void updatePassword(java.lang.String name, java.lang.String passwd) throws JMSException;

    /**
     * Gets the list of Users.
     */

    public java.lang.String[] listAllUsers() throws JMSException;

    /**
     * Creates a new broker Group
     */

    public void createGroup(java.lang.String name) throws JMSException;

    /**
     * Removes a broker Group
     */

    public void deleteGroup(java.lang.String name) throws JMSException;

    /**
     * Checks if is a Group
     */

    public boolean isGroup(java.lang.String name) throws JMSException;

    /**
     * Add a new User to a current Group
     */

    public void addPrincipalToGroup(java.lang.String group, java.lang.String principal) throws JMSException;

    /**
     * Remove a User from a group
     */

    public void removePrincipalFromGroup(java.lang.String group, java.lang.String principal) throws JMSException;

    /**
     * Returns an array of Users conatined at a Group
     */

    public java.lang.String[] listGroupMembers(java.lang.String principal) throws JMSException;

    /**
     * Returns an array of all Groups at JMS
     */

    public java.lang.String[] listAllGroups() throws JMSException;

}
