package com.syrorio.jms.core;

import javax.jms.XASession;

/**
 * An XA session of this provider; its XA resource is a JMQXAResource.
 */
public interface JMQXASession extends XASession {
}
