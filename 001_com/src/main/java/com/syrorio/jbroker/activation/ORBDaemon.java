/*
 * Runs an activation daemon that takes one of two roles by trying to bind the daemon port: if the
 * bind works it becomes the master, and if not it becomes a subordinate that polls the master. The
 * master builds an ORB on the bound socket and recovers registered and active servers from a
 * database directory. It then binds the authenticator, activator, activation system and root
 * naming context as initial references, installs a locator, and blocks serving requests. The
 * locator turns an object key's server id into addresses by asking the activator, which starts
 * servers that are not yet active. ActivationSystemImpl serves remote administration and notifies
 * activation listeners.
 */
package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.api.PortableServer.POA;
import com.syrorio.jbroker.api.activation.ActivationException;
import com.syrorio.jbroker.api.activation.ServerDesc;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.api.naming.AccessPolicy;
import com.syrorio.jbroker.api.naming.AccessPolicyUtil;
import com.syrorio.jbroker.api.naming.NameService;
import com.syrorio.jbroker.api.naming.NameServiceFactory;
import com.syrorio.jbroker.api.naming.NamingContext;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBProperties;
import com.syrorio.jbroker.orb.ObjectKey;
import com.syrorio.jbroker.orb.Profile;
import com.syrorio.jbroker.security.AuthenticatorImpl;
import com.syrorio.jbroker.security.RemoteAuthenticator;
import com.syrorio.jbroker.security.SSL.SSLUtil;
import com.syrorio.jbroker.tools.PrintIOR;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.util.ArrayList;
import com.syrorio.jbroker.util.CommandLine;
import com.syrorio.jbroker.util.EventRegistry;
import com.syrorio.jbroker.util.InetUtil;
import com.syrorio.jbroker.util.Messages;
import com.syrorio.jbroker.util.Sorter;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;

public class ORBDaemon {
	/**
	 * Created either around the master's bound socket in becomeMaster or as a client ORB on a free
	 * port in becomeSubordinate; the nested classes reach it through the daemon.
	 */
	ORB _orb;
	/**
	 * becomeSubordinate keeps polling while this is SUBORDINATE; resetting it to MASTER_CANDIDATE
	 * ends that loop, and start then retries the bind.
	 */
	int _role;
	/**
	 * Actual local port of the master's socket, handed to every ServerLauncher.
	 */
	int _port;
	/**
	 * Persistent store of registrations and active server IORs; _activeServers holds in-memory
	 * Server stubs. Both are recovered in becomeMaster before the activator is bound, since
	 * ActivatorImpl reads both.
	 */
	ActivationState 	_state;
	ActiveServers 		_activeServers;
	com.syrorio.jbroker.api.activation.ActivationSystem _system;
	Activator 			_activator;
	RemoteAuthenticator 	_authenticator;
	Locator 			_locator;
	InitialReferencesService 	_irs;
	Properties 			_sysProperties;
	ORBProperties 		_orbProperties;
	File _dbDir;
	File _logDir;
	/**
	 * Canonical log path, used as the default log directory for descriptors without one; stays
	 * null if canonicalization failed.
	 */
	String _logDirName;
	POA _systemPOA;
	EventRegistry _eventRegistry;
	
	/**
	 * Set from the -debug and -verbose flags in start; static so the static nested classes can
	 * test them.
	 */
	private static boolean _debug = false;
	private static final boolean _debugi = false;
	private static boolean _verbose = false;
	
	//Roles
	private static final int MASTER_CANDIDATE = 0;
	private static final int MASTER = 1;
	private static final int SUBORDINATE = 2;
	
	private static final String DB_DIRECTORY_NAME = "db";
	private static final String LOG_DIRECTORY_NAME = "logs";
		
	private static final String ORBD_PROPERTY_FILE         =   "jorbd.properties";
	private static final String NS_PROPERTY_NAME           =   "nameserver.cfg";
	private static final String DEFAULT_NS_PROPERTY_FILE   =   "nameserver.properties";
	
	private final static Messages _messages = new Messages(ORBDaemon.class);
	
	/**
	 * Server id in an object key that denotes the daemon itself; the locator never activates
	 * anything for it.
	 */
	public static final int ORBD_SERVER_ID = 0;

	/**
	 * Any exception thrown out of start is printed and main then returns.
	 */
	public static void main(String args[]){
		ORBDaemon Daemon = new ORBDaemon();
		try {
			Daemon.start(args);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void info(String propertyName) {
		if (_verbose)
			System.out.println(_messages.get(propertyName));
	}
	
	private void debug(String propertyName) {
		if (_debug)
			System.out.println(_messages.get(propertyName));
	}
	
	private void debug(String propertyName, String arg0) {
		if (_debug)
			System.out.println(_messages.get(propertyName, arg0));
	}
	
	private void error(String propertyName) {
		System.err.println(_messages.get(propertyName));
	}
	
	/**
	 * Loops forever choosing a role; a master leaves through System.exit or an exception, and a
	 * subordinate returns to the loop when the master disappears.
	 */
	void start(String args[]) throws Exception {
		int role=MASTER_CANDIDATE;
		String bindAddr=null;
		ServerSocket serverSocket=null;
		Object sock=null;
		
		_debug = CommandLine.containsArg(args, "-debug");
		_verbose = CommandLine.containsArg(args, "-verbose");
		
		info("jorb.greeting");
		
		//Get the System properties
		_sysProperties = System.getProperties();
		//If the the ORBPort property is not there, set it to 2506.
		if(_sysProperties.get("ORBPort")==null)
			_sysProperties.put("ORBPort", new Integer(2506).toString());
		
		_orbProperties = new ORBProperties(ORB.set_properties(args, _sysProperties));
				
		//We assume that _orbProperties has the ORBPort property set
		int port = _orbProperties.getInt("ORBPort", 0);
		
		//Set the ORBDefaultInitRef property (references are relative to this one).
		if(_orbProperties.get("ORBDefaultInitRef")==null)
			_orbProperties.put("ORBDefaultInitRef",
				"iiopboot://127.0.0.1:" + port);
				
		// Establish an alias for ourselves that can be used to refer to the Pseudo Server we're creating
		_orbProperties.put("ORBServerAlias", "jorbd");
		//
		//The following loop is used to automatically deal with
		//the role change.
		//
		while(true) {
			// bindAddr is still null here, so the socket binds on all local addresses. A failed
			// bind, typically because another daemon holds the port, is swallowed and leaves
			// serverSocket null.
			_role = MASTER_CANDIDATE;
			try {
				if(bindAddr==null)
					serverSocket = new ServerSocket(port, Constants.SERVER_SOCKET_BACKLOG, null);
				else
					serverSocket = new ServerSocket(port, Constants.SERVER_SOCKET_BACKLOG, InetUtil.getInetAddress(bindAddr));
			} catch (Exception ex) { /* ignore */ }
			if (serverSocket!=null) {
				_role=MASTER;
				info("jorbd.primary");
				// Does not return normally: it exits after the ORB stops running or throws
				// INITIALIZE.
				becomeMaster(serverSocket, args);
			} else {
				_role=SUBORDINATE;
				info("jorbd.backup");
				// Returns only once the master stops answering, after which the loop tries to bind
				// again.
				becomeSubordinate();
			}
		}
	}
	
	/**
	 * The order matters: config, directories, ORB, state recovery, then references, locator, POAs
	 * and name service, and finally the blocking run loop.
	 */
	void becomeMaster(ServerSocket serverSocket, String args[]) {
		InputStream fin=null;
		Properties props = new Properties();
		try {
			// A missing resource yields a null stream, so load throws and the failure surfaces as
			// INITIALIZE.
			fin = ClassLoader.getSystemResourceAsStream(ORBD_PROPERTY_FILE);
			props.load(fin);
		} catch (Exception ex) {
			throw new INITIALIZE(_messages.get("jorbd.error.unable.to.read.file", ORBD_PROPERTY_FILE));
		} finally {
			if (fin != null)
				try { fin.close(); } catch (Exception e) { /* ignore */ }
		}
		// Defaults to "db" relative to the working directory; writing the path back lets the ORB
		// and state store see the resolved value.
		_dbDir = new File(_orbProperties.get("ORBDBDirectory", DB_DIRECTORY_NAME));
		//Make sure that the DB property is set in the ORBProperties object
		_orbProperties.put("ORBDBDirectory", _dbDir.getPath());
		if (!_dbDir.exists()) {
			if (!_dbDir.mkdirs())
				throw new INITIALIZE(_messages.get("jorbd.error.unable.to.create.db.dir"));
		}
		
		_logDir = new File(_dbDir, LOG_DIRECTORY_NAME);
		if (!_logDir.exists()) {
			if (!_logDir.mkdirs())
				throw new INITIALIZE(_messages.get("jorbd.error.unable.to.create.log.dir"));
		}
		
		try {
			_logDirName = _logDir.getCanonicalPath();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Must be set before the ORB below is constructed, because the ORB reads its properties at
		// construction.
		_orbProperties.put("ORBInsideActivator", true);
		
		// Wrapping the already bound socket keeps the port held, so no subordinate can take it in
		// the meantime.
		_orb = new com.syrorio.jbroker.ORB(serverSocket, args, _orbProperties.getProperties());
		_port = serverSocket.getLocalPort();
		
		info("jorbd.recovering.active.servers");
		// If the store cannot be opened, getActivationState exits the process instead of
		// returning.
		_state=getActivationState();
		_state.recoverRegisteredServers();
		_activeServers = _state.recoverActiveServer();
				
		//Get the InitRef service so we can add services
		_irs = _orb.getAdapterRegistry().getINSAdapter().getRegistry();
		
		//Create the authenticator
		info("jorbd.create.authenticator");
		_authenticator = new AuthenticatorImpl(_orb);	
		
		_irs.bind("$Authenticator", _orb.getStubForRemote(_authenticator), false);
		
		//Create and bind the activator and the activation monitor
		_activator = new ActivatorImpl();
		// A single stub is bound under two names, since ActivatorImpl implements both Activator
		// and ActivationMonitor.
		Stub b = _orb.getStubForRemote(_activator);
		_irs.bind("$Activator", b, false);
		_irs.bind("$ActivationMonitor", b, false);
		
		_eventRegistry = _orb.getEventRegistry();
		// Lets the ORB resolve object keys it does not serve itself through LocatorImpl.
		_locator = new LocatorImpl(this);
		_orb.setLocator(_locator); // Register the locator
		
		info("jorbd.create.activation.system.");
		try {
			POA poaManager = (POA)_orb.resolve_initial_references("RootPOA");
			_systemPOA = poaManager;
			// A non-empty activation.realm adds a child POA with implicit activation and a
			// security policy; otherwise the root POA is used directly. The activation system and
			// the name service are both placed on _systemPOA.
			String realm = props.getProperty("activation.realm");
			if((realm!=null) && !realm.equals("")) {
				_systemPOA = (POA)poaManager.create_POA("systemPOA", null,
					new Policy[] {poaManager.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION),
					poaManager.create_security_policy(realm) });
			}
			_system = (com.syrorio.jbroker.api.activation.ActivationSystem)_systemPOA.servant_to_reference(new ActivationSystemImpl(this));
			_irs.bind("ActivationSystem", (org.omg.CORBA.Object)_system, false);
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new org.omg.CORBA.INITIALIZE(_messages.get("jorbd.error.unable.to.create.poa"));
		}
		
		//Load the name service configuration named in jorbd.properties
		String nsPropFile = props.getProperty(NS_PROPERTY_NAME, DEFAULT_NS_PROPERTY_FILE);
		
		Properties nsProperties = new Properties();
		fin = null;
		try {
			fin = ClassLoader.getSystemResourceAsStream(nsPropFile);
			nsProperties.load(fin);
		} catch (Exception ex) {
			throw new org.omg.CORBA.INITIALIZE(_messages.get("jorbd.error.unable.to.read.file", nsPropFile));
		} finally {
			if (fin != null)
				try { fin.close(); } catch (Exception e) { /* ignore */ }
		}
		
		info("jorbd.create.name.service");
		try {
			String realm = nsProperties.getProperty("nameserver.realm");
			// An empty realm is treated as no realm.
			if(realm != null && realm.equals(""))
				realm = null;
			
			AccessPolicy accessPolicy = AccessPolicyUtil.getAccessPolicy(nsProperties);
			
			NameServiceFactory factory = (NameServiceFactory)_orb.resolve_initial_references("NameServiceFactory");
			NameService ns = factory.createNameService(_systemPOA, "ns1", LifespanPolicyValue.PERSISTENT, accessPolicy, realm);
			// Iterator timeout defaults to 300 when the property is absent.
			ns.setIteratorTimeOut(ORBProperties.getInt(nsProperties, "iterator.timeout", 300));
			NamingContext ctx = ns.getRootNamingContext();
			// The POA manager is activated only after every binding, so system POA objects take no
			// requests until setup is done.
			_irs.bind("NameService", ctx, false);

			// activate the system POA and prepare to accept invocations
			_systemPOA.the_POAManager().activate();
		}catch (Exception ex) {
			ex.printStackTrace();	
			throw new org.omg.CORBA.INITIALIZE(_messages.get("jorbd.error.unable.to.start.name.service"));
		}
		
		info("jorbd.waiting.for.invocations");
		//All the services have been started
		_orb.run();	// BLOCKS - waiting for incoming invocations
		// Reached once run returns, ending the process and with it the role loop in start.
		System.exit(0);
	}
	
	/**
	 * Exits with -1 if the store cannot be opened, so callers never receive null from here.
	 */
	ActivationState getActivationState() 
	{
		DefaultStateImpl retval = null;
		
		try {
			retval = new DefaultStateImpl(_orb, _dbDir);					
		}catch(java.io.IOException ex) {
			error("jorbd.error.data.store");
			ex.printStackTrace();
			System.exit(-1);
		}
		return retval;
	}
	
	// Runs a client ORB on any free port and polls the primary daemon
	// until it goes away.
	void becomeSubordinate() {
		// Let the ORB pick any free port
		_orbProperties.put ("ORBPort", 0);
		// Use the jBroker ORB implementation
		_orbProperties.put ("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORB");
		
		// ORBPort 0 keeps the client ORB off the master's port; ORBDefaultInitRef still points at
		// the master port set in start.
		_orb = (ORB)org.omg.CORBA.ORB.init(  (String[])null, _orbProperties.getProperties());
		
		// Every 20 seconds it resolves $Activator through the master. Any exception counts as the
		// master being gone: the client ORB is shut down and the role reset, which exits this
		// loop.
		while(_role == SUBORDINATE) {
			try {
				Thread.sleep(20000L);
				//If Primary goes away, we'll get an exception
				_orb.resolve_initial_references("$Activator");
				info("jorbd.primary.is.alive");
			} catch (Exception ex) {
				_orb.shutdown(false);
				_role=MASTER_CANDIDATE;
			}
		}
		
	}
	
	/**
	 * Plugged into the master ORB and maps object keys to IORs, using the activator for servers
	 * other than the daemon.
	 */
	static class LocatorImpl extends Locator {
		private final ORBDaemon _daemon;

		LocatorImpl(ORBDaemon orbd){
			_daemon = orbd;
		}

		/**
		 * Returns null for the daemon's own key. Otherwise it asks the activator, which may start
		 * the server, and picks the first address of type 0 as TCP. Every exception, including
		 * having no such address, is reported as OBJECT_NOT_EXIST.
		 */
		public com.syrorio.jbroker.orb.IOR locateServer(String key, byte[] objectKey)
		{
			Address[] addrs;
			try {
				int serverId = ObjectKey.getServerId(objectKey);
				_daemon.debug("jorbd.locating.server", Integer.toString(serverId));
				if(serverId == ORBD_SERVER_ID) {
					// The key refers to the daemon itself
					return null;
				} else {
					addrs = _daemon._activator.locateServer(serverId);
				}
				TcpAddress tcpAddr = null;
				for(int i=0; i < addrs.length; i++) {
					if(addrs[i].addressType() == 0) {
						tcpAddr = (TcpAddress)addrs[i];
						break;
					}
				}
				// Builds a single-profile IOR from that host and port, carrying the original
				// object key.
				Profile iiopProfile[] = new Profile[1];
				iiopProfile[0] = new IOPProfile(_daemon._orb, tcpAddr.getHostName(), tcpAddr.getPort(), objectKey, null);
				return new IOR(_daemon._orb, null, iiopProfile);
			}catch(Exception e) {
				throw new OBJECT_NOT_EXIST();
			}
		}
		
		/**
		 * Keys for the daemon are resolved through the local adapter registry by adapter id,
		 * others through the activator; SSLUtil builds the IOR from all the returned addresses.
		 */
		public com.syrorio.jbroker.orb.IOR locatePOA(byte[] objectKey)
		{
			Address addrs[] = null;
			try {
				int serverId = ObjectKey.getServerId(objectKey);
			
				if(serverId == ORBD_SERVER_ID) {
					addrs = _daemon._orb.getAdapterRegistry().getAdapter(ObjectKey.getAdapterId(objectKey)).getAddresses(objectKey);
				} else {
					addrs = _daemon._activator.locatePOA(serverId, objectKey);
				}
				return SSLUtil.constructIOR(_daemon._orb, addrs, objectKey);
			}catch(Exception e) {
				throw new OBJECT_NOT_EXIST();
			}
		}
	}
	
	/**
	 * Inner, not static, so it uses the daemon's state, active server map, ORB and port directly.
	 */
	class ActivatorImpl implements Activator, ActivationMonitor {
		/**
		 * With verify set, the launcher only verifies and nothing is recorded. Otherwise the id is
		 * put into _activeServers before the launch. The launcher's status is returned either way.
		 */
		public int activateServer(int serverId, ServerDesc desc, boolean verify)
			throws ActivationException, RemoteException
		{
			int retval=0;
			com.syrorio.jbroker.activation.ServerLauncher se = new com.syrorio.jbroker.activation.ServerLauncher(_orb, desc, serverId, this, _port);
			if(verify) {
				retval=se.verify();
				debug("jorbd.verify.status", Integer.toString(retval));
			} else {
				_activeServers.put(serverId);
				retval=se.start();
				debug("jorbd.start.status", Integer.toString(retval));
			}
			return retval;
		}
		
		public Address[] locatePOA(int serverId, byte[] objectKey)
			throws ActivationException, RemoteException
		{
			// The check and the start happen under the activator's lock, so two lookups cannot
			// both start the same inactive server; the address query runs after the lock is
			// released.
			synchronized (this) {
				if (_activeServers.getServer(serverId)==null) {
					activateServer(serverId, _state.getServerDesc(serverId), false);
				}
			}
			return _activeServers.getPOAAddresses(serverId, objectKey);
		}
		
		public Address[] locateServer(int serverId)
			throws ActivationException, RemoteException
		{
			synchronized (this) {
				if (_activeServers.getServer(serverId)==null) {
					activateServer(serverId, _state.getServerDesc(serverId), false);
				}
			}
			return _activeServers.getServerAddresses(serverId);
		}
		
		/**
		 * Called back by a launched server. Its stub is stringified and persisted as the active
		 * IOR, and a second activation of an already active id is rejected.
		 */
		public synchronized void activeServer(int serverId, Server server)
			throws ActivationException, RemoteException
		{
			String ior = _orb.object_to_string((Stub)server);
			debug("jorbd.server.is.active");
			if(_debug)
				PrintIOR.print(_orb, ior, System.out);

			if(_activeServers.isServerActive(serverId)) {
				String alias = _state.getServerDesc(serverId).getAlias();
				throw new ActivationException(_messages.get("jorbd.error.server.already.active", alias));
			} else {
				_state.serverActive(serverId, ior);
				_activeServers.serverIsActive(serverId, server);
			}

		}
		
		public int getServerId(String alias)
			throws ActivationException, RemoteException
		{
			return _state.getServerId(alias);
		}
		
		/**
		 * Resolves the alias to an id and goes through the same duplicate check as the id form.
		 */
		public int activeServer(String alias, Server server)
			throws ActivationException, RemoteException
		{
			debug("jorbd.manual.server");
			int retval = _state.getServerId(alias);
			activeServer(retval, server);
			return retval;
		}
		
		/**
		 * Builds aliases from the persisted active ids and probes each stub with isAlive. An entry
		 * with no descriptor, no stub or no answer stays null and is dropped. For example, ids 3,
		 * 7 and 9 with 7 unresponsive gives two sorted aliases.
		 */
		public String[] getActiveServers()
			throws RemoteException
		{
			String serverList[] = null;
			int newSize;
			synchronized (this) {
				String servers[] = _state.getActiveServers();
				if (servers!=null) {
					serverList = new String[servers.length];
					for (int i = 0; i < serverList.length; i++) {
						// The store lists active servers as decimal id strings.
						int serverId = Integer.valueOf(servers[i]).intValue();
						try {
							ServerDesc server = _state.getServerDesc(serverId);
							Server s = _activeServers.getServer(serverId);
							s.isAlive();
							serverList[i] = server.getAlias();
						} catch (Exception ex) { /* ignore */ }
					}
				}
			}
			
			if (serverList != null) {
				newSize = 0;
				for (int i = 0; i < serverList.length; i++) {
					if (serverList[i] != null)
						newSize++;
				}
			
				if (newSize != serverList.length) {
					String temp[] = new String[newSize];
					int index = 0;
					for (int i = 0; i < serverList.length; i++) {
						if (serverList[i] != null)
							temp[index++] = serverList[i];
					}
					serverList = temp;
				}
			}
			return (String[])Sorter.sort(serverList,false);
		}
	}

	/**
	 * Activation system servant; every public method is synchronized on it, so administrative
	 * calls run one at a time.
	 */
	static class ActivationSystemImpl
		extends com.syrorio.jbroker.api.activation.ActivationSystemPOA
	{
		private final ORBDaemon _daemon;

		ActivationSystemImpl(ORBDaemon orbd) {
			_daemon = orbd;
		}

		/**
		 * The verify run with id -1 happens before storing, so an exception from it leaves nothing
		 * registered. Its returned status is then replaced by the id the store assigns to the
		 * alias.
		 */
		public synchronized void registerServer(ServerDesc serverDesc) throws ActivationException, RemoteException
		{
			setLogDir(serverDesc);
			int serverId = -1;
			serverId = _daemon._activator.activateServer(serverId, serverDesc, true);
			_daemon._state.registerServer(serverDesc);
			serverId = _daemon._state.getServerId(serverDesc.getAlias());
			
			//Inform any ActivationListener objects that the server has been registered
			ArrayList listeners = _daemon._eventRegistry.getListeners(1);
			if(listeners!=null) 
				synchronized(listeners) {
					for(int i=0; i<listeners.size();i++) {
						ActivationListener listener = (ActivationListener)listeners.elementAt(i);
						try {
							listener.registerServer(serverDesc, serverId);
						}catch(Exception ex) {
							//TODO: log this exception
						}
					}
				}
		}
		
		/**
		 * Fills in the daemon log directory when the descriptor's is null or empty.
		 */
		void setLogDir(ServerDesc desc) {
			if ((desc.getLogDir() == null) || (desc.getLogDir().equals("")))
				desc.setLogDir(_daemon._logDirName);
		}
		
		/**
		 * Reads the descriptor and id before removing them, so listeners receive the old values. A
		 * failing shutdown, as for a server that is not running, does not stop the unregistration.
		 */
		public synchronized void unregisterServer(String alias)
			throws ActivationException, RemoteException
		{
			ServerDesc desc = getServerDesc(alias);
			int serverId = _daemon._state.getServerId(alias);
			Logger.deleteLogStreams(desc.getLogDir(), desc.getAlias());
			try {
				shutdownServer(alias);
			} catch (Exception ex) { /* ignore */ }
			_daemon._state.unregisterServer(alias);

			//Inform any ActivationListener objects that the server has been unregistered
			ArrayList listeners = _daemon._eventRegistry.getListeners(1);
			if(listeners!=null) 
				synchronized(listeners) {
					for(int i=0; i<listeners.size();i++) {
						ActivationListener listener = (ActivationListener)listeners.elementAt(i);
						try {
							listener.unregisterServer(desc, serverId);
						}catch(Exception ex) {
							//TODO: log this exception
						}
					}
				}
		}
		
		/**
		 * Refuses to start an id already marked active in memory; otherwise launches it without
		 * verification.
		 */
		public synchronized void startServer(String alias)
			throws ActivationException, RemoteException
		{
			int serverId = _daemon._state.getServerId(alias);
			ServerDesc desc = _daemon._state.getServerDesc(serverId);
			if (_daemon._activeServers.isServerActive(serverId))
				throw new ActivationException(_messages.get("jorbd.error.server.already.active", alias));
			_daemon._activator.activateServer(serverId, desc, false);
		}
		
		/**
		 * The in-memory entry and the persisted IOR are removed first. With an IOR, the server is
		 * reached through it and told to shut down, and remote errors are ignored. Without one,
		 * ActivationException is thrown after the in-memory removal.
		 */
		public synchronized void shutdownServer(String alias)
			throws ActivationException, RemoteException
		{
			_daemon.debug("jorbd.shutdown", alias);
			_daemon._activeServers.remove(_daemon._state.getServerId(alias));
			String ior = _daemon._state.removeActiveServer(alias);
			if (ior != null) {
				try {
					if(_debug)
						PrintIOR.print(_daemon._orb, ior, System.out);
					Server serv = (Server)_daemon._orb.string_to_object(ior);
					serv.shutdown(true);
				} catch (Exception ex) { /* ignore */ }
			}
			else {
				throw new ActivationException(_messages.get("jorbd.error.server.not.active", alias));
			}
		}
		
		/**
		 * Returns the store's registered aliases sorted by Sorter.
		 */
		public synchronized String[] getRegisteredServers()
			throws RemoteException
		{
			return (String[])Sorter.sort(_daemon._state.getRegisteredServers(),false);
		}
		
		public synchronized ServerDesc getServerDesc(String alias)
			throws ActivationException, RemoteException
		{
			int serverId = _daemon._state.getServerId(alias);
			return _daemon._state.getServerDesc(serverId);
		}
		
		/**
		 * Applies the same default log directory rule as registration before the store updates the
		 * descriptor.
		 */
		public synchronized com.syrorio.jbroker.api.activation.ServerDesc setServerDesc(com.syrorio.jbroker.api.activation.ServerDesc serverDesc)
			throws ActivationException, RemoteException
		{
			setLogDir(serverDesc);
			return _daemon._state.setServerDesc(serverDesc);
		}
		
		public synchronized String[] getActiveServers()
			throws RemoteException
		{
			return _daemon._activator.getActiveServers();
		}
		
		/**
		 * Shuts down each alias that currently answers isAlive; the first exception silently ends
		 * the loop.
		 */
		public synchronized void shutdown(boolean wait)
			throws RemoteException
		{
			try {
				String serverList[] = getActiveServers();
				for (int i = 0; i < serverList.length; i++)
					shutdownServer(serverList[i]);
			} catch (Exception ex) { /* ignore */ }
		}
	}

}
