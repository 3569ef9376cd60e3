package com.syrorio.jms.naming.topic;

import com.syrorio.jms.naming.JMQObjectFactory;
import com.syrorio.jms.naming.jndi.url.GenericURLContext;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;

/**
 * URL Context for Topic names.
 * <pre>
 * Overrides the base class's lookup(Name name) method so that
 * names starting with the topic scheme are resolved through
 * lookup(String name).
 * </pre>
 */
class topicURLContext extends GenericURLContext {
    /**
     * The "topic" prefix is five characters long; the offsets computed in getRootURLContext depend
     * on that length.
     */
    private static final String SCHEME_PREFIX = "topic";
    private static final int SCHEME_PREFIX_LEN = SCHEME_PREFIX.length();

    /** Constructor. */
    topicURLContext(Hashtable env) {
        super(env);
    }

    /**
     * Rewrites the given topic URL into an iiopname URL and resolves
     * it through the ORB.
     *
     * @param uri   The original URL.
     * @return      ResolveResult holding the resolved object.
     * @exception   NamingException for any generic errors.
     */
    protected ResolveResult getRootURLContext(String uri, Hashtable env) throws NamingException {
        //If no host:port is supplied in the URL, the address is inferred
        //from the ORBDefaultInitRef system property.
        
        int slash_index = uri.indexOf('/');
	// The URL must contain a '/'. The host:port check and the insert offsets are all measured from
	// the first one.
	if (slash_index == -1)
	    throw new NamingException("malformed URL: " + uri);
	StringBuffer realUrl = new StringBuffer(uri);

        int insertPoint = 0;
        if (uri.indexOf(":", slash_index) != -1)  { //user provided host:port
           // Gives the offset just past the slash that ends host:port, so "topic/" lands in front
           // of the name.
           insertPoint = uri.indexOf("/", slash_index+2) + 1 ;
        }
        else { //look for SMO host:port
            String ORBInitRef = System.getProperty("ORBDefaultInitRef");
            if (ORBInitRef != null) {
               // Keeps everything after the first "//" of the property value, so the property must
               // contain "//" before its host:port.
               int index = ORBInitRef.indexOf('/') + 2;
               ORBInitRef = ORBInitRef.substring(index);
            }
            
            if (ORBInitRef == null) { //try using the SMO default port on localmachine.
               ORBInitRef = "localhost:53506";
            }
            
  	    realUrl.insert(SCHEME_PREFIX_LEN + 3, ORBInitRef + "/");
            // 5 for the prefix, plus 3 for "://", plus host:port, plus 1 for "/". For
            // "localhost:53506" this is 5 + 15 + 4 = 24, just past the inserted slash.
            insertPoint = SCHEME_PREFIX_LEN + ORBInitRef.length() + 4 ; 
        }
       
        realUrl.insert((insertPoint), "topic/");
	realUrl.replace(0, SCHEME_PREFIX_LEN, "iiopname");

	try {
	    ORB orb = JMQObjectFactory.getORB();
	    String ior_or_url = realUrl.toString();
	    org.omg.CORBA.Object obj = null;
            SystemException saveEx = null;
            int maxTimes = 5;
            // Tries up to 5 times with a 200 ms pause after each failure, about one second in all.
            for(int ii = 0; ii < maxTimes; ++ii) {
                try {
                    obj = orb.string_to_object(ior_or_url);
                    // Clears the failure from an earlier attempt so that a later success is not
                    // rethrown.
                    saveEx = null;
                    break;
                }
                catch(SystemException e) {
                    saveEx = e;
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException ee) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // Only the last failure is reported, as a NamingException.
            if (saveEx != null) throw saveEx;
            
	    return new ResolveResult(obj, "");
	} catch (SystemException sysEx) {
	    // Falls back to toString() when the system exception has no message, so the
	    // NamingException is never blank.
	    String message = sysEx.getMessage();
	    if (message == null || message.length() == 0)
		message = sysEx.toString();
	    throw new NamingException(message);
	}
    }

    //Need to override baseclass lookup(Name name)
    public Object lookup(Name name) throws NamingException { 
        // Matches "topic" without a colon. Such names go through the string lookup and so reach
        // getRootURLContext.
        if (name.toString().startsWith(SCHEME_PREFIX)) {
            return lookup(name.toString());
        } else {
           return super.lookup(name);
        }
    }
}
