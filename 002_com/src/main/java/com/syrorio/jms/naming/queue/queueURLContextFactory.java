/*
 * Creates a queue URL context when given no URL, or a URL starting with "queue:". For a string
 * array, only the first element is checked, and an empty array counts as no URL. For any other URL
 * it returns null.
 */
package com.syrorio.jms.naming.queue;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class queueURLContextFactory 
    implements ObjectFactory 
{ 
    private static final String QUEUE_PREFIX = "queue:";

    /**
    * Factory method to create a root queue URL naming context.
    */
    public Object getObjectInstance(Object obj, Name name, Context ctx, 
                                    java.util.Hashtable env)
        throws Exception
    { 

        String url = null;

        if ( obj instanceof String )
            url = (String) obj;

        if ( obj instanceof String[] ) {
            String[] urls = (String[]) obj;
            if ( urls.length > 0 ) { 
                url = urls[0];
            }
        }
        if ( url == null ||
             url.startsWith(QUEUE_PREFIX) ) {
            return new queueURLContext(env);
        } 
        return null;
    }
}
