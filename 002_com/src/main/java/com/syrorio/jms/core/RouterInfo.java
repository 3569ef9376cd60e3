package com.syrorio.jms.core;

/**
 * Encapsulates the configuration of a broker's router: the brokers
 * messages are routed to and the topics that are routed.
 */
public final class RouterInfo
		implements org.omg.CORBA.portable.IDLEntity
{

	/**
	 * Router target brokers.
	 */
	public com.syrorio.jms.core.HostPort[] targets;

	/**
	 * Routed topic names.
	 */
	public String[] topics;

	/**
	 * Default constructor.
	 */
	public RouterInfo() {
	}

	/**
	 * Constructor that takes a list of <code>targets</code> and
	 * <code>topics</code>.
	 */
	public RouterInfo(com.syrorio.jms.core.HostPort[] targets, String[] topics) {
		this.targets = targets;
		this.topics  = topics;
	}
}
