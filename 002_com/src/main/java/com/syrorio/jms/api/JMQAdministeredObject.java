/*
 * Abstract base that joins ValueWrapper with Serializable and Referenceable; it declares no
 * members.
 */
package com.syrorio.jms.api;

import com.syrorio.jbroker.orb.ValueWrapper;

import java.io.Serializable;

import javax.naming.Referenceable;

public abstract class JMQAdministeredObject
    extends ValueWrapper
    implements Serializable, Referenceable {

}
