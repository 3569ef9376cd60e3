package com.syrorio.jbroker.orb;

import java.io.Serializable;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Wraps a valuetype so that it can be handled as an object reference.
 */
public class ValueWrapper
	extends ObjectImpl
	implements Serializable {

	public String[] _ids() {
		return ORB._repIds;
	}
}
