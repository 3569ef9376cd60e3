/*
 * Serializable holder of a server's id, descriptor, monitor IOR string, port and ORB properties,
 * filled by the constructor. The two boolean flags keep their defaults, false and true, unless set
 * directly.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.api.activation.ServerDesc;

import java.io.Serializable;
import java.util.Properties;

class ActivationContext implements Serializable {
    int _serverId;
    int _orbdPort;
    ServerDesc _serverDesc;
    String _monitorIOR;
    boolean _verifyDesc = false;
    boolean _propCtx = true;
    Properties _orbProps;
    
    ActivationContext(int serverId, ServerDesc desc, String ior, int port, Properties props){
	_serverId = serverId;
	_serverDesc = desc;
	_monitorIOR = ior;
	_orbdPort = port;
	_orbProps = props;
    }    
}
