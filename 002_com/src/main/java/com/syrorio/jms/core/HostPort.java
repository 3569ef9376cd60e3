package com.syrorio.jms.core;

/**
 * The host and port of a broker, as used for cluster members and
 * router targets.
 */
public final class HostPort
		implements org.omg.CORBA.portable.IDLEntity
{

	/**
	 * Host name or address of the broker.
	 */
	public String host;

	/**
	 * Port the broker listens on.
	 */
	public int port;

	/**
	 * Default constructor.
	 */
	public HostPort() {
	}

	/**
	 * Constructor that takes a <code>host</code> and <code>port</code>.
	 */
	public HostPort(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
