package com.syrorio.jms.naming.topic;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * Factory for Topic URL contexts.
 */
public class topicURLContextFactory implements ObjectFactory {
	private static final String TOPIC_PREFIX = "topic:";


	/**
	 * Creates an appropriate URL context for handling
	 * the specified object. Method returns an topicURLContext
	 * object if the object string starts with "topic:".
	 *
	 * @param  refInfo  The object for which to create a context; 
	 * @param  name     Not used.
	 * @param  nameCtx  Not used.
	 * @param  env      Environment passed to the new context.
	 * @exception Exception  is never thrown.
	 *
	 * @return null if the object is not a topic URL, else the
	 *         topic URL context.
	 */
	public Object getObjectInstance(Object refInfo, Name name,
	                                Context nameCtx, Hashtable env)
	    throws Exception {
        // refInfo may be a String or a String[]. Any other type leaves obj null.
        String obj = null;
        if (refInfo instanceof String)
            obj = (String) refInfo;
        if (refInfo instanceof String[]) {
            String[] urls = (String[]) refInfo;
            if (urls.length > 0) {
                // Only the first URL of the array is examined.
                obj = urls[0];
	    }
        }
        // A context is refused only for a string that lacks "topic:". A null, non-string or
        // empty-array refInfo still gets one.
        if (obj != null && !obj.startsWith(TOPIC_PREFIX))
            return null;
        else
	    return new topicURLContext(env);
	}
}
