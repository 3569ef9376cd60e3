package com.syrorio.jms.api;

import com.syrorio.jbroker.ORBLite;
import com.syrorio.jbroker.util.ClassUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.jms.JMSException;

import org.omg.CORBA.ORB;

/**
 * exteNd Messaging Platform message service interface.
 * <br>The message service API lets the message service run in your own JVM process:
 * <code><pre>
 * JMQMessageService service = JMQMessageService.init(properties); // create message service
 * service.start();                                                // and start
 * </pre></code>
 *
 * <p>The properties passed to the init method configure the message service.
 * The MSGSVC_* constants of this class name the property keys.
 */
public abstract class JMQMessageService{
    /**
     * Unlike the other MSGSVC_ constants, this value is a file name, not a dotted property key.
     */
    public static final String MSGSVC_PROPFILE   = "msgsvc.properties";
    /**
     * A name to use for this message server.
     */
    public static final String MSGSVC_NAME = "msgsvc.name";

    public static final String MSGSVC_ROUTER_TARGETS = "msgsvc.router.targets";
    public static final String MSGSVC_ROUTER_TOPICS = "msgsvc.router.topics";
        
    public static final String MSGSVC_ERROR_QUEUE    = "msgsvc.error.queue";

    public static final String MSGSVC_CLUSTER_MEMBERS = "msgsvc.cluster.members";
    public static final String MSGSVC_CLUSTER_IDENTIFICATION = "msgsvc.cluster.identification";
    public static final String MSGSVC_CLUSTER_TOPICS    = "msgsvc.cluster.topics";

    public static final String MSGSVC_TOPIC_FACTORY = "msgsvc.factory.topic";
    public static final String MSGSVC_TOPIC_XA_FACTORY = "msgsvc.factory.xa.topic";
    public static final String MSGSVC_QUEUE_FACTORY = "msgsvc.factory.queue";
    public static final String MSGSVC_QUEUE_XA_FACTORY = "msgsvc.factory.xa.queue";
    public static final String MSGSVC_PORT       = "msgsvc.port";
    public static final String MSGSVC_LOGDIR     = "msgsvc.logdir";
    public static final String MSGSVC_THREADSMAX = "msgsvc.maxthreads";
    public static final String MSGSVC_MEMORY     = "msgsvc.memory";
    public static final String MSGSVC_STORE      = "msgsvc.store";
    public static final String MSGSVC_JDBC_DRIVER   = "msgsvc.jdbc.driver";
    public static final String MSGSVC_JDBC_URL      = "msgsvc.jdbc.url";
    public static final String MSGSVC_JDBC_USER     = "msgsvc.jdbc.user";
    public static final String MSGSVC_JDBC_PASSWORD = "msgsvc.jdbc.password";
    public static final String MSGSVC_JDBC_MINPOOLSIZE = "msgsvc.jdbc.minpoolsize";
    public static final String MSGSVC_JDBC_MAXPOOLSIZE = "msgsvc.jdbc.maxpoolsize";
    public static final String MSGSVC_JDBC_MAXMSGSIZE  = "msgsvc.jdbc.maxmsgsize";

    public static final String MSGSVC_ENABLE_SECURITY = "msgsvc.security.enable";
    public static final String MSGSVC_SECURITY_REALM   = "msgsvc.security.realm";
    public static final String MSGSVC_SECURITY_MANAGER   = "msgsvc.security.manager";

    public static final String MSGSVC_SECURITY_AUTHORIZATION = "msgsvc.security.authorization";


    public static final String MSGSVC_ENABLE_SSL         = "msgsvc.ssl.enable";
    public static final String MSGSVC_SSL_CERTIFICATE    = "msgsvc.ssl.certificate";
    public static final String MSGSVC_SSL_CLIENT_CERTIFICATE     = "msgsvc.ssl.client.certificate";
    public static final String MSGSVC_SSL_PASSWORD       = "msgsvc.ssl.password";
    public static final String MSGSVC_SSL_CIPHER_SUITES  = "msgsvc.ssl.cipher.suites";

    public static final String MSGSVC_ENABLE_NAMING = "msgsvc.naming.enable";
    public static final String MSGSVC_STORE_DIR          = "msgsvc.store.dir";
    public static final String MSGSVC_STORE_SYNC          = "msgsvc.store.sync";

    public static final String MSGSVC_DEBUG          = "msgsvc.debug";
    public static final String MSGSVC_VERBOSE        = "msgsvc.verbose";
    public static final String MSGSVC_CONFIG_FILE    = "msgsvc.config.file";

    /**
     * Creates the message service.
     * @param properties properties used to configure the message service
     * @return the new message service
     * @see JMQMessageService#getORB
     * @see JMQMessageService#start
     * @see JMQMessageService#shutdown
     * @throws JMSException if there is a problem creating the instance
     */
    public synchronized static  JMQMessageService init(Properties properties)
    throws JMSException {
        // Hands a null ORB to the implementation constructor. This overload is the only path that
        // does so, because the two-argument init rejects null.
        return createImpl(null, properties);
    }

    /**
     * Creates the message service on the given ORB.
     * The ORB must be a Novell exteNd Messaging Platform ORB.
     * @param orb the ORB the message service is created with
     * @param properties properties used to configure the message service
     * @return the new message service
     * @see JMQMessageService#getORB
     * @see JMQMessageService#start
     * @see JMQMessageService#shutdown
     * @throws NullPointerException if orb is null
     * @throws JMSException if the ORB is not supported or there is a problem
     * creating the instance
     */
    public synchronized static  JMQMessageService init(ORB orb, Properties properties)
    throws JMSException {
    	// Checked first so a null ORB gets a NullPointerException with a message. The error branch
    	// below would otherwise fail on orb.getClass().
    	if (orb == null)
    		throw new NullPointerException("ORB is null");
    	// Only these two ORB classes are accepted. Any other ORB, including the JDK's own, is
    	// refused before the implementation class is loaded.
    	if ((orb instanceof ORBLite) || (orb instanceof com.syrorio.jbroker.ORB))
    		return createImpl(orb, properties);
    	else
    		throw new JMSException("ORB " + orb.getClass().getName() + " is not supported. The JMS server must be created with a Novell exteNd Messaging Platform ORB");
    }

    /**
     * Loads the server implementation by reflection and reports any failure,
     * including one thrown by its constructor, as a JMSException.
     */
    private static JMQMessageService createImpl(ORB orb, Properties properties)
    throws JMSException {
    	try {
            // The server class is looked up by name, so it is needed only at run time. Its public
            // constructor must take exactly (ORBLite, Properties); otherwise getConstructor fails
            // and the caller sees the internal-error JMSException below. The two Class objects are
            // cached on first use. createImpl is reached only through the synchronized init
            // methods, so the lazy assignments are not raced.
            return  (JMQMessageService) ClassUtil.forName("com.syrorio.jms.server.MessageServiceImpl")
                .getConstructor(new Class[] {(orbLiteClass == null) ? (orbLiteClass = classForName("com.syrorio.jbroker.ORBLite")) : orbLiteClass,
                                             (propertiesClass == null) ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass})
                .newInstance(new Object[] {orb, properties});
    	}
    	catch (Exception ex) {
            // Unwraps an exception thrown by the implementation's constructor, so a JMSException
            // from it reaches the caller unchanged. An Error target is not unwrapped; the
            // InvocationTargetException itself is linked instead.
            if (ex instanceof InvocationTargetException) {
                Throwable next = ((InvocationTargetException) ex).getTargetException();
                if (next instanceof Exception)
                    ex = (Exception) next;
            }
    	    if (ex instanceof JMSException)
    		    throw (JMSException) ex;
    	    else {
                // Anything else, such as a missing class, a missing constructor or an access
                // failure, becomes a generic JMSException with the cause linked.
                JMSException jms = new JMSException("internal error - consult linked exception for details");
                jms.setLinkedException(ex);
    		    throw jms;
    	    }
    	}
    }

    /**
     * Lazily filled by createImpl and read only there, under the class lock held by init.
     */
    static Class orbLiteClass;
    static Class propertiesClass;

    /**
     * Returns the ORB used by the message service
     * @return the ORB used by the message service
     */
    public abstract org.omg.CORBA.ORB getORB()
    throws JMSException;

    /**
     * Starts the message service
     * @throws JMSException if there is a problem starting the message service
     */
    public abstract void start()
    throws JMSException;

    /**
     * Shuts down the message service
     * @throws JMSException if there is a problem shutting down the
     * message service
     */
    public abstract void shutdown()
    throws JMSException;

    /**
     * Rethrows the checked ClassNotFoundException as NoClassDefFoundError. Being an Error, it
     * escapes the catch (Exception) in createImpl instead of being wrapped in a JMSException.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
