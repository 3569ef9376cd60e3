/*
 * Command-line admin tool that creates or deletes one JMS queue or topic on a broker. main passes
 * the arguments to parseArguments, which fills the shared static _cmdline. It then copies user,
 * password, host and port into static fields, gathers -prop pairs into a Properties object, and
 * runs the first command it finds. Each of the four public operations builds its own connection
 * factory from those static fields, opens a connection, uses its destination admin, and closes the
 * connection in a finally block. Called outside main, they use whatever the static fields hold, by
 * default localhost, port 53506 and null credentials.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.util.CommandArg;
import com.syrorio.jbroker.util.CommandLine;
import com.syrorio.jms.api.JMQQueueConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnection;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.util.Copyright;

import java.util.Hashtable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

/**
 * All state is static and set by main, so the class is used through its static methods and is
 * never instantiated here.
 */
public class JMQUtil
{
    //----------------------------------------------------------------------------
    //                    c l a s s  m e m b e r
    //----------------------------------------------------------------------------
    private static CommandLine _cmdline;
    
    /**
     * Set once from the -verbose flag in main; read only by info().
     */
    private static boolean _verbose = false;
    /**
     * Stays null unless -user is given; passed unchanged to every connection factory.
     */
    private static String  _username;
    private static String  _password;
    /**
     * Default host, replaced only when -host has a value.
     */
    private static String  _host = "localhost";    
    /**
     * Default port, which matches the one named in the usage text; replaced by a validated -port
     * value.
     */
    private static int     _port = 53506;
	    
    /**
     * Printed to stderr when parsing fails or the port is bad, and to stdout when no command is
     * given.
     */
    private static final String _usage =
"Usage: jmqutil <command> <destination name>\n\n"       
+ "where commands and options include:\n"
+ "    -help                          print out this message\n"
+ "    -verbose                       run in verbose mode\n"
+ "    -createTopic (or -ct) <name>   create a new topic\n"
+ "    -deleteTopic (or -dt) <name>   delete a topic\n"
+ "    -createQueue (or -cq) <name>   create a new queue\n"
+ "    -deleteQueue (or -dq) <name>   delete a queue\n" 
+ "    -prop <name> <value>           specify destination property\n" 
+ "    -user <user>                   user name when connecting to server\n"
+ "    -password <pass>               password when connecting to server\n"
+ "    -host <host>                   server host (default is localhost)\n"
+ "    -port <port>                   server port (default is 53506)\n"
      
+ "\n"
+ Copyright._copyright
+ "\n";
   
    //------------------------------------------------------------------------
    //
    //  M a i n s
    //
    //------------------------------------------------------------------------
    public static void main(String args[])
    {
        // On a parse error or stray trailing words this call exits with status 1, so _cmdline is
        // set from here on.
        parseArguments(args);
       
        // A non-null result means the flag was present; -verbose takes no value.
        _verbose = (_cmdline.getArg("verbose") != null );
        _username = _cmdline.getArgAsString("user");
        _password = _cmdline.getArgAsString("password");

        if ( _cmdline.getArgAsString("host") != null )
        {
            _host = _cmdline.getArgAsString("host");            
        }
        
        if ( _cmdline.getArgAsString("port") != null )
        {
            try
            {
                // For example "-port abc" fails to parse, and "-port 0" or "-port -5" parse but
                // are rejected on the next line; every such case prints usage and exits with
                // status 1.
                _port = Integer.parseInt(_cmdline.getArgAsString("port"));
                if ( _port <= 0 ) throw new NumberFormatException();
            }
            catch (NumberFormatException exception)
            {
                System.err.println(_usage);
                System.exit(1);
            }
        }
                        
        Hashtable myargs = _cmdline.getArgs();
        Properties properties = new Properties();
        // The array holds alternating entries: even indexes are property names and the following
        // odd index is the value. If a name repeats, put keeps the later value.
        String [] plist = (String[])myargs.get("prop");
        if (plist != null)
        {
            for (int i = 0 ; i < plist.length; i += 2)
            {
                properties.put(plist[i], plist[i+1]);
            }
        }

        // Only one command runs per invocation, in the order createQueue, createTopic,
        // deleteQueue, deleteTopic. If -cq and -ct are both given, only the queue is created. The
        // gathered properties are used only by the two create commands.
        if ( _cmdline.getArg("createQueue") != null )
        {
            String queueName = _cmdline.getArgAsString("createQueue");
      
            info("creating queue " + queueName + " with properties " + properties);
            try 
            {
                Queue queue = createQueue(queueName,properties);
                info("created queue " + queue);
            }
            catch (Exception exception) 
            {
                // Prints a stack trace only when JMQDebug is set; the message line below is always
                // printed.
                debug(exception);
                // Some exceptions carry no message, so their toString (class name and any message)
                // is printed instead of a blank line.
                String msg = exception.getMessage();
                if ((msg == null) || (msg.length() == 0)) 
                    msg = exception.toString();
                System.err.println(msg);
            }
        }
        else if ( _cmdline.getArg("createTopic") != null )
        {
            String topicName = _cmdline.getArgAsString("createTopic");
      
            info("creating topic " + topicName + " with properties " + properties);

            try 
            {
                Topic topic = createTopic(topicName,properties);
                info("created topic " + topic);
            }
            catch (Exception exception) 
            {
                debug(exception);
                String msg = exception.getMessage();
                if ((msg == null) || (msg.length() == 0)) 
                    msg = exception.toString();
                System.err.println(msg);
            }
        } 
        else if ( _cmdline.getArg("deleteQueue") != null )
        {
            String queueName = _cmdline.getArgAsString("deleteQueue");
            
            info("deleting queue " + queueName);
            try
            {
                deleteQueue(queueName);
                info("deleted queue " + queueName);
            }
            catch (Exception exception)
            {
                debug(exception);
                String msg = exception.getMessage();
                if ((msg == null) || (msg.length() == 0)) 
                    msg = exception.toString();
                System.err.println(msg);
            }
        }
        else if ( _cmdline.getArg("deleteTopic") != null )
        {
            String topicName = _cmdline.getArgAsString("deleteTopic");
            
            info("deleting topic " + topicName);
            
            try
            {
                deleteTopic(topicName);
                info("deleted topic " + topicName);
            }
            catch (Exception exception)
            {
                debug(exception);
                String msg = exception.getMessage();
                if ((msg == null) || (msg.length() == 0)) 
                    msg = exception.toString();
                System.err.println(msg);
            }
        }
        else
        {
            // No command given, for example just "jmqutil -verbose": the usage text goes to stdout
            // and the exit status is 0.
            System.out.println(_usage);
        }
        // Reached after success and also after a caught failure, so the exit status is 0 in both
        // cases; failures show only as stderr output.
        System.exit(0);
    }

    private static void debug(Exception exception)
    {
        // The property is checked on each call, and any value, even an empty one, turns on stack
        // traces.
        if (System.getProperty("JMQDebug") != null) 
        {
            exception.printStackTrace(System.err);
            // A JMSException can wrap an underlying cause that its own stack trace does not show,
            // so the linked exception is printed separately.
            if (exception instanceof JMSException) 
            {
                JMSException jmse = (JMSException)exception;
                if (jmse.getLinkedException() != null) 
                {
                    System.err.println("linked exception:");
                    jmse.getLinkedException().printStackTrace(System.err);
                }
            }
        }       
    }
    
    private static void parseArguments(String [] args)
    {
        // The trailing numbers are 0 for -help and -verbose, which take no value in the usage
        // text, 1 for one-value options, and 2 for -prop, which takes a name and a value.
        CommandArg [] arglist =
        {
            new CommandArg("help",          false, 0, 0),
            new CommandArg("user",          false, 1, 1), 
            new CommandArg("password",      false, 1, 1), 
            new CommandArg("host",          false, 1, 1), 
            new CommandArg("port",          false, 1, 1), 
            new CommandArg("verbose",       false, 0, 0), 
            new CommandArg("createTopic",   false, 1, 1), 
            new CommandArg("deleteTopic",   false, 1, 1), 
            new CommandArg("createQueue",   false, 1, 1), 
            new CommandArg("deleteQueue",   false, 1, 1), 
            new CommandArg("prop",          false, 2, 2)
        };
	    
        _cmdline = new CommandLine("jmqutil", arglist, _usage, "-", false);
        // These aliases are the short forms listed in the usage text, such as -cq for
        // -createQueue.
        _cmdline.getArgDef("createQueue").setAlias("cq");
        _cmdline.getArgDef("createTopic").setAlias("ct");
        _cmdline.getArgDef("deleteQueue").setAlias("dq");
        _cmdline.getArgDef("deleteTopic").setAlias("dt");
        // -prop is the only argument marked appendable; main reads its value as one flat String
        // array of pairs.
        _cmdline.markAppendable("prop");       

        // Any leftover word that is not an option fails the run, for example "jmqutil -cq a b".
        // getTralingArguments is used as spelled.
        if ( !_cmdline.parse(args, null) || _cmdline.getTralingArguments().length != 0 )
        {
            System.err.println(_usage);
            System.exit(1);
        }
    }
    
    private static void info(String msg)
    {
        // Verbose progress goes to stdout, while errors from main go to stderr.
        if (_verbose) System.out.println(msg);
    }

 
    //----------------------------------------------------------------------------
    //                    c l a s s  f u n c t i o n s
    //----------------------------------------------------------------------------

    /**
     * create a JMS Topic with specified properties.
     *
     * @param name The name of the destination to create
     * @param props The properties for that destination
     * @return a JMS Topic object
     * @exception Exception
     */    
    public static Topic createTopic(String name, Properties props) throws Exception
    {
        //----------------------------------------------------------------------------
        //  create topic 
        //----------------------------------------------------------------------------
        TopicConnectionFactory factory =
            (TopicConnectionFactory)new JMQTopicConnectionFactory("iiop", _host,
                                                                  "jmqutil",_port,
                                                                  _username,_password);                                                                      
                                                             
        // A new factory and connection are created on every call. The fixed "iiop" and "jmqutil"
        // arguments and the static host, port and credentials define the endpoint.
        JMQTopicConnection connection = (JMQTopicConnection)factory.createTopicConnection();
        // destination type 1 is a topic
        Topic topic;
        try
        {
            // The admin call returns a general destination, which is cast to Topic; the same type
            // code must be used in deleteTopic.
            topic = (Topic)connection.getDestinationAdmin().createDestination(name, 1, props); 
        }
        finally
        {
            // Closing in finally releases the connection even when creation fails. If close itself
            // throws, that exception replaces any earlier one.
            connection.close();
        }
        // The topic is returned after its connection has already been closed.
        return topic;        
    }
    
    /**
     * delete a JMS Topic
     *
     * @param name The name of the destination to delete
     * @exception Exception
     */
    public static void deleteTopic(String name) throws Exception         
    {         
        // Built the same way as in createTopic, so host, port and credentials come from the static
        // fields.
        TopicConnectionFactory factory =
            (TopicConnectionFactory)new JMQTopicConnectionFactory("iiop", _host,
                                                                  "jmqutil",_port,
                                                                  _username,_password);                                                                      
                                                             
        JMQTopicConnection connection = (JMQTopicConnection)factory.createTopicConnection();
        try
        {
            // Type code 1 matches the code createTopic uses for topics.
            connection.getDestinationAdmin().deleteDestination(name, 1); 
        }
        finally
        {
            // Closed whether or not the delete succeeds; failures reach main as exceptions.
            connection.close();
        }
    }

    /**
     * create a JMS Queue with specified properties.
     *
     * @param name The name of the destination to create
     * @param props The properties for that destination
     * @return    A JMS Queue object
     * @exception Exception
     */
    public static Queue createQueue(String name, Properties props) throws Exception
    {
        //----------------------------------------------------------------------------
        //  create queue
        //----------------------------------------------------------------------------
        QueueConnectionFactory factory = (QueueConnectionFactory)new JMQQueueConnectionFactory("iiop",
                                                                                               _host,
                                                                                               "jmqutil",
                                                                                               _port,  
                                                                                               _username, _password);
        // Uses the queue-side factory and connection types, otherwise the same as createTopic.
        JMQQueueConnection connection = (JMQQueueConnection)factory.createQueueConnection();
	        
        // destination type 0 is a queue
        Queue queue;
        try
        {
            // The result is cast to Queue; type 0 must also be passed to deleteQueue.
            queue = (Queue)connection.getDestinationAdmin().createDestination(name, 0, props); 
        }
        finally
        {
            // Released in finally so a failed create does not leave the connection open.
            connection.close();
        }

        // The queue is returned after its connection has been closed.
        return queue;
    }
        
    /**
     * delete a JMS Queue.
     *
     * @param name The name of the destination to delete
     * @exception Exception
     */
    public static void deleteQueue(String name) throws Exception
    {
        // Each delete opens a new connection, since nothing is cached between calls.
        QueueConnectionFactory factory = (QueueConnectionFactory)new JMQQueueConnectionFactory("iiop",
                                                                                               _host,
                                                                                               "jmqutil",
                                                                                               _port,
                                                                                               _username, _password);
        JMQQueueConnection connection = (JMQQueueConnection)factory.createQueueConnection();
        
        try
        {
            // Type 0 selects a queue, matching createQueue.
            connection.getDestinationAdmin().deleteDestination(name, 0); 
        }
        finally
        {
            // The connection is closed on both the success and the failure path.
            connection.close();
        }
    }

}
