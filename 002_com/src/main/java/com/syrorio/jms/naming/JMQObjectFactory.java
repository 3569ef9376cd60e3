/*
 * JNDI object factory that turns stored naming entries back into JMS objects. getObjectInstance
 * first settles the process-wide ORB from the environment, the naming context or a fresh init. It
 * then either unwraps a wrapped JMQTopicAndContext or rebuilds a queue, topic or connection
 * factory from a Reference's string addresses. Each failure inside the lookup is printed and
 * turned into a null result, so callers see "not found" rather than an exception.
 */
package com.syrorio.jms.naming;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.SystemProperties;
import com.syrorio.jms.Constants;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQServerInfo;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.JMQXAQueueConnectionFactory;
import com.syrorio.jms.api.JMQXATopicConnectionFactory;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class JMQObjectFactory implements ObjectFactory, Constants

{
    /**
     * Shared by every factory instance and every lookup. Once set, it is reused until setORB
     * replaces it; the getORB overloads fill it only while it is null.
     */
    private static ORB _orb;
    private static final boolean _debug = false;
    public static final String _sunCtx = "com.sun.jndi.cosnaming.CNCtx";

    public JMQObjectFactory() {}

    /**
     * Replaces the cached ORB outright, even if one was already resolved, so later lookups use
     * this one.
     */
    public static synchronized void setORB(ORB orb)
    {
        _orb = orb;
    }

    public static synchronized ORB getORB()
    {
        if (_orb == null)
        {
            // These properties are written only on the first call, just before ORB.init, so that
            // init picks the jbroker ORB and RMI delegate classes. The cast to the jbroker ORB
            // type on the next line depends on this.
            Properties sysp = SystemProperties.getSysProps();
            sysp.put("org.omg.CORBA.ORBClass",     "com.syrorio.jbroker.ORBLite");
            sysp.put("org.omg.CORBA.ORBSingletonClass",     "com.syrorio.jbroker.orb.SingletonORB");

            sysp.put("javax.rmi.CORBA.StubClass",
                                            "com.syrorio.jbroker.rmi.StubDelegate");
            sysp.put("javax.rmi.CORBA.UtilClass",
                                            "com.syrorio.jbroker.rmi.UtilDelegate");
            sysp.put("javax.rmi.CORBA.PortableRemoteObjectClass",
                                        "com.syrorio.jbroker.rmi.PortableRemoteObjectDelegate");

            _orb = (ORB) org.omg.CORBA.ORB.init((String[]) null, null);
        }

        return _orb;
    }

    /**
     * Resolution order while no ORB is cached: an ORB passed under "java.naming.corba.orb" in the
     * JNDI environment, then the ORB behind a CNCtx naming context, then a fresh one from
     * getORB(). Candidates of any other ORB type are skipped.
     */
    public static synchronized ORB getORB(Hashtable environment, Context nameContext)
    {
        if ( _orb == null)
        {
            if ( environment.get( "java.naming.corba.orb" ) != null )
            {
                Object orb = environment.get( "java.naming.corba.orb" );

                if ( orb instanceof ORB )
                {
                    _orb = (ORB) orb;
                }
            }
        }

        if ( _orb == null )
        {
            // Returns null unless nameContext is a CNCtx whose internal stub could be read, so the
            // fallback below still runs.
            org.omg.CORBA.ORB orb = JMQTopicAndContext.getORB(nameContext);

            if ( orb instanceof ORB )
            {
                _orb = (ORB) orb;
            }
        }

        return getORB();
    }

    public Object getObjectInstance(Object refOrContext, Name name, Context nameContext, Hashtable environment ) throws Exception
    {
        // The return value is ignored; the call only fills the static _orb so objects built below
        // can use it.
        getORB(environment, nameContext);

        try
        {
            Object result = null;

            // A CNCtx hands back its own kind of context for a name bound to a JMQTopicAndContext;
            // that case is returned unwrapped here and never reaches the Reference branch.
            if ( JMQTopicAndContext.requiresUnwrap( refOrContext, nameContext ) )
            {
                return JMQTopicAndContext.unwrap( refOrContext );
            }
            else if ( refOrContext instanceof Reference )
            {
                Reference ref       = (Reference) refOrContext;
                String cname        = ref.getClassName();

                if ( cname.startsWith("com.syrorio.jms.api"))
                {
                    // Every com.syrorio.jms.api reference must carry version "5.1". A different
                    // version, or no version address at all, throws here, is caught below, and
                    // yields null.
                    Object oldVsn = ref.get("version").getContent();
                    if (!oldVsn.equals("5.1"))
                        throw new Exception("reference version not supported");
                }

                if (cname.equals("com.syrorio.jms.api.JMQQueue"))
                {

                    String queueName = (String) ref.get("queueName").getContent();
                    String brokerName = (String) ref.get("brokerName").getContent();

                    // An empty broker name is passed on as null, so "" and a missing name reach
                    // getQueue the same way.
                    if ( (brokerName != null) && (brokerName.length() == 0) )
                    {
                        brokerName = null;
                    }

                    result = JMQQueue.getQueue( queueName, brokerName );
                }
                else if (cname.equals("com.syrorio.jms.api.JMQTopic"))
                {
                    String topicName = (String) ref.get("topicName").getContent();
                    result = JMQTopic.getTopic( topicName );
                }
                else if (cname.equals("com.syrorio.jms.api.JMQQueueConnectionFactory") ||
                         cname.equals("com.syrorio.jms.api.JMQTopicConnectionFactory") ||
                         cname.equals("com.syrorio.jms.api.JMQXAQueueConnectionFactory") ||
                         cname.equals("com.syrorio.jms.api.JMQXATopicConnectionFactory"))
                {
                    String protocol = (String) ref.get("protocol").getContent();
                    String hostname = (String) ref.get("hostname").getContent();
                    // A missing or non-numeric port throws here, and the catch below turns that
                    // into a null result.
                    int port    = new Integer((String) ref.get("port").getContent()).intValue();

                    String username = (String) ref.get("username").getContent();
                    String pw       = (String) ref.get("password").getContent();
                    String id       = (String) ref.get("clientId").getContent();

                    // getReference adds the cluster address only with failover servers
                    RefAddr clusterAddr = ref.get("cluster");
                    String cluster  = (clusterAddr == null) ? "" : (String) clusterAddr.getContent();
                    int lclt = 0;

                    // The cluster address holds comma-separated host:port pairs; "a:7000, b:7001"
                    // gives two JMQServerInfo entries, and an empty string gives an empty array. A
                    // token without a colon makes substring throw, which ends in a null result.
                    StringTokenizer tok = new StringTokenizer( cluster, ",");
                    JMQServerInfo[] arr = new JMQServerInfo[ tok.countTokens() ];

                    while ( tok.hasMoreTokens() )
                    {
                        String token     = tok.nextToken().trim();
                        int cIndex       = token.indexOf(":");
                        String lhost     = token.substring( 0, cIndex );
                        String lport     = token.substring( cIndex + 1 );
                        int lportInt     = Integer.parseInt( lport );
                        JMQServerInfo si = new JMQServerInfo( lhost, lportInt );
                        arr[lclt++]      = si;
                    }

                    if ( cname.equals("com.syrorio.jms.api.JMQQueueConnectionFactory") )
                        result = new JMQQueueConnectionFactory(
                                    protocol, hostname, id,  port, username, pw, arr);
                    else if ( cname.equals("com.syrorio.jms.api.JMQTopicConnectionFactory") )
                        result = new JMQTopicConnectionFactory(
                                    protocol, hostname, id, port, username, pw, arr);

                    else if ( cname.equals("com.syrorio.jms.api.JMQXAQueueConnectionFactory") )
                        result = new JMQXAQueueConnectionFactory(
                                    protocol, hostname, id, port,username,pw, arr);
                    else if ( cname.equals("com.syrorio.jms.api.JMQXATopicConnectionFactory") )
                        result = new JMQXATopicConnectionFactory(
                                    protocol, hostname, id, port, username, pw, arr);
                }
                // Stays null for a Reference whose class name matches none of the branches above.
                return result;
            }

        }
        catch(Exception e)
        {
            // Failures are printed, not rethrown; the method falls through and returns null.
            e.printStackTrace();
        }

        return null;
    }
}
