/*
 * Always returns a new queue URL context built from the given environment.
 */
package com.syrorio.jms.naming.queue;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class queueURLInitialContextFactory 
    implements InitialContextFactory 
{        

    /**
     * Creates a queue URL initial context.
     *
     */

    public Context getInitialContext(Hashtable environment) 
    {
        return new queueURLContext(environment);
    }

}
