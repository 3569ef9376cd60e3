package com.syrorio.jms.api.security;

import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Properties;

import javax.jms.JMSException;

/**
 * JMQAclManger is responsible for which users/resources have permission to other resources/objects
 * at the Broker context. The currently available permissions and resources defines the actions
 * that can be done at JMQ Broker.
 */

public interface JMQAclManager {

    /**
     * The Consume Permission will control Consumer's operations at the JMS Context.
     *
     */
    public static final String CONSUME_PERMISSION = "CONSUME_PERMISSION";

    /**
     * The Produce Permission will control Producer's operations at the JMS  Context.
     *
     */
    public static final String PRODUCE_PERMISSION = "PRODUCE_PERMISSION";

    /**
     * The Manage Permission.
     *
     */

    public static final String MANAGE_PERMISSION = "MANAGE_PERMISSION";


    /**
     * Initializes the manager with the given properties.
     */
    public void init(Properties props);

    /**
     * Gets the permission with the given name.
     */
    public Permission getPermission(String name) throws JMSException;

    /**
     * Creates a new Access Control List.
     */
    public Acl newAcl() throws JMSException;

    /**
     * Creates a new persistent Access Control List.
     */
    public void createAcl(String dest, Acl acl)throws JMSException;

    /**
     * Deletes a persistent Access Control List.
     */
    public void deleteAcl(String name) throws JMSException;

    /**
     * Retrieves persistent Access Control List by name.
     */
    public Acl getAcl(String name) throws JMSException;

    /**
     * Modifies persistent Access Control List.
     */
    public void updateAcl(String name, Acl acl) throws JMSException;

    /**
     * Retrieves a list o persistent Acl's names.
     */
    public String[] getAllAclNames() throws JMSException;

    /**
     * Creates AclEntry to be used at new Acl's.
     */
    public AclEntry newAclEntry() throws JMSException;

}
