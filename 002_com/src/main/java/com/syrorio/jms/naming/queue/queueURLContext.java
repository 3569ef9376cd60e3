/*
 * Turns queue URLs into CORBA object references for JNDI. getRootURLContext rewrites the query
 * into an iiopname URL, filling in a host:port when none is given and adding a queue/ path
 * segment. It then asks the shared ORB to convert that string into an object, retrying on failure.
 * lookup sends names that start with the scheme through string-form lookup.
 */
package com.syrorio.jms.naming.queue;

import com.syrorio.jms.naming.JMQObjectFactory;
import com.syrorio.jms.naming.jndi.url.GenericURLContext;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;

class queueURLContext
    extends GenericURLContext
{

    private static final String SCHEME_PREFIX = "queue";
    private static final int SCHEME_PREFIX_LEN = SCHEME_PREFIX.length();


    queueURLContext(Hashtable env)
    {
        super(env);
    }


    // query is given as queue://[<host>:<port>/]<name>

    protected ResolveResult getRootURLContext(String query, 
              Hashtable env)
        throws NamingException 
    { 
        // A query with no slash at all is rejected before any rewriting.
        int slash_index = query.indexOf('/');
        if ( slash_index == -1 ) { 
            throw new NamingException(
                    "malformed URL: " + query);
        } 

        StringBuffer sb = new StringBuffer(query);
        int insert_index;

        // see if port is indicated in host:port

        if (query.indexOf(":", slash_index) == -1) {
            // no port

            // set host:port to ORBDefaultInitRef or to defaults.
            String defaultHostPort = 
                    System.getProperty("ORBDefaultInitRef");
            if ( defaultHostPort != null ) { 
                // Keeps the text after the first '/' and the character that follows it.
                defaultHostPort = defaultHostPort.substring(
                            defaultHostPort.indexOf('/')+2);
            }
            if ( defaultHostPort == null ) { 
                defaultHostPort = "localhost:53506";
            }
            sb.insert(SCHEME_PREFIX_LEN+3, defaultHostPort+"/");
            // Points just past the inserted host:port and slash: 5 + 15 + 4 = 24 for the default.
            insert_index = SCHEME_PREFIX_LEN+defaultHostPort.length()+4;
        } 
        else  {
            insert_index = query.indexOf("/", slash_index+2) + 1;
        }
        sb.insert(insert_index, "queue/");

        // Turn the "queue" scheme to "iiopname"
        sb.replace(0, SCHEME_PREFIX_LEN, "iiopname");

	Object obj = null;

	try {
	    // Get the ORB instance
	    ORB orb = JMQObjectFactory.getORB();
	    SystemException sex = null;

	    // Retry the conversion up to max_loops times, 200 ms apart
	    int counter = 0;
	    int max_loops = 5;
	    final String sstring = sb.toString();
	    // At most five attempts, with a 200 ms sleep after each failure.
	    while ( counter < max_loops ) { 
	        try {
       // Convert the stringified object reference to an object
	            obj = orb.string_to_object(sstring);
		    sex = null;
		    break;
		} catch ( SystemException ex ) {
		    sex = ex;
		    try {
			Thread.currentThread().sleep(200);
		    } catch (InterruptedException ex1) {
			// Restores the interrupt flag and stops retrying, keeping the last failure in sex.
			Thread.currentThread().interrupt();
			break;
		    }
		}

	        ++counter;
	    }
	    if ( sex != null || counter == max_loops ) { 
		throw sex;
	   }
	} catch (SystemException ex) {
            // Falls back to toString when the exception carries an empty or null message.
            String m = ex.getMessage();
            if ( m == null || m.length() == 0 ) {
                m = ex.toString();
            }
	    NamingException nex = new NamingException(m);
            throw nex;
        }
        return new ResolveResult(obj, "");
    }


    /** Names starting with the queue scheme are looked up as URL strings **/
    public Object lookup(Name name)
        throws NamingException 
    { 
        String q = name.toString();
        if ( q.startsWith(SCHEME_PREFIX) ) { 
            return lookup(q);
	} else { 
	    return super.lookup(name);
        }
    }
}
