package com.syrorio.jms.naming.topic;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * Topic URL context factory.
 */
public class topicURLInitialContextFactory implements InitialContextFactory {

    /**
     * Constructor for URL initial context factory.
     */
    public topicURLInitialContextFactory() {
    }

    /**
     * Creates and returns a new topic URL initial context.
     *
     * @param  env  Environmental properties passed to the new context.
     * @return Topic URL initial context.
     */
    public Context getInitialContext(Hashtable env) {
	// Each call creates a new context. env is handed on to it unchanged.
	return new topicURLContext(env);
    }
}
