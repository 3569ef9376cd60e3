/*
 * Starts an ORB, exports one GatewayImpl, binds it as Gateway in the initial references service,
 * prints its stringified reference and registers it with $GatewayFactory. It then serves calls in
 * _orb.run(). Any other exception prints its message and exits with status 1.
 */
package com.syrorio.jbroker.gateway;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.SystemProperties;

import java.util.Properties;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.BAD_PARAM;

public class GatewayServer {
    ORB _orb;
    boolean _debug;
    Stub _gatewayStub;
    GatewayImpl _gateway;
    GatewayFactory _gatewayFactory;
    Properties _sysProperties;

    void start (String[] argv) {
	try {
	    _sysProperties = SystemProperties.getSysProps();
	    // These are set before ORB.init, which with null Properties reads the ORB class names from
	    // system properties.
	    _sysProperties.put ("org.omg.CORBA.ORBClass","com.syrorio.jbroker.ORB");
	    _sysProperties.put ("org.omg.CORBA.ORBSingletonClass","com.syrorio.jbroker.orb.SingletonORB");
	    _orb = (ORB) org.omg.CORBA.ORB.init (argv, null);

	    String name;

	    try {
		_gateway = new GatewayImpl ();
		_gatewayStub = _orb.getStubForRemote(_gateway);
		InitialReferencesService reg =
		    (InitialReferencesService)
		    _orb.resolve_initial_references("InitialReferencesService");
		name = "Gateway";	    
		reg.bind(name, _gatewayStub, false);

		System.out.println ("JBroker IIOP Gateway.");
		System.out.println (_orb.object_to_string(_gatewayStub));

		_gatewayFactory =
		    (GatewayFactory)
		    _orb.resolve_initial_references("$GatewayFactory");
		_gatewayFactory.registerGateway((Gateway)_gatewayStub);

	    } catch (BAD_PARAM ex) {
		
	    }
	    // A BAD_PARAM from the steps above is ignored and the remaining steps are skipped, so the
	    // server still runs.
	    System.out.println ("waiting for invocations ...");
	    _orb.run();

	} catch (Exception e) {
	    System.err.println (e.getMessage());
	    System.exit(1);
	}
    }
    public static void main (String[] argv) {
	new GatewayServer().start(argv);
    }
}
