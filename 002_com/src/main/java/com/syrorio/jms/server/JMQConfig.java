/*
 * Copies the broker's users, groups, ACLs, topics and queues between a running server and an XML
 * file, either from the command line or through getConfiguration and setConfiguration. main parses
 * options into static fields. It then either has loadConfiguration stream a file into
 * setConfiguration, or has saveConfiguration write the document that getConfiguration builds.
 * Saving reads the server's admin interfaces and adds one section per kind through the add
 * helpers. Loading parses the file and replays each section through the create helpers, which make
 * missing items and add to existing ones without removing anything. Both directions open a queue
 * and a topic connection and close them in a finally block.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.util.CommandArg;
import com.syrorio.jbroker.util.CommandLine;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.api.JMQQueueConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.api.JMQTopicConnection;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.admin.JMQDestinationAdmin;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;
import com.syrorio.jms.security.JMQPermission;
import com.syrorio.jms.util.Copyright;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A utility for configuring jBroker MQ users, groups, ACL's, topics, and
 * queues to and from an XML configuration file.
 */
public class JMQConfig {
	/**
	 * Set by parseArguments and read by main; it is null until parseArguments has run.
	 */
	private static CommandLine _cmdline;
	private static boolean _verbose;
	/**
	 * _user and _password stay null when their options are absent and are passed unchanged to both
	 * connection factories.
	 */
	private static String _user;
	private static String _password;
	/**
	 * _host and _port are overridden only by -host and -port in main; the port default matches the
	 * one printed in the usage text.
	 */
	private static String _host = "localhost";
	private static int _port = 53506;

	// enable debugging
	private static final boolean _debug = false;

	// usage string
	private static final String _usage = new StringBuffer()
			.append(
					"Usage: jmqconfig <command> < file>\n\nwhere commands and options include:\n")
			.append("    -help             print out this message\n").append(
					"    -verbose          run in verbose mode\n").append(
					"    -load < file>      load distination hierarchy")
			.append(" from file\n").append(
					"    -save < file>      save destination hierarch")
			.append("y into file\n").append(
					"    -user <user>      user name when connecting to server")
			.append("\n").append(
					"    -password <pass>  password when connecting to server")
			.append("\n")
			.append(
					"    -host <host>      server host (default is localhost)\n")
			.append("    -port <port>      server port (default is 53506)\n\n")
			.append(Copyright._copyright).append("\n").toString();

	/**
	 * Saved users get this value in place of their real password. Loading keeps the password of
	 * an existing user whose file entry holds this value, so reloading a saved file unchanged
	 * resets no one.
	 */
	private static final String DEFAULT_PASSWORD = "default";

	// XML elements
	private static final String JBMQ_CONFIG_ELEMENT = "jbrokerMQ";
	/**
	 * These element names are shared by the add writers and the readers in setConfiguration, so
	 * renaming one makes files that use the old name unreadable.
	 */
	private static final String USERS_ELEMENT = "users";
	private static final String USER_ELEMENT = "user";
	/**
	 * name is reused inside users, groups, ACLs, principals, destinations and properties, so
	 * readers that search descendants take the first name in document order.
	 */
	private static final String NAME_ELEMENT = "name";
	private static final String PASSWORD_ELEMENT = "password";
	private static final String GROUPS_ELEMENT = "groups";
	private static final String GROUP_ELEMENT = "group";
	private static final String MEMBERS_ELEMENT = "members";
	private static final String MEMBER_ELEMENT = "member";
	private static final String ACLS_ELEMENT = "acls";
	private static final String ACL_ELEMENT = "acl";
	private static final String PRINCIPALS_ELEMENT = "principals";
	private static final String PRINCIPAL_ELEMENT = "principal";
	private static final String PERMISSION_ELEMENT = "permission";
	private static final String QUEUES_ELEMENT = "queues";
	private static final String QUEUE_ELEMENT = "queue";
	private static final String TOPICS_ELEMENT = "topics";
	private static final String TOPIC_ELEMENT = "topic";
	private static final String PROPERTY_ELEMENT = "property";
	private static final String VALUE_ELEMENT = "value";

	// main method
	public static void main(String[] args) {
		JMQConfig.parseArguments(args);
		// verbose takes no value, so only its presence is tested.
		_verbose = JMQConfig._cmdline.getArg("verbose") != null;
		_user = JMQConfig._cmdline.getArgAsString("user");
		_password = JMQConfig._cmdline.getArgAsString("password");
		if (JMQConfig._cmdline.getArgAsString("host") != null)
			_host = JMQConfig._cmdline.getArgAsString("host");

		// A port that is not a number, or is 0 or negative, prints the usage and exits with status
		// 1; for example -port 0 parses, throws the NumberFormatException by hand and lands in the
		// same catch.
		if (JMQConfig._cmdline.getArgAsString("port") != null) {
			try {
				_port = Integer.parseInt(JMQConfig._cmdline
						.getArgAsString("port"));
				if (_port <= 0)
					throw new NumberFormatException();
			} catch (NumberFormatException e) {
				System.err.println(_usage);
				System.exit(1);
			}
		}

		// -load is checked first, so when both -load and -save are given only the load runs; with
		// neither, the usage is printed and the exit status is 0.
		if (JMQConfig._cmdline.getArg("load") != null) {
			String file = JMQConfig._cmdline.getArgAsString("load");
			try {
				JMQConfig.loadConfiguration(file);
				info("loaded " + "jBroker MQ" + " configuration from " + file);
			} catch (Exception e) {
				JMQConfig.debug(e);
				// Some exceptions carry no message, so the exception's own string is printed
				// instead of null.
				String msg = e.getMessage();
				if (msg == null)
					msg = e.toString();
				System.err.println("error loading " + file + ": " + msg);
				System.exit(1);
			}
		} else if (JMQConfig._cmdline.getArg("save") != null) {
			String file = JMQConfig._cmdline.getArgAsString("save");
			try {
				JMQConfig.saveConfiguration(file);
				info("saved " + "jBroker MQ" + " configuration to " + file);
			} catch (Exception e) {
				JMQConfig.debug(e);
				String msg = e.getMessage();
				if (msg == null)
					msg = e.toString();
				System.err.println("error saving " + file + ": " + msg);
				System.exit(1);
			}
		}

		else
			System.out.println(_usage);
		// Reached after a successful load or save, or after printing the usage.
		System.exit(0);
	}

	// print stack trace on exception
	private static void debug(Exception e) {
		// Stack traces appear only when the JMQDebug system property is set, to any value; the
		// linked exception of a JMSException is printed as well.
		if (System.getProperty("JMQDebug") != null) {
			e.printStackTrace(System.err);
			if (e instanceof javax.jms.JMSException) {
				javax.jms.JMSException jmse = (javax.jms.JMSException) e;
				if (jmse.getLinkedException() != null) {
					System.err.println("linked exception:");
					jmse.getLinkedException().printStackTrace(System.err);
				}
			}
		}
	}

	// set verbose mode
	public static void setVerbose(boolean on) {
		// Lets callers of getConfiguration and setConfiguration turn the progress messages from
		// info on or off.
		_verbose = on;
	}

	// print out verbose information
	private static void info(String msg) {
		if (_verbose)
			System.out.println(msg);
	}

	// parse command line arguments
	private static void parseArguments(String[] args) {

		// These are the accepted option names; help is accepted but main has no branch for it, so
		// -help falls through to printing the usage with status 0.
		CommandArg[] allowed = new CommandArg[] {
				new com.syrorio.jbroker.util.CommandArg("help", false, 0, 0),
				new com.syrorio.jbroker.util.CommandArg("verbose", false, 0, 0),
				new com.syrorio.jbroker.util.CommandArg("load", false, 1, 1),
				new com.syrorio.jbroker.util.CommandArg("host", false, 1, 1),
				new com.syrorio.jbroker.util.CommandArg("port", false, 1, 1),
				new com.syrorio.jbroker.util.CommandArg("user", false, 1, 1),
				new com.syrorio.jbroker.util.CommandArg("password", false, 1, 1),
				new com.syrorio.jbroker.util.CommandArg("save", false, 1, 1) };

		JMQConfig._cmdline = new CommandLine("jmqconfig", allowed,
				JMQConfig._usage, "-", false);

		// If parsing fails or words remain after the options, for example a file name given
		// without -load, the usage goes to stderr and the program exits with status 1.
		if ((!JMQConfig._cmdline.parse(args, null)) || /* success? */
		(JMQConfig._cmdline.getTralingArguments().length != 0)) /*
																 * unknown
																 * args?
																 */
		{
			System.err.println(_usage);
			System.exit(1);
		}
	}

	// get configuration from a JBMQ server
	public static Document getConfiguration(String host, int port, String user,
			String password) throws javax.naming.NamingException,
			JMSException, RemoteException

	{
		// create connection to Queues
		JMQQueueConnectionFactory qcf = new JMQQueueConnectionFactory("iiop",
				host, "jmqconfig", port, user, password);

		// The queue connection opens before the try, so a failure here leaves nothing to close; tc
		// starts as null so the finally block can tell whether the topic connection was ever
		// opened.
		JMQQueueConnection qc = (JMQQueueConnection) qcf
				.createQueueConnection();
		JMQTopicConnection tc = null;
		try {

		// create connection to Topics
		JMQTopicConnectionFactory tcf = new JMQTopicConnectionFactory("iiop",
				host, "jmqconfig", port, user, password);

		tc = (JMQTopicConnection) tcf.createTopicConnection();

		// Users, groups, ACLs and topics are all read through the topic connection; only queues
		// use the queue connection.
		JMQSecurityAdmin securityAdmin = tc.getSecurityAdmin();
		JMQDestinationAdmin queueAdmin = tc.getDestinationAdmin();

		// create empty document
		Document doc = getParser().newDocument();
		Element root = doc.createElement(JMQConfig.JBMQ_CONFIG_ELEMENT);
		doc.appendChild(root);

		// add users
		String[] users = securityAdmin.listAllUsers();
		// Empty lists add no section, so a saved file may lack users, groups, acls, topics or
		// queues; loading treats a missing section as empty.
		if (users.length > 0)
			addUsers(root, users);

		// add groups
		String[] groups = securityAdmin.listAllGroups();
		if (groups.length > 0) {
			// Maps each group name to its member array, the shape addGroups expects; Hashtable
			// iteration order, not the server's list order, decides the order of groups in the
			// file.
			Hashtable groupTable = new Hashtable();
			for (int i = 0; i < groups.length; i++)
				groupTable.put(groups[i], securityAdmin
						.listGroupMembers(groups[i]));
			addGroups(root, groupTable);
		}

		// add access control lists
		String[] acls = securityAdmin.getAllAclNames();
		if (acls.length > 0) {
			// Maps each ACL name to its Acl object for addAcls, which again writes them in
			// Hashtable order.
			Hashtable aclTable = new Hashtable();
			for (int i = 0; i < acls.length; i++)
				aclTable.put(acls[i], securityAdmin.getAcl(acls[i]));
			addAcls(root, aclTable);
		}

		// add topic destinations
		int topicType = 1;
		String[] topics = queueAdmin.getDestinations(topicType);
		if (topics.length > 0) {
			Element element = doc.createElement(JMQConfig.TOPICS_ELEMENT);
			root.appendChild(element);
			info(" adding " + topics.length + " topics ...");
			for (int i = 0; i < topics.length; i++) {
				JMQTopic.getTopic(topics[i]);
				Properties props = queueAdmin.getDestinationProperties(
						topics[i], topicType);
				addDestination(element, topics[i], topicType, props);
			}
		}

		// close topic connection
		tc.close();

		// add queue destinations
		JMQDestinationAdmin desAdmin = qc.getDestinationAdmin();
		int queueType = 0;

		String[] queues = desAdmin.getDestinations(queueType);
		if (queues.length > 0) {
			Element element = doc.createElement(JMQConfig.QUEUES_ELEMENT);
			root.appendChild(element);
			info(" adding " + queues.length + " queues ...");
			for (int i = 0; i < queues.length; i++) {
				JMQQueue.getQueue(queues[i]);
				Properties props = desAdmin.getDestinationProperties(queues[i],
						queueType);
				addDestination(element, queues[i], queueType, props);
			}
		}

		// close queue connection
		qc.close();
		// The finally block still runs close(qc, tc) after this return.
		return doc;
		} finally {
			close(qc, tc);
		}
	}

	// closes both connections, the queue connection also when the topic connection fails to close
	private static void close(JMQQueueConnection qc, JMQTopicConnection tc) throws JMSException {
		// tc is null when the topic connection was never created; the inner finally closes qc even
		// if closing tc throws, and that exception then propagates.
		try {
			if (tc != null)
				tc.close();
		} finally {
			qc.close();
		}
	}

	// save configuration to file
	private static void saveConfiguration(String filename)
			throws javax.naming.NamingException, java.io.IOException,
			JMSException

	{
		// The server is read before the file is touched, so a connection or admin failure leaves
		// any existing file as it was.
		Document doc = getConfiguration(JMQConfig._host, JMQConfig._port,
				JMQConfig._user, JMQConfig._password);
		File file = new File(filename);
		// An existing file is kept as filename.old, replacing an older backup; for example, saving
		// conf.xml twice leaves the first result in conf.xml.old. If the rename fails, an
		// IOException stops the save before anything is written.
		if (file.exists()) {
			File backup = new File(filename + ".old");
			if (backup.exists())
				backup.delete();
			if (!file.renameTo(backup))
				throw new IOException("failed to rename " + filename + " to " + filename + ".old");
			info(filename + " exists, renamed to " + filename + ".old");
			file = new File(filename);
		}

		// The stream is closed in the finally even when serialization throws, which can leave a
		// partly written file.
		FileOutputStream fos = new FileOutputStream(file);
		try {
		OutputFormat format = new OutputFormat(doc);
		format.setIndent(2);
		format.setLineWidth(60);
		XMLSerializer serializer = new XMLSerializer(fos, format);
		DOMSerializer domSerializer = serializer.asDOMSerializer();
		// Only the root element is passed to the DOM serializer, with two-space indents and
		// 60-column lines.
		domSerializer.serialize(doc.getDocumentElement());
		} finally {
			fos.close();
		}
	}

	// add users element to document tree
	private static void addUsers(Element root, String[] users) {
		// Writes one user element per name holding the name and DEFAULT_PASSWORD, because this
		// code reads no passwords from the server.
		Document doc = root.getOwnerDocument();
		Element element = doc.createElement(JMQConfig.USERS_ELEMENT);
		root.appendChild(element);
		info(" adding " + users.length + " users ...");

		// add new user
		for (int i = 0; i < users.length; i++) {
			Element userElement = doc.createElement(JMQConfig.USER_ELEMENT);
			element.appendChild(userElement);

			// add user name
			Element nameElement = doc.createElement(JMQConfig.NAME_ELEMENT);
			nameElement.appendChild(doc.createTextNode(users[i]));
			userElement.appendChild(nameElement);

			// add bogus password value
			Element passwordElement = doc
					.createElement(JMQConfig.PASSWORD_ELEMENT);
			passwordElement
					.appendChild(doc.createTextNode(JMQConfig.DEFAULT_PASSWORD));
			userElement.appendChild(passwordElement);
		}
	}

	// add groups element to document tree
	private static void addGroups(Element root, Hashtable groups) {
		// Each group gets a name and a members element; a group with no members still gets an
		// empty members element, which loads as an empty member array.
		Document doc = root.getOwnerDocument();
		Element element = doc.createElement(JMQConfig.GROUPS_ELEMENT);
		root.appendChild(element);
		info(" adding " + groups.size() + " groups ...");

		// add new groups
		Iterator it = groups.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Element subelement = doc.createElement(JMQConfig.GROUP_ELEMENT);
			element.appendChild(subelement);
			Element nameElement = doc.createElement(JMQConfig.NAME_ELEMENT);
			nameElement.appendChild(doc.createTextNode((String) entry.getKey()));
			subelement.appendChild(nameElement);

			// add group members
			Element membersElement = doc
					.createElement(JMQConfig.MEMBERS_ELEMENT);
			subelement.appendChild(membersElement);
			// The values are the String arrays that getConfiguration put into the table.
			String[] values = (String[]) entry.getValue();

			for (int i = 0; i < values.length; i++) {
				Element memberElement = doc
						.createElement(JMQConfig.MEMBER_ELEMENT);
				memberElement.appendChild(doc.createTextNode(values[i]));
				membersElement.appendChild(memberElement);
			}
		}
	}

	// add ACL element to document tree
	private static void addAcls(Element root, Hashtable acls) {
		// Writes acl/name before acl/principals. That order matters because on load the ACL name
		// is read as the first name descendant of the acl element, and each principal element also
		// contains a name.
		Document doc = root.getOwnerDocument();
		Element element = doc.createElement(JMQConfig.ACLS_ELEMENT);
		root.appendChild(element);
		info(" adding " + acls.size() + " ACL's ...");
		Iterator entryIt = acls.entrySet().iterator();

		// add new ACL's
		while (entryIt.hasNext()) {
			Element aclElement = doc.createElement(JMQConfig.ACL_ELEMENT);
			element.appendChild(aclElement);
			Map.Entry entry = (Map.Entry) entryIt.next();

			// add ACL name
			Element nameElement = doc.createElement(JMQConfig.NAME_ELEMENT);
			nameElement.appendChild(doc.createTextNode((String) entry.getKey()));
			aclElement.appendChild(nameElement);

			// add ACL principals
			Element principalsElement = doc
					.createElement(JMQConfig.PRINCIPALS_ELEMENT);
			aclElement.appendChild(principalsElement);
			Acl acl = (Acl) entry.getValue();
			// Adds one principal element per ACL entry, holding the principal's name and one
			// permission element per permission.
			Enumeration enu = acl.entries();

			// add ACL entries
			while (enu.hasMoreElements()) {
				AclEntry aclEntry = (AclEntry) enu.nextElement();
				Element principalElement = doc
						.createElement(JMQConfig.PRINCIPAL_ELEMENT);
				principalsElement.appendChild(principalElement);
				String name = aclEntry.getPrincipal().getName();
				Element principalNameElement = doc
						.createElement(JMQConfig.NAME_ELEMENT);
				principalNameElement.appendChild(doc.createTextNode(name));
				principalElement.appendChild(principalNameElement);

				// add ACL permissions
				Enumeration permissions = aclEntry.permissions();
				// A principal with no permissions gets only a name, which loads as an entry with
				// an empty permission list.
				if (permissions.hasMoreElements()) {
					while (permissions.hasMoreElements()) {
						Element permissionElement = doc
								.createElement(JMQConfig.PERMISSION_ELEMENT);
						principalElement.appendChild(permissionElement);
						// The permission is stored as its toString text; setConfiguration accepts
						// only CONSUME, PRODUCE, MANAGE and BROKER, so a permission reloads only
						// when its text is one of these.
						String perm = ((Permission) permissions.nextElement()).toString();
						permissionElement.appendChild(doc.createTextNode(perm));
					}
				}
			}
		}
	}

	// add topic or queue destinations to document tree
	private static void addDestination(Element destination, String name,
			int type, Properties props) {
		// Type 1 writes a topic element and any other value writes a queue element; for example,
		// type 0 from the queue branch gives queue.
		Document doc = destination.getOwnerDocument();
		Element element = type == 1 ? doc
				.createElement(JMQConfig.TOPIC_ELEMENT) : doc
				.createElement(JMQConfig.QUEUE_ELEMENT);
		destination.appendChild(element);
		Element name_element = doc.createElement(JMQConfig.NAME_ELEMENT);
		name_element.appendChild(doc.createTextNode(name));
		element.appendChild(name_element);

		// return if no property list
		if (props == null)
			return;

		// propertyNames also lists defaults of the Properties object, and getProperty reads them,
		// so defaults are saved as ordinary properties.
		Enumeration enu = props.propertyNames();

		// add more properties
		while (enu.hasMoreElements()) {
			Element prop_element = doc.createElement(JMQConfig.PROPERTY_ELEMENT);
			String prop_name = (String) enu.nextElement();
			String prop_value = props.getProperty(prop_name);
			Element prop_name_element = doc
					.createElement(JMQConfig.NAME_ELEMENT);
			prop_name_element.appendChild(doc.createTextNode(prop_name));
			prop_element.appendChild(prop_name_element);
			Element value_element = doc.createElement(JMQConfig.VALUE_ELEMENT);
			value_element.appendChild(doc.createTextNode(prop_value));
			prop_element.appendChild(value_element);
			element.appendChild(prop_element);
		}
	}

	// apply configuration to JBMQ server
	public static void setConfiguration(String host, int port, String user,
			String password, InputStream in) throws NamingException,
			JMSException, RemoteException, SAXException, IOException

	{
		// parse configuration file
		Document doc = getParser().parse(in);

		// create a queue connection
		JMQQueueConnectionFactory qcf = new JMQQueueConnectionFactory("iiop",
				host, "jmqconfig", port, user, password);

		// The document was parsed before any connection, so a malformed file fails without
		// contacting the server; as in getConfiguration, the queue connection opens before the
		// try.
		JMQQueueConnection qc = (JMQQueueConnection) qcf
				.createQueueConnection();
		JMQTopicConnection tc = null;
		try {

		// create topic connection
		JMQTopicConnectionFactory tcf = new JMQTopicConnectionFactory("iiop",
				host, "jmqconfig", port, user, password);

		tc = (JMQTopicConnection) tcf.createTopicConnection();
		JMQSecurityAdmin securityAdmin = tc.getSecurityAdmin();
		// Searches the whole document, so user elements are found wherever they sit, not only
		// under users.
		NodeList usersList = doc.getElementsByTagName(JMQConfig.USER_ELEMENT);

		// create users
		int nUsers = usersList.getLength();
		if (nUsers > 0)
			info(" creating " + nUsers + " users ...");
		// Users come first, then groups, then ACLs, because createAcl throws when a principal
		// named in an entry does not yet exist.
		for (int i = 0; i < nUsers; i++) {
			Element subelement = (Element) usersList.item(i);
			createUser(securityAdmin, getStringValue(subelement,
					JMQConfig.NAME_ELEMENT), getStringValue(subelement,
					JMQConfig.PASSWORD_ELEMENT));
		}

		// create groups
		NodeList groupsList = doc.getElementsByTagName(JMQConfig.GROUP_ELEMENT);
		int nGroups = groupsList.getLength();
		if (nGroups > 0)
			info(" creating " + nGroups + " groups ...");
		for (int i = 0; i < nGroups; i++) {
			Element subelement = (Element) groupsList.item(i);
			// A missing name throws a RuntimeException, and so does a member element without text.
			createGroup(securityAdmin, getStringValue(subelement,
					JMQConfig.NAME_ELEMENT), getStringValues(subelement,
					JMQConfig.MEMBER_ELEMENT));
		}

		// create ACL's
		NodeList aclsList = doc.getElementsByTagName(JMQConfig.ACL_ELEMENT);
		int nAcls = aclsList.getLength();
		if (nAcls > 0)
			info(" creating " + nAcls + " ACL's ...");
		for (int i = 0; i < nAcls; i++) {
			Element aclElement = (Element) aclsList.item(i);
			// This is the first name descendant, so the ACL's own name element must come before
			// its principals.
			String aclName = getStringValue(aclElement, JMQConfig.NAME_ELEMENT);
			NodeList principals = aclElement
					.getElementsByTagName(JMQConfig.PRINCIPAL_ELEMENT);
			int nPrincipals = principals.getLength();
			// Maps each principal name to a Vector of Permission objects, the shape createAcl
			// reads; a principal listed twice in one ACL keeps only its last permission list.
			Hashtable acl = new Hashtable();

			// iterate over principals
			for (int j = 0; j < nPrincipals; j++) {
				Element prin = (Element) principals.item(j);
				String prinName = getStringValue(prin, JMQConfig.NAME_ELEMENT);
				String[] permissions = getStringValues(prin,
						JMQConfig.PERMISSION_ELEMENT);
				Vector vec = new Vector(permissions.length);
				// Each text maps to the admin's Permission object. Any other text throws a
				// RuntimeException that aborts the load, leaving the users, groups and earlier
				// ACLs already applied on the server.
				for (int k = 0; k < permissions.length; k++)
					if (permissions[k].equals("CONSUME"))
						vec.addElement(securityAdmin.getConsumePermission());
					else if (permissions[k].equals("PRODUCE"))
						vec.addElement(securityAdmin.getProducePermission());
					else if (permissions[k].equals("MANAGE"))
						vec.addElement(securityAdmin.getManagePermission());
					else if (permissions[k].equals("BROKER"))
						vec.addElement(JMQPermission.BROKER_PERMISSION);
					else
						throw new RuntimeException("unknown permission: "
								+ permissions[k]);
				acl.put(prinName, vec);
			}

			// create ACL
			createAcl(securityAdmin, aclName, acl);
		}

		// create topics
		int topicType = 1;
		// Topics are created through the topic connection's admin before that connection is
		// closed; queues then use the queue connection.
		JMQDestinationAdmin destinationAdmin = tc.getDestinationAdmin();
		NodeList topicsList = doc.getElementsByTagName(JMQConfig.TOPIC_ELEMENT);
		int nTopics = topicsList.getLength();
		if (nTopics > 0)
			info(" creating " + nTopics + " topics ...");
		for (int i = 0; i < nTopics; i++) {
			Element top = (Element) topicsList.item(i);
			String name = getStringValue(top, JMQConfig.NAME_ELEMENT);
			Properties props = new Properties();
			NodeList propsList = top
					.getElementsByTagName(JMQConfig.PROPERTY_ELEMENT);
			int nProps = propsList.getLength();

			//iterate over properties
			for (int j = 0; j < nProps; j++) {
				Element prop = (Element) propsList.item(j);

				String propName = getStringValue(prop,
						JMQConfig.NAME_ELEMENT);

				String propValue = getStringValue(prop,
						JMQConfig.VALUE_ELEMENT);

				// A repeated property name within one destination keeps its last value.
				props.put(propName, propValue);
			}
			// create topic
			createDestination(destinationAdmin, name, topicType, props);
		}
		tc.close();

		// create queues
		int queueType = 0;
		JMQDestinationAdmin queueAdmin = qc.getDestinationAdmin();
		NodeList queuesList = doc
				.getElementsByTagName(JMQConfig.QUEUE_ELEMENT);

		int nQueues = queuesList.getLength();
		if (nQueues > 0)
			info(" creating " + nQueues + " queues ...");
		for (int i = 0; i < nQueues; i++) {
			Element que = (Element) queuesList.item(i);
			String name = getStringValue(que, JMQConfig.NAME_ELEMENT);
			Properties props = new Properties();
			NodeList propsList = que
					.getElementsByTagName(JMQConfig.PROPERTY_ELEMENT);
			int nProps = propsList.getLength();

			// iterate over properties
			for (int j = 0; j < nProps; j++) {
				Element prop = (Element) propsList.item(j);
				String propName = getStringValue(prop,
						JMQConfig.NAME_ELEMENT);
				String propValue = getStringValue(prop,
						JMQConfig.VALUE_ELEMENT);
				props.put(propName, propValue);
			}

			// create queue
			createDestination(queueAdmin, name, queueType, props);
		}
		qc.close();
		} finally {
			close(qc, tc);
		}
	}

	// load configuration file
	private static void loadConfiguration(String filename)
			throws javax.naming.NamingException, java.io.IOException,
			org.xml.sax.SAXException, JMSException

	{
		// The stream is closed in the finally whether or not applying the file succeeds.
		FileInputStream fis = new FileInputStream(filename);
		try {
			JMQConfig.setConfiguration(JMQConfig._host, JMQConfig._port,
					JMQConfig._user, JMQConfig._password, fis);
		} finally {
			fis.close();
		}
	}

	// create a user
	private static void createUser(JMQSecurityAdmin securityAdmin,
			String name, String password) throws RemoteException, JMSException
	{
		Principal user = securityAdmin.getPrincipal(name);
		// A new user is created with the file's password. An existing user has its password
		// replaced by it, unless it is the placeholder a save writes.
		if (user == null)
			securityAdmin.createUser(name, password);
		else {
			// A name already taken by a group stops the load with a RuntimeException instead of
			// being treated as a user.
			if (securityAdmin.isGroup(user.getName()))
				throw new RuntimeException("principal " + name
						+ " is a group, not a user");
			if (!JMQConfig.DEFAULT_PASSWORD.equals(password)) {
				info("  user " + name + " exists, updating password");
				securityAdmin.updatePassword(name, password);
			}
		}
	}

	// create a group
	private static void createGroup(JMQSecurityAdmin securityAdmin,
			String name, String[] members) throws RemoteException,
			JMSException {
		// A new group gets every listed member. An existing group only gains members it lacks, and
		// members missing from the file are kept; for example, server members a,b and file members
		// b,c add only c.
		Principal group = securityAdmin.getPrincipal(name);
		if (group == null) {
			securityAdmin.createGroup(name);
			for (int i = 0; i < members.length; i++)
				securityAdmin.addPrincipalToGroup(members[i], name);
		} else {
			// A name already taken by a user stops the load.
			if (!securityAdmin.isGroup(group.getName()))
				throw new RuntimeException("principal " + name
						+ " is a user, not a group");
			info("  group " + name + " exists, updating members");
			String[] prinMembers = securityAdmin.listGroupMembers(name);
			Vector mems = new Vector(prinMembers.length);
			for (int i = 0; i < prinMembers.length; i++) {
				mems.add(prinMembers[i]);
			}
			for (int i = 0; i < members.length; i++) {
				if (!mems.contains(members[i])) {
					info("   adding " + members[i] + " to " + name);
					securityAdmin.addPrincipalToGroup(members[i], name);
				}
			}
		}
	}

	// create an access control list
	private static void createAcl(JMQSecurityAdmin securityAdmin,
			String aclName, Hashtable acl) throws RemoteException, JMSException
			{
		// The ADMINISTRATORS principal is passed as the owner to each addEntry; if the Acl refuses
		// that owner, the NotOwnerException becomes a RuntimeException.
		Principal owner = securityAdmin.getPrincipal("ADMINISTRATORS");
		Acl aclobj = securityAdmin.getAcl(aclName);
		// A missing ACL is built from scratch and created; an existing one is merged in place and
		// written back with updateAcl.
		if (aclobj == null) {
			aclobj = securityAdmin.newAcl();
			Iterator it = acl.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = (String) entry.getKey();
				Principal prin = securityAdmin.getPrincipal(name);
				// Any principal not yet on the server stops the load, which is why
				// setConfiguration creates users and groups first.
				if (prin == null)
					throw new RuntimeException("principal " + name
							+ " does not exist");
				AclEntry aclEntry = securityAdmin.newAclEntry();
				aclEntry.setPrincipal(prin);
				Vector perms = (Vector) entry.getValue();
				int nperms = perms.size();
				for (int i = 0; i < nperms; i++)
					aclEntry.addPermission((Permission) perms.elementAt(i));
				try {
					aclobj.addEntry(owner, aclEntry);
				} catch (java.security.acl.NotOwnerException e) {
					throw new RuntimeException("failed to add entry to ACL");
				}
			}
			securityAdmin.createAcl(aclName, aclobj);
		} else {
			info("  ACL " + aclName + " exists, updating entries");
			// Indexes the current entries by principal name; if two entries share a name, the
			// later one in the enumeration wins.
			TreeMap aclExisting = new TreeMap();
			Enumeration enu = aclobj.entries();
			while (enu.hasMoreElements()) {
				AclEntry ae = (AclEntry) enu.nextElement();
				aclExisting.put(ae.getPrincipal().getName(), ae);
			}

			Iterator it = acl.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = (String) entry.getKey();
				Principal prin = securityAdmin.getPrincipal(name);
				if (prin == null)
					throw new RuntimeException("principal " + name
							+ " does not exist");
				Vector perms = (Vector) entry.getValue();
				int nperms = perms.size();

				// A principal without an entry gets a new one with all the file's permissions. A
				// principal with an entry only gains the permissions checkPermission reports
				// missing. Nothing is removed, so an entry holding CONSUME, loaded with a file
				// listing PRODUCE, ends with both.
				if (aclExisting.get(name) == null) {
					info("  adding entry for " + name + " to ACL " + aclName);
					AclEntry aclEntry = securityAdmin.newAclEntry();
					aclEntry.setPrincipal(prin);
					for (int i = 0; i < nperms; i++)
						aclEntry.addPermission((Permission) perms.elementAt(i));
					try {
						aclobj.addEntry(owner, aclEntry);
					} catch (java.security.acl.NotOwnerException e) {
						throw new RuntimeException(
								"failed to add entry to ACL");
					}
				} else {
					AclEntry ae = (AclEntry) aclExisting.get(name);
					for (int i = 0; i < nperms; i++) {
						Permission perm = (Permission) perms.elementAt(i);
						if (!ae.checkPermission(perm)) {
							info("  adding permission " + perm
									+ " to principal " + name + " in ACL "
									+ aclName);
							ae.addPermission(perm);
						}
					}
				}
			}
			// The merged Acl is sent back once, after all entries have been processed.
			securityAdmin.updateAcl(aclName, aclobj);
		}
			}

	// create a destination, or update its properties if it already exists
	private static void createDestination(
			JMQDestinationAdmin destinationAdmin, String name, int type,
			Properties props) throws JMSException, RemoteException {
		try {
			// Reading the properties works as an existence probe, and a JMSException is taken to
			// mean the destination is absent. Any JMSException inside the try, including one from
			// setDestinationProperties, leads to a createDestination call.
			destinationAdmin.getDestinationProperties(name, type);
			info("  destination " + name + " exists, updating properties");
			destinationAdmin.setDestinationProperties(name, type, props);
		} catch (JMSException e) {
			destinationAdmin.createDestination(name, type, props);
		}
	}

	// get a string value from a DOM element
	private static String getStringValue(Element element, String tagName) {
		String value = null;
		// Searches all descendants and takes the first match in document order. No match throws a
		// RuntimeException, and an element with no children gives an empty string. Only the first
		// child's value is read, so text split by a comment yields only its first part.
		NodeList nodes = element.getElementsByTagName(tagName);

		if (nodes.getLength() == 0)
			throw new RuntimeException("no tag found for " + tagName);

		Node node = nodes.item(0);
		if (!node.hasChildNodes())
			value = "";

		else
			value = node.getFirstChild().getNodeValue();
		return value;
	}

	// get an array of string values from a DOM element
	private static String[] getStringValues(Element element, String tagName) {
		// Returns every matching descendant in document order, duplicates included; zero matches
		// give an empty array, but a matching element with no children throws.
		NodeList nodes = element.getElementsByTagName(tagName);
		int nNodes = nodes.getLength();
		ArrayList values = new ArrayList(nNodes);
		for (int i = 0; i < nNodes; i++) {
			Node node = nodes.item(i);

			if (!node.hasChildNodes())
				throw new RuntimeException("element " + tagName
						+ " has no value");

			values.add(node.getFirstChild().getNodeValue());
		}
		return (String[]) values.toArray(new String[nNodes]);
	}

	// return an XML parser
	private static DocumentBuilder getParser() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in configuration files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Any parser configuration failure, including an unsupported feature name, becomes an
			// unchecked RuntimeException, so callers need not declare it.
			throw new RuntimeException("failed to instantiate parser: " + e);
		}
	}

}
