package com.syrorio.jbroker;

import com.syrorio.jbroker.admin.AdminService;
import com.syrorio.jbroker.bootstrap.INSAdapter;
import com.syrorio.jbroker.context.ContextInterceptor;
import com.syrorio.jbroker.context.ContextService;
import com.syrorio.jbroker.interceptor.CodeSetInterceptor;
import com.syrorio.jbroker.interceptor.PostReplyInterceptor;
import com.syrorio.jbroker.interceptor.PostRequestInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;
import com.syrorio.jbroker.multicast.MulticastAdapter;
import com.syrorio.jbroker.orb.AdapterRegistry;
import com.syrorio.jbroker.orb.ClientEndPointFactory;
import com.syrorio.jbroker.orb.DefaultLocateObject;
import com.syrorio.jbroker.orb.DelegateFactory;
import com.syrorio.jbroker.orb.GIOPQualityOfService;
import com.syrorio.jbroker.orb.PolicyManager;
import com.syrorio.jbroker.orb.QosRegistry;
import com.syrorio.jbroker.orb.TransientIDLAdapter;
import com.syrorio.jbroker.orb.TransientRMIAdapter;
import com.syrorio.jbroker.orb.ValueWrapperQualityOfService;
import com.syrorio.jbroker.orb.dynamic.DynAnyFactoryService;
import com.syrorio.jbroker.security.CSIv2.CSIv2SecurityInterceptor;
import com.syrorio.jbroker.security.SecurityInterceptor;
import com.syrorio.jbroker.security.SecurityService;
import com.syrorio.jbroker.session.SessionInterceptor;
import com.syrorio.jbroker.session.SessionService;
import com.syrorio.jbroker.transaction.TransactionInterceptor;
import com.syrorio.jbroker.transport.DatagramHandler;
import com.syrorio.jbroker.transport.TransportManager;
import com.syrorio.jbroker.transport.handlers.ThreadPoolHandler;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedAction;

import java.applet.Applet;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * The <code>ORBLite</code> class is a light version of the ORB which is used
 * as a ORB API implementation with minimal footprint.
 */
public class ORBLite extends com.syrorio.jbroker.orb.ORB {
	/**
	 * Can be used for debugging,
	 * 
	 * @serial
	 */
	private static final boolean _debug = false;

	/**
	 * Performs ORB initialization which is the common code shared between the
	 * ServerOnly constructor and the init code.
	 * 
	 * @param socket any previously bound server socket.
	 */
	protected void initializeORB(ServerSocket socket) {
		// There is no license check here. The registry setup matches the full ORB.
		_delegateFactory = new DelegateFactory(this);
		_qosRegistry = new QosRegistry(19);
		_qosRegistry.putQos(6,
				new ValueWrapperQualityOfService());
		_adapterRegistry = new AdapterRegistry(this, 10);

		// A client-only ORB creates no endpoint, so _addresses and _datagramHandler are not
		// assigned here.
		if (isClientOnly() == false) {
			// If not a client only ORB then create a ServerEndPoint
			createTcpServerEndPoint(socket);

			// The connection handler must also implement DatagramHandler, or this cast throws
			// ClassCastException.
			_datagramHandler = (DatagramHandler) getConnectionHandler();
		}
		_endpointFactory = new ClientEndPointFactory(this);

		new DynAnyFactoryService(this);

		new PolicyManager(this);

		// register the Session service support
		new SessionService(this);
		new ContextService(this);
		new SecurityService(this);

		// The adapters from here on take _addresses, so they must stay after
		// createTcpServerEndPoint.
		new INSAdapter(this, _addresses);

		_transientRMIAdapter = new TransientRMIAdapter(this, _addresses);

		_transientIDLAdapter = new TransientIDLAdapter(this, _addresses);

		new MulticastAdapter(this, _addresses);

		new AdminService(this);

		// add calling interceptors

		SessionInterceptor sessionPartition = new SessionInterceptor(this, null);
		ContextInterceptor contextInterceptor = new ContextInterceptor(this,
				null);
		SecurityInterceptor securityInterceptor = new SecurityInterceptor(this,
				null);
		TransactionInterceptor txManagedInterceptor = new TransactionInterceptor(
				this, null);
		CSIv2SecurityInterceptor csiSecurityInterceptor = new CSIv2SecurityInterceptor(
				this, null);
		CodeSetInterceptor codesetInterceptor = new CodeSetInterceptor();

		// register the default profile without session, security or context
		// interceptors.

		_qosRegistry.setDefaultQos(new GIOPQualityOfService(
				getDefaultLocateInterceptor(),
				new PreRequestInterceptor[] {
						csiSecurityInterceptor, codesetInterceptor,
						txManagedInterceptor }, new PostRequestInterceptor[] {
						csiSecurityInterceptor, txManagedInterceptor }, new PreReplyInterceptor[] {
						csiSecurityInterceptor, txManagedInterceptor }, null));

		// register a profile with session, context and security interceptors
		// and no locate interceptor.

		_qosRegistry.putQos(2, new GIOPQualityOfService(
				null, new PreRequestInterceptor[] {
						csiSecurityInterceptor, sessionPartition,
						contextInterceptor, securityInterceptor,
						txManagedInterceptor }, new PostRequestInterceptor[] {
						csiSecurityInterceptor, contextInterceptor,
						txManagedInterceptor }, new PreReplyInterceptor[] {
						csiSecurityInterceptor, sessionPartition,
						contextInterceptor, securityInterceptor,
						txManagedInterceptor },
				new PostReplyInterceptor[] { contextInterceptor,
						txManagedInterceptor }));

		// register the same interceptors with a default locate object.

		_qosRegistry.putQos(3, new GIOPQualityOfService(
				new DefaultLocateObject(this, null),
				new PreRequestInterceptor[] {
						csiSecurityInterceptor, sessionPartition,
						contextInterceptor, securityInterceptor,
						txManagedInterceptor }, new PostRequestInterceptor[] {
						csiSecurityInterceptor, contextInterceptor,
						txManagedInterceptor }, new PreReplyInterceptor[] {
						csiSecurityInterceptor, sessionPartition,
						contextInterceptor, securityInterceptor,
						txManagedInterceptor },
				new PostReplyInterceptor[] { contextInterceptor,
						txManagedInterceptor }));

		initializeHttpTunnelHandler();

		initializeGatewayMode();

		enableKeepAliveThread();

		setORBId(_orbProperties.get("ORBId"));
	}

	/**
	 * Creates a ServerEndPoint to get requests for this ORB
	 * 
	 * @param socket an existing socket to bind to.
	 */
	private void createTcpServerEndPoint(ServerSocket socket) {
		// All pool settings come straight from properties. The maximums default to -1 when unset,
		// and the timeout defaults to 300.
		_connectionHandler = new ThreadPoolHandler(_orbProperties
				.getInt("ORBThreadPoolMax", -1), _orbProperties
				.getInt("ORBThreadPerSocketMax", -1), _orbProperties
				.getInt("ORBThreadPoolTimeout", 300),
				getRequestHandler());

		// With no socket, TransportManager creates its own endpoints; otherwise the given bound
		// socket is used.
		if (socket == null) {
			_addresses = TransportManager.createServerEndPoints(this);
		} else {
			_addresses = TransportManager.createServerEndPoints(this, socket);
		}
	}

	/**
	 * Processes the command-line arguments and properties that control the
	 * behavior of the ORB and performs the various initialization of ORB
	 * components.
	 * 
	 * @param args the commmand line arguments to get the server ID.
	 * @param props properties that overrides jbroker.properties.
	 */
	protected void set_parameters(String[] args, Properties props) {
		// The unqualified call dispatches to any subclass override of initializeORB, always with a
		// null socket.
		super.set_parameters(args, props);
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object _run() {
				initializeORB(null);
				return null;
			}
		});
	}

	/**
	 * Processes the applet parameters and properties that control the
	 * behavior of the ORB and performs the various initialization of ORB
	 * components.
	 * 
	 * @param app the applet supplying the parameters.
	 * @param props properties that overrides jbroker.properties.
	 */
	protected void set_parameters(Applet app, Properties props) {
		super.set_parameters(app, props);
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object _run() {
				initializeORB(null);
				return null;
			}
		});
	}

	/**
	 * Stops the ORB instance and releases any resources associated with the ORB
	 * instance.
	 */
	public void shutdown(boolean waitForCompletion) {
		// Superclass failures are swallowed, so the transports are still shut down. No shutdown
		// permission is checked here.
		try  {
			super.shutdown(waitForCompletion);
		}catch(Exception e){}
		TransportManager.shutdown(this);
	}
}
