package com.syrorio.jms.core;

/**
 * Encapsulates configuration information that must be consistent
 * across all brokers in the same cluster.
 */
public final class ClusterInfo
		implements org.omg.CORBA.portable.IDLEntity
{

	/**
	 * Cluster server members.
	 */
	public com.syrorio.jms.core.HostPort[] servers;

	/**
	 * Topic names.
	 */
	public String[] topics;

	/**
	 * Default constructor.
	 */
	public ClusterInfo() {
	}

	/**
	 * Constructor that takes a list of <code>servers</code> and
	 * <code>topics</code>.
	 */
	public ClusterInfo(com.syrorio.jms.core.HostPort[] servers, String[] topics) {
		// Keeps the given arrays themselves; later changes by the caller show through here.
		this.servers = servers;
		this.topics  = topics;
	}
}
