package com.syrorio.jbroker;

import com.syrorio.jbroker.POA.POAAdapter;
import com.syrorio.jbroker.admin.AdminService;
import com.syrorio.jbroker.bootstrap.INSAdapter;
import com.syrorio.jbroker.cluster.ClusterPolicyImpl;
import com.syrorio.jbroker.context.ContextService;
import com.syrorio.jbroker.gateway.GatewayAdapter;
import com.syrorio.jbroker.interceptor.CodeSetInterceptor;
import com.syrorio.jbroker.interceptor.PostRequestInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;
import com.syrorio.jbroker.multicast.MulticastAdapter;
import com.syrorio.jbroker.naming.extended.NamingFactoryService;
import com.syrorio.jbroker.orb.AdapterRegistry;
import com.syrorio.jbroker.orb.ClientEndPointFactory;
import com.syrorio.jbroker.orb.DelegateFactory;
import com.syrorio.jbroker.orb.GIOPQualityOfService;
import com.syrorio.jbroker.orb.LibJBroker;
import com.syrorio.jbroker.orb.PolicyManager;
import com.syrorio.jbroker.orb.QosRegistry;
import com.syrorio.jbroker.orb.TransientIDLAdapter;
import com.syrorio.jbroker.orb.TransientRMIAdapter;
import com.syrorio.jbroker.orb.ValueWrapperQualityOfService;
import com.syrorio.jbroker.orb.dynamic.DynAnyFactoryService;
import com.syrorio.jbroker.security.CSIv2.CSIv2SecurityInterceptor;
import com.syrorio.jbroker.security.SecurityService;
import com.syrorio.jbroker.session.SessionService;
import com.syrorio.jbroker.transaction.TSIdentificationService;
import com.syrorio.jbroker.transaction.TransactionInterceptor;
import com.syrorio.jbroker.transport.DatagramHandler;
import com.syrorio.jbroker.transport.TransportManager;
import com.syrorio.jbroker.transport.TransportPolicyImpl;
import com.syrorio.jbroker.transport.doors.DoorsServerEndPoint;
import com.syrorio.jbroker.transport.handlers.ThreadPoolHandler;
import com.syrorio.jbroker.util.JBrokerLicenses;
import com.syrorio.jbroker.util.LicenseException;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedAction;
import com.syrorio.jbroker.util.security.actions.SystemExit;

import java.applet.Applet;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * The <code>ORB</code> class contains the full ORB implementation.
 */
public class ORB extends com.syrorio.jbroker.orb.ORB {
	/**
	 * Can be used for debugging,
	 * 
	 * @serial
	 */
	private static final boolean _debug = false;

	/**
	 * Creates a ORB instance without initialization of the instance
	 * for use by the default ORB.init() and ORB.instance() methods.
	 */
	public ORB() {
		// SecurityException thrown for missing ORBPermission
		try {
			// The check comes before any other work, so a caller without this permission gets the
			// SecurityException and no ORB.
			AccessController.checkPermission("com.syrorio.jbroker.ORBPermission", "create");
			return;
		} catch (SecurityException e) {
			// The trace is printed and the same exception is rethrown, so the caller still sees
			// the failure.
			e.fillInStackTrace();
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Constructs a ORB with a server socket.
	 * 
	 * @param socket a bound server socket.
	 * @param args the commmand line arguments to get the server ID.
	 * @param props properties that override jbroker.properties.
	 */
	public ORB(ServerSocket socket, String[] args, Properties props) {
		// This calls the superclass method, not the override below, so initializeORB runs once
		// with the given socket instead of also running with null.
		super.set_parameters(args, props);
		initializeORB(socket);
	}

	/**
	 * Contains the products which the ORB will not start up without.
	 */
	private static final String _developer = "jbroker-dev";
	private static final String _server = "extend-mp";
	private static final String[] _products = { _developer, _server };

	/**
	 * Perform ORB initialization which sets up various Adapters and
	 * services.
	 * 
	 * @param socket any previously bound server socket.
	 */
	protected void initializeORB(ServerSocket socket) {
		// -1 means no developer count was found. createTcpServerEndPoint then falls back to
		// ORBThreadPoolMax.
		int ComponentCount = -1;

		new JBrokerLicenses();

		// Check if any one of these is available
		JBrokerLicenses.checkLicense(_products, null, Version.getVersion());

		// Get Developer Count (keeps going if can't find it)
		if (JBrokerLicenses.getLicense(_developer) != null) {
			// When present, the developer count replaces the configured ORBThreadPoolMax as the
			// server thread pool size.
			ComponentCount = JBrokerLicenses.getLicenseCount(_developer, null,
					Version.getVersion());
		}

		// Get Server Count(CPUs)
		if (JBrokerLicenses.getLicense(_server) != null) {
			int serverCount = JBrokerLicenses.getLicenseCount(_server, null,
					Version.getVersion());

			// A licensed count of 0 is treated as no limit on CPUs.
			if (serverCount == 0) {
				serverCount = Integer.MAX_VALUE;
			}

			int cpu = LibJBroker.getNumberOfCPUs();

			// Running on more CPUs than licensed prints the error and ends through the SystemExit
			// action with status 1, rather than throwing.
			if (cpu > serverCount) {
				// Have more cpus then licensed
				LicenseException.CPUS_EXCEEDED.printException();
				AccessController.doPrivileged(new SystemExit(1));
			}
		}

		// The registries are built before any service or adapter below, because those are all
		// constructed with this ORB.
		_delegateFactory = new DelegateFactory(this);
		_qosRegistry = new QosRegistry(19);
		_qosRegistry.putQos(6,
				new ValueWrapperQualityOfService());
		_adapterRegistry = new AdapterRegistry(this, 10);

		// A client-only ORB creates no server endpoint, so _addresses and _datagramHandler are not
		// assigned here before the adapters below receive them.
		if (isClientOnly() == false) {
			// If not a client only ORB then create a ServerEndPoint
			createTcpServerEndPoint(socket, ComponentCount);

			// Both the ORBUseDoors property and Options.doorsAvailable are required. The pool size
			// defaults to 25.
			if (_orbProperties.getBoolean("ORBUseDoors")
					&& Options.doorsAvailable()) {
				new DoorsServerEndPoint(_addresses,
						_orbProperties.getInt("ORBDoorsThreadPoolMax",
								25), getRequestHandler());
			}

			// The connection handler must also implement DatagramHandler, or this cast throws
			// ClassCastException.
			_datagramHandler = (DatagramHandler) getConnectionHandler();
		}

		_endpointFactory = new ClientEndPointFactory(this);

		registerPolicyFactory(TransportPolicyImpl.createPolicyFactory(this));

		registerPolicyFactory(ClusterPolicyImpl.createPolicyFactory(this));

		// register the Session service support

		new SessionService(this);

		new ContextService(this);

		new SecurityService(this);

		new NamingFactoryService(this);

		new DynAnyFactoryService(this);

		new PolicyManager(this);

		// This adapter and those after it take _addresses, so they must stay after
		// createTcpServerEndPoint.
		new INSAdapter(this, _addresses);

		_transientRMIAdapter = new TransientRMIAdapter(this, _addresses);

		_transientIDLAdapter = new TransientIDLAdapter(this, _addresses);

		new AdminService(this);

		new POAAdapter(this, _addresses);

		new MulticastAdapter(this, _addresses);

		new GatewayAdapter(this, _addresses);

		// register the default interceptors

		CodeSetInterceptor codesetInterceptor = new CodeSetInterceptor();
		TransactionInterceptor txManagedInterceptor 
			= new TransactionInterceptor(this, null);
		CSIv2SecurityInterceptor	securityInterceptor 
			= new CSIv2SecurityInterceptor(this, null);

		// In every list the CSIv2 interceptor comes first. Only pre-request includes the codeset
		// interceptor, and there are no post-reply interceptors.
		_qosRegistry.setDefaultQos(new GIOPQualityOfService(
				getDefaultLocateInterceptor(),
				new PreRequestInterceptor[] {
						securityInterceptor, codesetInterceptor,
						txManagedInterceptor }, new PostRequestInterceptor[] {
						securityInterceptor, txManagedInterceptor }, new PreReplyInterceptor[] {
						securityInterceptor, txManagedInterceptor }, null));

		initializeHttpTunnelHandler();

		initializeGatewayMode();

		// register the API for the transaction service delegate

		new TSIdentificationService(this);

		enableKeepAliveThread();

		setORBId(_orbProperties.get("ORBId"));
	}

	/**
	 * Creates a ServerEndPoint to get requests for this ORB
	 * 
	 * @param socket an existing socket to bind to.
	 * @param count the licensed thread pool size, or -1 to use the configured one.
	 */
	private void createTcpServerEndPoint(ServerSocket socket, int count) {
		// -1 means the configured ORBThreadPoolMax is used, itself -1 when unset. Any licensed
		// count overrides the property.
		int serverThreadMax = count;
		if (serverThreadMax == -1) {
			serverThreadMax = _orbProperties
					.getInt("ORBThreadPoolMax", -1);
		}

		int connThreadMax = _orbProperties
				.getInt("ORBThreadPerSocketMax", -1);

		// The timeout defaults to 300 when ORBThreadPoolTimeout is unset.
		ThreadPoolHandler handler = 
			new ThreadPoolHandler(
				serverThreadMax, connThreadMax, _orbProperties
						.getInt("ORBThreadPoolTimeout", 300),
				getRequestHandler());

		_connectionHandler = handler;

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
		// Initialization always runs inside doPrivileged, with a null socket.
		super.set_parameters(args, props);
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object _run() {
				ORB.this.initializeORB(null);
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
				ORB.this.initializeORB(null);
				return null;
			}
		});
	}

	/**
	 * Stops the ORB instance and releases any resources associated with the ORB
	 * instance.
	 */
	public void shutdown(boolean waitForCompletion) {
		// The permission is checked before any teardown. Superclass failures are swallowed, so the
		// transports are still shut down.
		AccessController.checkPermission("com.syrorio.jbroker.ORBPermission", "shutdown");
		try {
			super.shutdown(waitForCompletion);
		} catch (Exception e) { }
		TransportManager.shutdown(this);
	}
}
