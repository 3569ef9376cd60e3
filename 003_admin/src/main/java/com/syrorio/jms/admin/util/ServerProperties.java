/*
 * Holds the admin tool's shared constants (JNDI factory labels, destination and ACL list types,
 * permission names, reserved group and destination names) and, as a Properties subclass, builds
 * the naming environment for reaching a broker. The constructor fills in the CORBA-based JNDI
 * settings for a given host and port, while the static sets are filled once when the class loads.
 */
package com.syrorio.jms.admin.util;

import java.util.HashSet;
import java.util.Properties;

/**
 * Class representing properties sent to the Broker
 */

public class ServerProperties extends Properties
{
	public static final String JNDI_QUEUE_FACTORY_LABEL = "queue/connectionFactory";
	public static final String JNDI_TOPIC_FACTORY_LABEL = "topic/connectionFactory";

	// Destination types. just strings right now
	public static final String QUEUE_TYPE = "queue";
	public static final String TOPIC_TYPE = "topic";

	// Acl list types. just strings right now
	public static final String GROUP_TYPE = "group";
	public static final String USER_TYPE = "user";
    public static final String USER_AND_GROUP_TYPE = "usergroup";
    public static final String ACL_LIST_TYPE = "aclonly";

	public static final String PERMISSION_SEPARATOR = ",";
	public static final String ACL_TYPE = "acl";
	// Permission names
	public static final String PRODUCE_PERMISSION = "PRODUCE";
	public static final String CONSUME_PERMISSION = "CONSUME";
	public static final String MANAGE_PERMISSION = "MANAGE";

	/**
	 * Both sets are populated only by the static block below, so they already hold their names
	 * before any code can read them.
	 */
	public static final HashSet RESERVED_SECURITY_GROUPS = new HashSet();
	public static final HashSet RESERVED_DESTINATION_NAMES = new HashSet();

	public static final String WORLD_GROUP_NAME = "WORLD";

	public static final String DEFAULT_CLIENT_ID = "admin";

	public static final String STRING_TYPE = "String";

	// Initialize the reserved security group names
	static
	{
		// The "WORLD" entry is the same string as WORLD_GROUP_NAME.
		RESERVED_SECURITY_GROUPS.add("ADMINISTRATORS");
		RESERVED_SECURITY_GROUPS.add("WORLD");
		RESERVED_SECURITY_GROUPS.add("ANONYMOUS");
		// Initialize the reserved destination names
		RESERVED_DESTINATION_NAMES.add("queue0");
		RESERVED_DESTINATION_NAMES.add("queue1");
		RESERVED_DESTINATION_NAMES.add("topic0");
		RESERVED_DESTINATION_NAMES.add("topic1");
	}

	public ServerProperties(String host, String port)
	{
		put("ORBDefaultInitRef", new StringBuffer().append("iioploc://").append(host).append(":").append(port).toString());
		// The remaining entries select the COS naming JNDI provider and the ORB and RMI-IIOP
		// delegate classes, keyed by the standard JNDI and CORBA property names.
		put("java.naming.factory.object", "com.syrorio.jms.naming.JMQObjectFactory");
		put("java.naming.factory.initial", "com.sun.jndi.cosnaming.CNCtxFactory");
		put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
		put("org.omg.CORBA.ORBSingletonClass", "com.syrorio.jbroker.orb.SingletonORB");
		put("javax.rmi.CORBA.StubClass", "com.syrorio.jbroker.rmi.StubDelegate");
		put("javax.rmi.CORBA.UtilClass", "com.syrorio.jbroker.rmi.UtilDelegate");
		put("javax.rmi.CORBA.PortableRemoteObjectClass", "com.syrorio.jbroker.rmi.PortableRemoteObjectDelegate");
	}
}
