/*
 * Command-line tool that loads broker properties, opens the message store they describe and runs
 * one store command: create, destroy, migrate, info, dump or version. main parses the arguments
 * into the static _cmdline, then builds a DBUtil whose constructor opens the store, and calls
 * execute, which picks the first command present in a fixed order and then shuts the store down. A
 * failure prints the most useful message found on the exception or its linked exception and exits
 * with status 1.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.util.CommandArg;
import com.syrorio.jbroker.util.CommandLine;
import com.syrorio.jms.api.JMQDatabase;
import com.syrorio.jms.core.JMQDestinationProperties;
import com.syrorio.jms.store.ConsumerDesc;
import com.syrorio.jms.store.MessageDesc;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.QueueDesc;
import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.TopicDesc;
import com.syrorio.jms.util.Copyright;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;

import org.omg.CORBA.LongHolder;

/**
 * Command line tool to create, migrate, inspect, dump and destroy the
 * message store database.
 */
public class DBUtil extends JMQDatabase {
    
    /**
     * Static and mutable: create and destroy append the configured store name to it, so every
     * later message in the same run uses the longer text.
     */
    static public String _id = "JMS server database";
    /**
     * Target version: migrate treats a store that reports this exact string as already migrated,
     * and names it in success messages.
     */
    public static final String _version = "5.1";
    
    //
    // for debugging database interface
    //
    private static boolean _debug = false;
    /**
     * Printed when no arguments are given, when parsing fails, or when no known command was set.
     */
    private static final String _usage =
	"Usage: dbinit <command> [options]\n\n" +        
"where commands and options include:\n" +
"    -help               print out this message\n" +
"    -props <prop file>  use specified properties file\n" +
"    -create             create the store\n" +
"    -migrate            migrate database from previous version\n" +
"    -info [destination] display information [about destination]\n" +
"    -destroy            destroy the store\n\n" +
Copyright._copyright + "\n";
    
    /**
     * Filled by parseArguments and read by execute, so main must parse before it constructs and
     * executes a DBUtil.
     */
    private static CommandLine _cmdline;
    
    /**
     * Opened once by the constructor from _props; execute shuts it down on its normal return
     * paths.
     */
    private MessageStore _store;
    private final Properties _props;
    
    
        public static void main(String[] args) {
    //
    // check command line arguments
    //
	if (args.length == 0 || parseArguments(args) == false) {
	    // Usage is printed with exit status 0 both for no arguments and for arguments the parser
	    // rejects.
	    System.out.println(_usage);
	    System.exit(0);
	}
	
	try {
	    // Any value of the JMQDebug system property, even an empty one, turns on stack traces for
	    // failures.
	    if (null != System.getProperty("JMQDebug"))
			_debug = true;

	//
	// load properties
	//
	String propfile = _cmdline.getArgAsString("props");
	// An explicit -props file wins; otherwise msgsvc.properties is looked up through the system
	// class loader.
	InputStream is = (propfile != null ? new FileInputStream(new File(propfile)) :
	    ClassLoader.getSystemResourceAsStream("msgsvc.properties"));

	Properties props = new Properties();
	props.load(is);
	
	// Set after load, so this pool size replaces any value the properties file gave.
	props.setProperty("msgsvc.jdbc.minpoolsize", "2");

	// The constructor opens the store, so store failures surface here and reach the catch below.
	DBUtil dbutil = new DBUtil(props);
	dbutil.execute();
	System.exit(0);
	
    } catch (Exception ex) {
	    // The message starts as the exception's own text; each later step replaces it only while
	    // it is still null or empty.
	    String name = ex.getMessage();
	    if (_debug) ex.printStackTrace();

	//
	// get linked exceptions
	//
	    if  (ex instanceof JMSException) {
	    JMSException jmsex = (JMSException)ex;

	    if (jmsex.getLinkedException() != null) {
		if (_debug) {
		System.out.println("linked exception:");
		    jmsex.getLinkedException().printStackTrace();
		}
	        // For a JMSException without its own text, the linked exception's message is used
	        // instead.
	        if (name == null || name.length() == 0)
		    name = jmsex.getLinkedException().getMessage();
	    }
	}
	//
	// get linked exceptions
	//
	if  (ex instanceof StoreException) {
	    StoreException dbex = (StoreException)ex;
		
	if (dbex.getLinkedException() != null) {
		if (_debug) {
		System.out.println("linked exception:");
		    dbex.getLinkedException().printStackTrace();
		}
		if (name == null || name.length() == 0)
			name = dbex.getMessage();
	    }
	}
	    // Last resort: toString includes at least the exception class name, so some text is always
	    // printed before exit status 1.
	    if (name == null || name.length() == 0)
		name = ex.toString();
	    System.err.println(name);
	System.exit(1);
	}
    }
    
        public DBUtil(Properties props) throws JMSException {
		_props = props;
		_store = MessageStore.getStore(_props, null);
    }
    
        /**
         * Defines the accepted options, stores the parser in the static _cmdline for execute to
         * query, and returns the parse result; false makes main print usage and exit.
         */
        static boolean parseArguments(String[] args) {
		// set up command line arguments
		CommandArg specs[] = {
		    
		    // basic options
		    new CommandArg("help", false, 0, 0),
		    new CommandArg("destroy", false, 0, 0),
		    new CommandArg("create", false, 0, 0),
		    new CommandArg("migrate", false, 0, 0),
		    new CommandArg("props", false, 1, 1),
		    new CommandArg("info", false, 0, 1),
		    new CommandArg("version", false, 0, 0),
			new CommandArg("dump", false, 0, 0)
		};
	
		_cmdline = new CommandLine("dbinit", specs, _usage, "-", false);
		// The dump option can also be given under the alias d.
		_cmdline.getArgDef("dump").setAlias("d");
		return _cmdline.parse(args, null);
    }
    
    /**
     * Commands are tested in a fixed order and only the first one present runs, so -create
     * -destroy creates, and -info -dump shows info only.
     */
    private void execute() throws JMSException {
	//
	// check if -create
	//
	if (_cmdline.getArg("create") != null) {
	    
	    // With an existing store, -create succeeds only when -migrate is also given; that path
	    // shuts the store down itself and returns early.
	    if (exists()) {
		if (_cmdline.getArg("migrate") != null) {
		    migrate();
		    _store.shutdown(_props);
		    return;
		} else {
		    throw new JMSException(_id +
			    " already exists ... use -destroy to remove first");
		}
	    } else {
		// When msgsvc.name is set, _id gains the quoted name, e.g. a name east gives JMS server
		// database 'east' in this and later messages.
		String myName = _props.getProperty("msgsvc.name");
		if (myName != null) {
		    _id = _id + " '" + myName + "'";
		}
		System.out.println("creating " + _id + ", please wait ...");
		create();
	    }
	} else if (_cmdline.getArg("destroy") != null) {
	    // Destroy refuses a store that does not exist, mirroring create's refusal of one that
	    // does.
	    if (exists() == false) {
			throw new JMSException(_id + " doesn't exist ... use -create first");
	    } else {
		String myName = _props.getProperty("msgsvc.name");
		if (myName != null) {
		    _id = _id + " '" + myName + "'";
		}
		System.out.println("destroying " + _id + ", please wait ...");
		destroy();
	    }
	} else if (_cmdline.getArg("migrate") != null) {
	    migrate();
	} else if (_cmdline.getArg("info") != null) {
	    info(_cmdline.getArgAsString("info"));
		} else if (_cmdline.getArg("dump") != null) {
			dump();
	} else if (_cmdline.getArg("version") != null) {
	   System.out.println(_id + " version " + version());	    
	} else {
	    // No recognized command: usage is printed, and the store is still shut down below.
	    System.out.println(_usage);
	}

	//
	// shut down the store before exiting
	//
	_store.shutdown(_props);
    }
    
        /**
         * Checks existence itself, so it refuses an existing store whichever caller invokes it.
         */
        public void create() throws JMSException {
	if (_store.exists(_props)) {
	    throw new JMSException(_id + " already exists");
	}
	_store.create(_props);
    }
    
	    public void destroy() throws JMSException {
	if (_store.exists(_props) == false) {
	    throw new JMSException(_id + " doesn't exist");
	}
	_store.destroy(_props);
    }

	    public void dump() throws JMSException {
	if (_store.exists(_props) == false) {
	    throw new JMSException(_id + " doesn't exist");
	}
	_store.dump(_props);
    }
    
        /**
         * Fails both when the store is absent and when it reports no version; info calls it only
         * for those checks and discards the result.
         */
        public String version() throws JMSException {
	if (_store.exists(_props) == false) {
	    throw new JMSException(_id + " doesn't exist");
	}
	String version = _store.version();
	if (version == null) {
	    throw new JMSException(_id + " version not found");
	}
	return version;
    }
    
        private boolean exists() throws JMSException {
	return _store.exists(_props);
    }
    
	    /**
	     * Picks the chain of store migration steps from the version the store reports and runs
	     * them in order; e.g. a store at 2.0 runs only migrate2_0to2_1, while 1.2 runs
	     * migrate1_2to1_3 and then migrate2_0to2_1. The already-current, unsupported and
	     * missing-version branches end the process directly, with status 0, 0 and 1.
	     */
	    private void migrate() throws JMSException {
	String version = _store.version();
	if ("1.1".equals(version)) {
	    System.out.println("migrating " + _id + " v1.0, please wait ...");
	    _store.migrate1_1to1_2();
	    _store.migrate1_2to1_3();
	    _store.migrate2_0to2_1();
	    System.out.println("migration to v" + _version + " successfull");
	}
	else if ("1.2".equals(version)) {
	    System.out.println("migrating " + _id + " v1.1, please wait ...");
	    _store.migrate1_2to1_3();
	    _store.migrate2_0to2_1();
	    System.out.println("migration to v" + _version + " successfull");
	}
	else if ("1.3".equals(version)) {
	    System.out.println("migrating " + _id + " v1.3, please wait ...");
	    _store.migrate1_3to2_0();
	    _store.migrate2_0to2_1();
	    System.out.println("migration to v" + _version + " successfull");
	}
	else if ("2.0".equals(version)) {
	    System.out.println("migrating " + _id + " v2.0, please wait ...");
	    _store.migrate2_0to2_1();
	    System.out.println("migration to v" + _version + " successfull");
	}
	else if ("2.1".equals(version)) {
	    System.out.println("migrating " + _id + " v2.1, please wait ...");
	    _store.migrate2_1to5_1();
	    System.out.println("migration to v" + _version + " successfull");
	}
	else if ("5.1".equals(version)) {
	    System.out.println(_id + " has already been migrated");
	    System.exit(0);
	}
	else if (version != null) {
	    System.out.println("migration from v" + version + " not supported");
	    System.exit(0);
	}
	else {
	    System.out.println(_id + " version not found");
	    System.exit(1);
	}
    }
    
	    /**
	     * Without a name, lists all queues and topics in the store; with a name, both the queue
	     * and the topic lookups run, so details are printed for either or both when they share
	     * that name.
	     */
	    private void info(String destName) throws JMSException {
		version();
		if (destName == null) {
		    // Print out list of destinations
		    Iterator dests = _store.getAllQueues();
		    if (dests.hasNext()) {
			System.out.println("queues:");
		    }
		    else System.out.println("no queues");
		    QueueDesc q;
		    TopicDesc t;
		    while (dests.hasNext()) {
			q = (QueueDesc)dests.next();
			System.out.println(" " + q.getName());
		    }
		    dests = _store.getAllTopics();
		    if (dests.hasNext()) {
			System.out.println("topics:");
		    }
		    else System.out.println("no topics");
				while (dests.hasNext()) {
					t = (TopicDesc)dests.next();
					// Topics whose names start with $ are left out of the listing.
					if (! t.getName().startsWith("$"))
					    System.out.println(" " + t.getName());
				}
		    
		} else {
		    _store.synchronize();
		    QueueDesc queue = _store.getQueue(destName);
		    if (queue != null) {
			System.out.println("information about queue " + destName);
				JMQDestinationProperties props = queue.getDestinationProperties();
				System.out.println(" max message size: " 
				   + props.getMaxMessageSize());
				System.out.println(" max number of consumers: "
				   + props.getMaxConsumer());
				System.out.println(" max unconsumed messages: "
				   + props.getMaxUnconsumedMessages());
				System.out.println(" max unconsumed message bytes: "
				   + props.getMaxUnconsumedBytes());
				System.out.println(" allows durable subscribers: "
				   + props.durableConsumersAllowed());
				System.out.println(" send enabled: " + props.sendEnabled());
				System.out.println(" receive enabled: " + props.receiveEnabled());
				System.out.println(" message expiration: " 
				   + props.getMessageExpiration());
				System.out.println(" access control list: " + props.getAclName());
						   
			// Counts the queue's stored messages one by one while walking the iterator, passing
			// flushExpired as false just as the destination cache does.
			long id = queue.getNumber();
			Iterator messages = _store.getAllQueueMsgs(id, false);
			int sum = 0;
			while (messages.hasNext()) {
			    ++sum;
			    messages.next();
			}
				System.out.println(" unselected messages: " + sum);
		    } 
		    TopicDesc topic = _store.getTopic(destName);
		    if (topic != null) {
			System.out.println("information about topic " + destName);
				JMQDestinationProperties props = topic.getDestinationProperties();
				System.out.println(" max message size: " 
				   + props.getMaxMessageSize());
				System.out.println(" max number of consumers: "
				   + props.getMaxConsumer());
				System.out.println(" max unconsumed messages: "
				   + props.getMaxUnconsumedMessages());
				System.out.println(" max unconsumed message bytes: "
				   + props.getMaxUnconsumedBytes());
				System.out.println(" allows durable subscribers: "
				   + props.durableConsumersAllowed());
				System.out.println(" send enabled: " + props.sendEnabled());
				System.out.println(" receive enabled: " + props.receiveEnabled());
				System.out.println(" message expiration: " 
				   + props.getMessageExpiration());
				System.out.println(" access control list: " + props.getAclName());

			ConsumerDesc[] consumers;
						long id[];
						LongHolder consumerNum = new LongHolder();
						id = _store.getSubscribers(destName);
	    	// With no subscriber ids or no consumer records info returns at once, which also skips
	    	// the no-such-destination check at the end.
	    	if (id == null) return;
	    	consumers = _store.getConsumers(id);
						if (consumers == null) return;
			long[] messagesIds;
			MessageDesc[] allMessages;
			for (int i=0; i<consumers.length; i++) {
			    // The call writes consumerNum.value, which is then passed to getTopicMsgs to fetch
			    // the messages counted for this subscriber.
			    messagesIds = _store.getAckTopicMessages(consumers[i].getNumber(),
			                                             consumerNum);
			    allMessages = _store.getTopicMsgs(topic.getNumber(),
			                                       consumerNum.value);
			    // Outstanding count is all fetched messages minus those whose number appears among
			    // the acknowledged ids; e.g. 5 messages with 2 of their numbers acknowledged
			    // leaves 3. The break keeps one message from being subtracted twice when its id is
			    // listed more than once.
			    int sum = allMessages.length;
			    for (int m=0; m<allMessages.length; ++m)
				for (int a=0; a<messagesIds.length; ++a)
				    if (messagesIds[a] == allMessages[m].getNumber()) {
					--sum; 
					break;
				    }
			    
				System.out.println(" durable subscriber " + consumers[i].getName() +
				                   ": " + sum + " outstanding messages");
			}
		    } 
		    // Reached with both null only when neither lookup matched the given name.
		    if (topic==null && queue==null) {
			System.out.println("no such destination: " + destName);
		    }
		}
    }
}
