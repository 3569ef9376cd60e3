/*
 * Marks a remote gateway; GatewayFactoryImpl probes it with isAlive.
 */
package com.syrorio.jbroker.gateway;

import com.syrorio.jbroker.util.Heartbeat;

public interface Gateway extends Heartbeat {}
