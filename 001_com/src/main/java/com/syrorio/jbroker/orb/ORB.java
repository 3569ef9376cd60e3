/*
 * Abstract base ORB that links the broker's registries, adapters and handlers and carries out the
 * standard CORBA ORB operations on top of them. set_parameters builds the configuration: it merges
 * VM, system, caller and -ORB argument properties into an ORBProperties cache, then derives the
 * default and iiopboot initial references. initializeAdapters and initializeServices read the
 * resource bundle given to setORBConfigResource, so that bundle must be set before either is
 * called. Object references travel from IOR to Delegate to stub through ior_to_object, getDelegate
 * and createStub, with stub classes cached per class loader and purged by releaseClassLoader. run
 * blocks the calling thread on a monitor until shutdown stops the adapters and notifies it.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.GIOPVersion;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.InputStreamImpl;
import com.syrorio.jbroker.GIOP.MessageDefragmenter;
import com.syrorio.jbroker.GIOP.OutputStreamImpl;
import com.syrorio.jbroker.GIOP.obv.ClassDescriptor;
import com.syrorio.jbroker.GIOP.obv.ObvUtil;
import com.syrorio.jbroker.Options;
import com.syrorio.jbroker.activation.ActivationMonitor;
import com.syrorio.jbroker.activation.Locator;
import com.syrorio.jbroker.admin.JBrokerManageable;
import com.syrorio.jbroker.api.bootstrap.InitialReferences;
import com.syrorio.jbroker.api.cluster.CustomPolicyController;
import com.syrorio.jbroker.gateway.GatewayWrapper;
import com.syrorio.jbroker.interceptor.LocateInterceptor;
import com.syrorio.jbroker.orb.typecodes.AbstractTypeCode;
import com.syrorio.jbroker.orb.typecodes.AliasTypeCode;
import com.syrorio.jbroker.orb.typecodes.ArrayTypeCode;
import com.syrorio.jbroker.orb.typecodes.BoxValueTypeCode;
import com.syrorio.jbroker.orb.typecodes.EnumTypeCode;
import com.syrorio.jbroker.orb.typecodes.ExceptTypeCode;
import com.syrorio.jbroker.orb.typecodes.FixedTypeCode;
import com.syrorio.jbroker.orb.typecodes.NativeTypeCode;
import com.syrorio.jbroker.orb.typecodes.ObjrefTypeCode;
import com.syrorio.jbroker.orb.typecodes.RecursiveTypeCode;
import com.syrorio.jbroker.orb.typecodes.SequenceTypeCode;
import com.syrorio.jbroker.orb.typecodes.StringTypeCode;
import com.syrorio.jbroker.orb.typecodes.StructTypeCode;
import com.syrorio.jbroker.orb.typecodes.UnionTypeCode;
import com.syrorio.jbroker.orb.typecodes.ValueTypeCode;
import com.syrorio.jbroker.orb.typecodes.WStringTypeCode;
import com.syrorio.jbroker.rmi.UtilDelegate;
import com.syrorio.jbroker.transport.ConnectionHandler;
import com.syrorio.jbroker.transport.DatagramHandler;
import com.syrorio.jbroker.transport.doors.DoorsClientEndPoint;
import com.syrorio.jbroker.transport.doors.DoorsServerEndPoint;
import com.syrorio.jbroker.transport.proxy.HttpTunnelHandler;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.EventRegistry;
import com.syrorio.jbroker.util.InetUtil;
import com.syrorio.jbroker.util.JavaVMUtil;
import com.syrorio.jbroker.util.Scavenger;
import com.syrorio.jbroker.util.StringUtil;
import com.syrorio.jbroker.util.SystemProperties;
import com.syrorio.jbroker.util.URL;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.actions.GetORBProperties;
import com.syrorio.jbroker.util.security.actions.SystemExit;

import java.applet.Applet;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.rmi.Remote;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Implements ClassLoaderListener so releaseClassLoader can purge loader-bound caches. Implements
 * Scavengable so the scavenger created by getScavenger, registered with REAP_INTERVAL, calls
 * scavenge to prune per-thread entries of dead threads.
 */
public abstract class ORB extends com.syrorio.jbroker.api.orb.ORB
	implements ClassLoaderListener, Scavenger.Scavengable
{
	/**
	 * Listening addresses, passed to ServerImpl when the server announces itself to an activation
	 * monitor in registerWithActivationMonitor.
	 */
	protected Address[]				_addresses;
	protected DelegateFactory		_delegateFactory;
	protected QosRegistry			_qosRegistry;
	protected AdapterRegistry		_adapterRegistry;
	protected ClientEndPointFactory	_endpointFactory;
	protected RequestHandler		_requestHandler;
	/**
	 * Maps WeakThreadWrapper keys to ThreadLocal objects for threads that are not ORBThreads;
	 * getThreadLocal inserts into it and scavenge removes from it, both while holding its monitor.
	 */
	protected Hashtable				_threadLocals = new Hashtable(20, 0.75f);
	protected ContextImpl			_defaultContext;
	protected ConnectionHandler		_connectionHandler;
	protected DatagramHandler		_datagramHandler;
	protected Scavenger				_scavenger;
	protected SlotTable				_slotTable = new SlotTable(7);
	protected URLHandlerRegistry	_urlHandlerRegistry;
	protected JBrokerManageable		_jBrokerMgble;
	protected ORBManageable			_orbManageable;
	protected MessageDefragmenter	_msgDefragmenter;
	protected TransientRMIAdapter	_transientRMIAdapter;
	protected TransientIDLAdapter	_transientIDLAdapter;
	protected boolean				_cacheStubs = true;
	/**
	 * Stub class cache keyed by StubCacheKey (repository id plus class loader); createStub fills
	 * it and releaseClassLoader removes entries per loader.
	 */
	protected Hashtable				_stubClasses = new Hashtable();
	/**
	 * Value factories registered explicitly, keyed by repository id; lookupCachedValueFactory
	 * reads only this table.
	 */
	protected Hashtable				_valueFactories = new Hashtable(11, 0.75f);
	protected Locator				_locator;
	protected LocateInterceptor		_defaultLocateInterceptor;

	protected Hashtable				_initRefs = new Hashtable(); // for -ORBInitRef options
	protected String				_defaultInitRef; // for -ORBDefaultInitRef
	protected InitialReferences		_initialRefsObj;
	/**
	 * iiopboot URL derived by processBootStrapProperties; getInitialReferences parses its host and
	 * port to reach the remote InitialReferences object.
	 */
	protected String				_iiopbootInitRef;
	/**
	 * Starts null and is created by getLocalInitialReferences; list_initial_services reads the
	 * field directly only after calling that getter.
	 */
	protected Hashtable				_localInitialReferences;

	protected ResourceBundle		_orbConfigResource;
	protected Properties			_properties;
	/**
	 * Static, so every ORB instance shares it; set_properties reassigns it and adds ORB properties
	 * to the object SystemProperties returns.
	 */
	protected static Properties		_sysProps;
	protected ORBProperties			_orbProperties; // cache ORB parms
	protected boolean				_insideApplet = false;
	/**
	 * Monitor created by run and notified by shutdown; it stays null until run is called, which is
	 * why shutdown checks it.
	 */
	protected Object				_shutdownSync;
	private static final boolean	_debug = false;

	/**
	 * Set only by initializeGatewayMode; this flag or _useHttpTunnel makes checkMinorVersion
	 * downgrade IIOP profiles.
	 */
	protected boolean				_useGateway = false;
	protected GatewayWrapper		_gatewayWrapper;
	
	protected boolean				_useHttpTunnel = false;
	protected HttpTunnelHandler		_httpTunnelHandler;

	protected byte[]				_trustDomainId = null;
	protected Object				_capability = null;

	protected boolean				_keepAliveEnabled = false;
	protected KeepAliveThread		_keepAliveThread = null;

	protected EventRegistry			_eventRegistry;
	protected Vector				_policyFactories;
	protected CustomPolicyController _controller;

	/**
	 * Type list given to GenericStub when createStub cannot find or accept a typed stub class.
	 */
	public	static	final   String[]        _repIds = {
													  "IDL:omg.org/CORBA/Object:1.0"
												  };

	public	static	final	int				REAP_INTERVAL = 10;

	/**
	 * Set by the static initializer; decides whether WeakThreadWrapper holds its thread through a
	 * WeakReference or directly.
	 */
	private static boolean _isJava2 = false;

	private static final boolean _debug2 = false;

	/**
	 * Class handles loaded on first use; each use site assigns through loadClass when the field is
	 * still null, so Class.forName runs only once per name in the normal case.
	 */
	static Class classORB = null;
	static Class classString = null;
	static Class classObjectImpl = null;
	static Class classNamingContextStub = null;
	static Class classNamingContext = null;
	static Class classDummyDelegate = null;
	 
	/**
	 * Probes for the Java 2 security API before LibJBroker.loadLibrary runs; if the class is
	 * missing, _isJava2 stays false.
	 */
	static
	{
		try
		{
			Class.forName("java.security.AccessController");
			_isJava2 = true;
		}
		catch(Exception _e)
		{
			_isJava2 = false;
		}

		LibJBroker.loadLibrary();
	}

	/**
	 * Hash key for _threadLocals that, on Java 2 VMs, does not keep its thread alive. The thread's
	 * hash code is cached at construction, so the key keeps the same hash after the thread is
	 * collected and scavenge can still find and remove the entry.
	 */
	static final class WeakThreadWrapper
	{
		private final Object	_object;
		private final int		_hashCode;
	
		WeakThreadWrapper(Thread _thread)
		{
			if (_isJava2)
				_object = new WeakReference(_thread);
			else
				_object = _thread;
		
			// Captured now because the weak referent may be cleared later, and Hashtable get and
			// remove depend on a hash that never changes.
			_hashCode = _thread.hashCode();
		}

		Thread
		getThread()
		{
			if (_isJava2)
				return (Thread)((WeakReference)_object).get();
			else
				return (Thread)_object;
		}

		public int
		hashCode()
		{
			return _hashCode;
		}
	
		public boolean
		equals(Object _obj)
		{
			if (_hashCode != _obj.hashCode() || !(_obj instanceof WeakThreadWrapper))
				return false;

			WeakThreadWrapper _wrapper = (WeakThreadWrapper)_obj;

			// Wrappers built without weak references hold the thread strongly, so plain Thread
			// equality decides.
			if (_object instanceof Thread)
				return _object.equals(_wrapper._object);

			// Both sides are dereferenced; two wrappers whose threads were both collected count as
			// equal once their cached hashes match, so remove still works during scavenge.
			Object _t1 = ((WeakReference)_object).get();
			Object _t2 = ((WeakReference)_wrapper._object).get();

			// this is the case where one of the weak refs is not there
			if (_t1 == null)
				return _t2 == null;

			return _t1.equals(_t2);
		}
	}

	/**
	 * Tells the running keep-alive thread to die and clears the field, so a later
	 * startKeepAliveThread can create a new one; start and stop share the ORB's lock.
	 */
	synchronized
	void
	stopKeepAliveThread()
	{
		if (_keepAliveThread != null)
		{
			_keepAliveThread.die();
			_keepAliveThread = null;
		}
	}

	/**
	 * Does nothing until enableKeepAliveThread has set the flag, and while a thread already
	 * exists; at most one keep-alive thread is held at a time.
	 */
	synchronized
	void
	startKeepAliveThread()
	{
		if (_keepAliveThread == null && _keepAliveEnabled)
		{
			_keepAliveThread = new KeepAliveThread();
			_keepAliveThread.start();
		}
	}

	/**
	 * Only sets the flag; no thread runs until startKeepAliveThread is called.
	 */
	protected
	void
	enableKeepAliveThread()
	{
		_keepAliveEnabled = true;
	}

	/**
	 * A controller stored in slot 9 of the current thread's ThreadLocal overrides the ORB-wide one
	 * set by setORBCustomPolicyController; a null slot falls back to the ORB-wide value.
	 */
	public
	CustomPolicyController
	getCustomPolicyController()
	{
		CustomPolicyController _controller = (CustomPolicyController) getThreadLocal(null).getObject(9);
		return _controller != null ? _controller : this._controller;
	}

	public
	void
	setCustomPolicyController(CustomPolicyController _controller)
	{
		getThreadLocal(null).setObject(9, _controller);
	}

	public
	void
	setORBCustomPolicyController(CustomPolicyController _controller)
	{
		this._controller = _controller;
	}

	public final
	QosRegistry
	getQosRegistry()
	{
		return _qosRegistry;
	}

	/**
	 * Creates a DefaultLocateObject with a null second argument on first use, checking again under
	 * the ORB's lock so concurrent first callers end up with one instance.
	 */
	public final
	LocateInterceptor
	getDefaultLocateInterceptor()
	{
		if (null == this._defaultLocateInterceptor)
		{
			synchronized(this)
			{
				if (null == this._defaultLocateInterceptor)
					this._defaultLocateInterceptor = new DefaultLocateObject(this, null);
			}
		}

		return this._defaultLocateInterceptor;
	}

	public final
	Address[]
	getAddresses()
	{
		return _addresses;
	}

	public final
	DelegateFactory
	getDelegateFactory()
	{
		return _delegateFactory;
	}

	public final
	AdapterRegistry
	getAdapterRegistry()
	{
		return _adapterRegistry;
	}

	public final
	JBrokerManageable
	getJBrokerManageable()
	{
		return _jBrokerMgble;
	}

	public final
	void
	setJBrokerManageable(JBrokerManageable _jBrokerMgble)
	{
		this._jBrokerMgble = _jBrokerMgble;
	}

	public final
	ORBManageable
	getORBManageable()
	{
		if (_orbManageable == null)
		{
			synchronized(this)
			{
				if (_orbManageable == null)
					_orbManageable = new ORBManageable(this);
			}
		}
		
		return _orbManageable;
	}

	/**
	 * The first call creates the scavenger, starts it and registers this ORB with it, so scavenge
	 * only runs after something has asked for the scavenger; shutdown stops it only if it exists.
	 */
	public final
	Scavenger
	getScavenger()
	{
		if (_scavenger == null)
		{
			synchronized(this)
			{
				if (_scavenger == null)
				{
					_scavenger = new Scavenger(REAP_INTERVAL);
					_scavenger.start();
					_scavenger.add(this, REAP_INTERVAL);
				}
			}
		}
		
		return _scavenger;
	}

	public final
	ClientEndPointFactory
	getClientEndPointFactory()
	{
		return _endpointFactory;
	}

	public final
	Locator
	getLocator()
	{
		return _locator;
	}

	/**
	 * The applet variant of set_parameters forces ORBClientOnly to true, so this returns true
	 * there.
	 */
	public final
	boolean
	isClientOnly()
	{
		return _orbProperties.getBoolean("ORBClientOnly");
	}

	public final
	void
	setLocator(
		Locator	_locator)
	{
		this._locator = _locator;
	}

	public final
	SlotTable
	getSlotTable()
	{
		return _slotTable;
	}

	/**
	 * The _value argument only reaches ORBThread.getThreadLocal; for other threads it is ignored.
	 */
	public final
	ThreadLocal
	getThreadLocal(
		Object	_value)
	{
		return getThreadLocal(Thread.currentThread(), _value);
	}

	/**
	 * ORBThreads carry their own ThreadLocal. Any other thread gets one from _threadLocals,
	 * created on first use; the lookup is repeated under the table's lock so two racing callers
	 * for the same thread share a single instance.
	 */
	public final
	ThreadLocal
	getThreadLocal(
		Thread	_thread,
		Object	_value) 
	{
		if (_thread instanceof ORBThread)
			return ((ORBThread)_thread).getThreadLocal(_value);
		else
		{
			// A new wrapper on every call still works as a lookup key because equals and hashCode
			// depend on the thread, not on the wrapper object.
			WeakThreadWrapper _wrapper = new WeakThreadWrapper(_thread);
			ThreadLocal _local = (ThreadLocal) _threadLocals.get(_wrapper);
			if (null == _local)
			{
				synchronized(_threadLocals)
				{
					_local = (ThreadLocal) _threadLocals.get(_wrapper);

					if (null == _local)
					{
						_local = new ThreadLocal();
						_threadLocals.put(_wrapper, _local);
					}
				}
			}
			return _local;
		}
	}

	public final
	boolean
	hasTimedOut()
	{
		return true;
	}

	// drops the thread locals of threads that have been collected
	public final
	boolean
	scavenge()
	{
		// Removing entries while walking keys() works because Hashtable's key Enumeration is not
		// fail-fast; holding the table lock stops getThreadLocal from inserting in the meantime.
		synchronized (_threadLocals)
		{
			Enumeration _keys = _threadLocals.keys();
			while (_keys.hasMoreElements())
			{
				WeakThreadWrapper _wrapper = (WeakThreadWrapper)_keys.nextElement();
				if (_wrapper.getThread() == null)
					_threadLocals.remove(_wrapper);
			}
		}
		// The result is false whatever was removed.
		return false;
	}

	/**
	 * Gateway mode turns on when ORBUseGateway is true or any ORBGatewayURL is set. If the
	 * GatewayWrapper constructor throws, a message is printed and _useGateway stays false, so
	 * gatewayMode() reports false.
	 */
	protected
	void
	initializeGatewayMode()
	{
		if (_orbProperties.getBoolean("ORBUseGateway") ||
				(_orbProperties.get("ORBGatewayURL") != null))
		{
			try
			{
				_gatewayWrapper = new GatewayWrapper(this);
				_useGateway = true;
			}
			catch (Exception _e)
			{
				System.err.println("unable to initialize the gateway");
			}
		}
	}

	public
	boolean
	gatewayMode()
	{
		return _useGateway;
	}

	public
	GatewayWrapper
	getGatewayWrapper()
	{
		return _gatewayWrapper;
	}

	/**
	 * ORBDisableHttpTunnel takes precedence over ORBHttpTunnelURL, and without a URL the tunnel
	 * stays off. Unlike the gateway setup, an exception from the HttpTunnelHandler constructor
	 * propagates to the caller.
	 */
	protected
	void
	initializeHttpTunnelHandler()
	{
		if (_orbProperties.getBoolean("ORBDisableHttpTunnel"))
			return;

		String _url = _orbProperties.get("ORBHttpTunnelURL");
		if (_url != null)
		{
			_httpTunnelHandler = new HttpTunnelHandler(this, _url);
			_useHttpTunnel = true;
		}
	}

	public
	boolean
	useHttpTunnel()
	{
		return _useHttpTunnel;
	}

	public
	HttpTunnelHandler
	getHttpTunnelHandler()
	{
		return _httpTunnelHandler;
	}

	protected 
	void
	setORBConfigResource(
		ResourceBundle	_res)
	{
		this._orbConfigResource = _res;
	}

	/**
	 * Instantiates each class listed in the orb.adapters resource entry through its (ORB, int,
	 * String) constructor. The new instance is discarded, so any registration in _adapterRegistry
	 * has to happen inside that constructor.
	 */
	protected
	void
	initializeAdapters(
		int		_adapterType,
		String	_adapterId)
	{
		String[] _tokens = StringUtil.tokens(_orbConfigResource.getString("orb.adapters"));

		Class[] _parms = {
							classORB == null ? (classORB = loadClass("com.syrorio.jbroker.orb.ORB")) : classORB,
							int.class,
							classString == null ? (classString = loadClass("java.lang.String")) : classString
						};

		Object[] _args = {
							this,
							new Integer(_adapterType),
							_adapterId
						};

		for (int _i = 0; _i < _tokens.length; _i++) {
			try {
				ClassUtil.forName(_tokens[_i])
					.getConstructor(_parms)
					.newInstance(_args);

				// Re-read after each adapter so the transient adapters are picked up as soon as
				// they are registered; a failing cast is caught and printed like a failing
				// constructor, and the loop continues.
				_transientRMIAdapter = (TransientRMIAdapter)_adapterRegistry.getAdapter(0);
				_transientIDLAdapter = (TransientIDLAdapter)_adapterRegistry.getAdapter(3);

			} catch (Throwable _t) {
				_t.printStackTrace();
			}
		}
	}

	/**
	 * Same pattern as initializeAdapters with an (ORB) constructor for each orb.services entry; a
	 * service that fails is printed and skipped, and the rest still load.
	 */
	protected
	void
	initializeServices()
	{
		String[] _tokens = StringUtil.tokens(_orbConfigResource.getString("orb.services"));

		Class[] _parms = { classORB == null ? (classORB = loadClass("com.syrorio.jbroker.orb.ORB")) : classORB };
		Object[] _args = {this};

		for (int _i = 0; _i < _tokens.length; _i++)
			try
			{
				ClassUtil.forName(_tokens[_i]).getConstructor(_parms).newInstance(_args);
			}
			catch (Throwable _t)
			{
				_t.printStackTrace();
			}
	}

	public
	EventRegistry
	getEventRegistry()
	{
		if (_eventRegistry == null)
		{
			synchronized(this)
			{
				if (_eventRegistry == null)
					_eventRegistry = new EventRegistry();
			}
		}

		return _eventRegistry;
	}

	/**
	 * Builds the client-side object for a delegate. Value-wrapper delegates return their value at
	 * once. Otherwise the stub class is taken from the cache (target's loader first, then the
	 * current loader) or loaded by Util.loadStubClass, checked, cached under the loader that
	 * defined it, and instantiated. If no usable class is found, a GenericStub with the plain
	 * CORBA Object id is used, and the stub and delegate are linked both ways before returning.
	 */
	public final
	ObjectImpl
	createStub(
		String			_ifaceId,
		Delegate		_deleg,
		ClassLoader		_currentCl,
		Class			_targetClass)
	{
		ObjectImpl _objimpl = null;
		StubCacheKey _key = null;
		Class _stubClass = null;

		if (_deleg instanceof ValueWrapperDelegate)
			return ((ValueWrapperDelegate)_deleg).getValue();

		ClassLoader _targetClassLoader = _targetClass != null ? 
					_targetClass.getClassLoader() : null;

		// look up the cached stub class, first by the target's loader, then by the current loader
		if (_targetClassLoader != null)
		{
			_key = new StubCacheKey(_ifaceId, _targetClassLoader);
			_stubClass = (Class)_stubClasses.get(_key);
		}

		// The current loader is tried only when it differs from the target's, which avoids a
		// repeated lookup; _key is left naming the last loader tried.
		if (_stubClass == null && _currentCl != null && _currentCl != _targetClassLoader)
		{
			_key = new StubCacheKey(_ifaceId, _currentCl);
			_stubClass = (Class)_stubClasses.get(_key);
		}

		if (_stubClass == null)
		{
			_stubClass = Util.loadStubClass(_ifaceId, _targetClassLoader, _currentCl);

			if (_stubClass != null)
			{
				// A loaded class is rejected if it is not an ObjectImpl. It raises DATA_CONVERSION
				// if it cannot be assigned to the target class. On post-1.3 VMs one exception is
				// allowed: the stub of any NamingContext (_NamingContextExtStub, the extended naming
				// stub) passes for a _NamingContextStub target.
				if (!(classObjectImpl == null ? (classObjectImpl = loadClass("org.omg.CORBA.portable.ObjectImpl")) : classObjectImpl).isAssignableFrom(_stubClass))
					_stubClass = null;
				else
				{
					// check if target type in returned stub; on post-1.3 VMs a
					// NamingContext stub is accepted for a _NamingContextStub target
					if (_targetClass != null && !_targetClass.isAssignableFrom(_stubClass) &&
						(!JavaVMUtil.isPost13() ||
						_targetClass != (classNamingContextStub == null
							? (classNamingContextStub = loadClass("org.omg.CosNaming._NamingContextStub"))
							: classNamingContextStub) ||
						!(classNamingContext == null
							? (classNamingContext = loadClass("org.omg.CosNaming.NamingContext"))
							: classNamingContext).isAssignableFrom(_stubClass)))
						throw new DATA_CONVERSION();

					try
					{
						// This trial instance is used only to read its repository ids; a fresh
						// instance is created again below once the class is accepted.
						_objimpl = (ObjectImpl)_stubClass.newInstance();

						// a stub with a different repository id is not the right stub class
						if (!_objimpl._ids()[0].equals(_ifaceId))
							_stubClass = null;
					}
					catch (Exception _e)
					{
						_stubClass = null;
					}
				}
			}

			// Classes from the bootstrap loader (null) are not cached and are loaded again on each
			// call. The key is moved to the stub's own loader so releaseClassLoader for that
			// loader removes it.
			if (_stubClass != null)
			{
				ClassLoader _stubClassLoader = _stubClass.getClassLoader();

				if (_stubClassLoader != null)
				{
					if (_key == null)
						_key = new StubCacheKey(_ifaceId, _stubClassLoader);
					else
						_key._classLoader = _stubClassLoader;

					_stubClasses.put(_key, _stubClass);
				}
			}
		}

		// Reached for both cached and newly checked classes; if instantiation fails here, the code
		// falls through to GenericStub.
		if (_stubClass != null)
		{
			try
			{
				_objimpl = (ObjectImpl)_stubClass.newInstance();
			}
			catch (Exception _e)
			{
			}
		}

		if (_objimpl == null)
			_objimpl = new GenericStub(_deleg, _repIds);

		// After this, getDelegate(ObjectImpl) on the returned stub yields _deleg.
		_deleg.setObjref(_objimpl);
		_objimpl._set_delegate(_deleg);

		return _objimpl;
	}

	/**
	 * Drops all cached data tied to the departing loader: value-type and class-descriptor data
	 * through their own utilities, then stub classes whose key names exactly this loader
	 * (identity, not equals). Removing during the enumeration relies on Hashtable's Enumeration
	 * not being fail-fast.
	 */
	public
	synchronized
	void
	releaseClassLoader(
		ClassLoader _loader)
	{
		ObvUtil.releaseClassLoader(_loader);
		ClassDescriptor.releaseClassLoader(_loader);

		synchronized (_stubClasses)
		{
			Enumeration _keys = _stubClasses.keys();
			while (_keys.hasMoreElements())
			{
				StubCacheKey _key = (StubCacheKey) _keys.nextElement();
				if (_key._classLoader == _loader)
					_stubClasses.remove(_key);
			}
		}
	}

	/**
	 * Parses a stringified IOR with IOR.read, then builds a delegate for it.
	 */
	public final
	Delegate
	getDelegate(
		String iorStr)
	{
		return getDelegate(IOR.read(this, iorStr));
	}

	/**
	 * The factory chooses the delegate type; setIOR is called afterwards so every delegate
	 * returned here carries the IOR it was made from.
	 */
	public final
	Delegate
	getDelegate(
		IOR	_ior)
	{
		Delegate _deleg = _delegateFactory.create(_ior);
		_deleg.setIOR(_ior);
		return _deleg;
	}

	public final
	org.omg.CORBA.Object
	ior_to_object(
		IOR		_ior,
		Class	_targetClass)
	{
		return ior_to_object(_ior, _targetClass, ClassUtil.getContextClassLoader());
	}

	/**
	 * A null IOR maps to a null reference. checkMinorVersion may lower profile versions in place
	 * before the delegate is built, so the delegate sees the downgraded IOR.
	 */
	public final
	org.omg.CORBA.Object
	ior_to_object(
		IOR			_ior,
		Class		_targetClass,
		ClassLoader	_currentCl)
	{
		if (_ior.isNull())
			return null;

		checkMinorVersion(_ior);


		return createStub(_ior.repositoryId(), getDelegate(_ior), _currentCl, _targetClass);
	}

	// limits IIOP profiles to GIOP 1.1 when going through a gateway or an HTTP tunnel
	void
	checkMinorVersion(
		IOR _ior)
	{
		if (_useGateway || _useHttpTunnel)
		{
			Profile[] _profiles = _ior.getProfiles();
			if (_profiles != null)
			{
				for (int _i = 0; _i < _profiles.length; _i++)
				{
					// Profile id 0 is the standard IIOP profile tag, and other profiles are left
					// alone. For example, a 1.2 profile becomes 1.1 and a 1.0 profile stays 1.0.
					if (_profiles[_i].profileId() == 0)
					{
						IOPProfile _p = (IOPProfile) _profiles[_i];
						if (_p.version().gt(GIOPVersion.GIOP_1_1)) {
							_p.version(GIOPVersion.GIOP_1_1);
						}
					}
				}
			}
		}
	}

	public final
	DatagramHandler
	getDatagramHandler()
	{
		return _datagramHandler;
	}

	public final
	ConnectionHandler
	getConnectionHandler()
	{
		return _connectionHandler;
	}

	/**
	 * Lazy creation under the ORB's lock; unlike the double-checked getters, every call takes the
	 * lock.
	 */
	public final
	synchronized
	RequestHandler
	getRequestHandler()
	{
		if (_requestHandler == null)
			_requestHandler = new RequestHandlerImpl(this);
		return _requestHandler;
	}

	/**
	 * A null object yields an IOR built with null type id and profiles. Otherwise getDelegate
	 * supplies the IOR, connecting servants or replacing dummy delegates first; a non-ObjectImpl
	 * argument fails the cast.
	 */
	public
	IOR
	object_to_ior(
		org.omg.CORBA.Object _obj)
	{
		return _obj == null ? new IOR(this, null, null) : getDelegate((ObjectImpl)_obj).getIOR();
	}

	public
	String
	object_to_string(
		org.omg.CORBA.Object _obj)
	{
		return object_to_ior(_obj).toString();
	}

	public
	javax.rmi.CORBA.Stub
	getStubForRemote(
		Remote _obj)
	{
		return getStubForRemote(_obj, true);
	}

	/**
	 * Exports the remote object if it has no tie yet, converts it to its stub, and calls
	 * getDelegate on the stub so the dummy delegate left by export is replaced by a connected one
	 * with an IOR. With _keepAlive false, the transient RMI adapter's keep-alive count is
	 * decremented once. Failures are printed, and the stub obtained so far, or null, is returned.
	 */
	public
	javax.rmi.CORBA.Stub
	getStubForRemote(
		Remote	_obj,
		boolean	_keepAlive)
	{
		Stub _stub = null;
		try
		{
			if (javax.rmi.CORBA.Util.getTie(_obj) == null)
				PortableRemoteObject.exportObject(_obj);

			_stub = (Stub)PortableRemoteObject.toStub(_obj);
			getDelegate(_stub);		// force that a Delegate and IOR have been generated.

			// decrement the keep alive count
			if (! _keepAlive)
				_transientRMIAdapter.decrementKeepAliveCount();

		}
		catch (Exception _e)
		{
			_e.printStackTrace();
		}
		return _stub;
	}

	/**
	 * Returns the object's working delegate and finishes a lazy RMI export when needed. A
	 * DummyDelegate means the tie is not connected yet: under the object's lock, after checking
	 * again so the export happens only once, the tie is exported, its new delegate taken, and the
	 * stub that held the dummy is switched to it.
	 */
	public
	Delegate
	getDelegate(
		ObjectImpl _obj)
	{
		org.omg.CORBA.portable.Delegate _deleg = null;

		try
		{
			_deleg = _obj._get_delegate();

			// if DummyDelegate is still there, then we just need to connect it to our server.
			if (_deleg.getClass() == (classDummyDelegate == null ? (classDummyDelegate = loadClass(
                                "com.syrorio.jbroker.orb.DummyDelegate")) : classDummyDelegate))
			{
				synchronized (_obj)
				{
					_deleg = _obj._get_delegate();

					if (_deleg.getClass() == (classDummyDelegate == null ? (classDummyDelegate = loadClass(
                                "com.syrorio.jbroker.orb.DummyDelegate")) : classDummyDelegate)) {
						DummyDelegate _dd = (DummyDelegate)_deleg;
						javax.rmi.CORBA.Tie _tie = _dd.getTie();

						// connect tie & create IOR & replace delegate in the tie with working delegate.
						_transientRMIAdapter.exportObject(_tie.getTarget(), _tie);
						_deleg = ((ObjectImpl)_tie)._get_delegate();

						// set the stub's delegate to the new (working) delegate.
						Stub _stub = _dd.getStub();
						if (_stub != null)
						{
							synchronized (_stub)
							{
								_stub._set_delegate(_deleg);
							}
						}
					}
				}
			}
		}
		catch (BAD_OPERATION _e)
		{
			// ObjectImpl._get_delegate raises BAD_OPERATION when no delegate was ever set. IDL
			// servants are connected first and then asked again, a ValueWrapper gets a new
			// ValueWrapperDelegate, and any other object yields null.
			if (_obj instanceof DynamicImplementation || (_obj instanceof ObjectImpl &&
					_obj instanceof InvokeHandler))
			{
				connect(_obj);
				_deleg = (Delegate)_obj._get_delegate();
			}
			else if (_obj instanceof ValueWrapper)
				_deleg = new ValueWrapperDelegate(this, (ValueWrapper)_obj);
		}

		return (Delegate)_deleg;
	}

	public
	URLHandlerRegistry
	getURLHandlerRegistry()
	{
		if (_urlHandlerRegistry == null)
		{
			synchronized(this)
			{
				if (_urlHandlerRegistry == null)
					_urlHandlerRegistry = new URLHandlerRegistry(this);
			}
		}

		return _urlHandlerRegistry;
	}

	public
	synchronized
	MessageDefragmenter
	getMessageDefragmenter()
	{
		if (_msgDefragmenter == null)
			_msgDefragmenter = new MessageDefragmenter(this);

		return _msgDefragmenter;
	}

	/**
	 * Every string form, IOR or URL, goes through the URL handler registry. A BAD_PARAM with minor
	 * code 0 gets MinorCodes.NON_SPECIFIC before it is rethrown.
	 */
	public
	org.omg.CORBA.Object
	string_to_object(
		String _iorString)
	{
		try
		{
			return getURLHandlerRegistry().handleURL(_iorString);
		}
		catch (BAD_PARAM _e)
		{
			if (_e.minor == 0)
				_e.minor = MinorCodes.NON_SPECIFIC;

			throw _e;
		}
	}

	public
	final ORBProperties
	get_properties()
	{
		return _orbProperties;
	}

	private static void
	printProps (String _name, Properties _props)
	{
	}

	// Sets ORB properties from all available properties
	public static
	Properties
	set_properties(
		final String[]	_params,
		Properties	_propsParm)
	{
		// Layers by rising precedence: system properties (topped up with the privileged ORB
		// properties for keys they lack), then _propsParm, then -ORB arguments, and only keys
		// passing isORBProperty are kept from the first two layers. Example: ORBDebug=false in the
		// system properties, ORBDebug=true in _propsParm and the arguments -ORBDebug false give
		// ORBDebug=false.
		Properties _props = new Properties();

		Properties _objProps = (Properties) AccessController.doPrivileged( new GetORBProperties() );
		printProps("orbProps", _objProps);

		_sysProps = SystemProperties.getSysProps();
		printProps("_sysProps", _sysProps);

		// Copy any ORB properties not already set into the system props.
		if (_objProps != null)
		{
			Enumeration _keys = _objProps.keys();
			while (_keys.hasMoreElements())
			{
				Object _key = _keys.nextElement();
				// Existing system values take precedence; the merge writes into the shared
				// _sysProps object.
				if (_sysProps.get(_key) == null)
					_sysProps.put(_key, _objProps.get(_key));
			}
		}

		Properties _p = _sysProps;

		// Copy all props from sys props to return value.
		Enumeration _keys = _p.keys();
		while (_keys.hasMoreElements())
		{
			String _key = (String)_keys.nextElement();
			if (isORBProperty(_key))
				_props.put(_key, _p.get(_key));
		}

		// Skipped when the caller passed the system properties themselves, since they were just
		// copied.
		if ((_propsParm != null) && (_propsParm != _sysProps))
		{
			printProps("props", _propsParm);
			// Copy any props from parameter to return value.
			_keys = _propsParm.keys();
			while (_keys.hasMoreElements())
			{
				String _key = (String)_keys.nextElement();
				if (isORBProperty(_key))
					_props.put(_key, _propsParm.get(_key));
			}
		}

		if (_params != null)
		{
			for (int _i = 0; _i < _params.length; _i++)
			{
				// Each -ORB flag takes the next argument as its value without skipping it, so the
				// value is checked as a flag on the next pass; a final flag with no value is
				// dropped. Example: -ORBInitialPort 2506 stores ORBInitialPort=2506.
				if (_params[_i].startsWith("-ORB"))
				{
					// -ORBInitRef is handled by processBootStrapProperties
					if (_i < (_params.length - 1) && (!_params[_i].equals("-ORBInitRef")))
						_props.put(_params[_i].substring(1), _params[_i + 1]);	// strip '-'
				}
			}
		}

		printProps("properties", _props);

		return _props;
	}

	/**
	 *Checks if the given property entry is ORB property or not
	 * @return true if it is ORB property, else false
	 */
	 private static
	 boolean
	 isORBProperty(
		String	_propName)
	 {
		// Matching is by prefix only. Example: ORBInitialHost and org.omg.CORBA.ORBClass pass,
		// java.home does not, and a key such as ORBX passes as well.
		return 	_propName.startsWith("ORB") ||
				_propName.startsWith("org.omg.CORBA") ||
				_propName.startsWith("javax.rmi.CORBA");
	}

	/**
	 * Uses the host and port of the IIOP profile in the object's located IOR to reach the
	 * InitialReferences service at that address.
	 */
	public
	InitialReferences
	getInitialReference(
		ObjectImpl _obj)
	{
		IOPProfile _iop = getDelegate(_obj).getLocatedIOR().getIOPProfile();
		return getInitialReference(_iop.host(), _iop.port());
	}

	public
	InitialReferences
	getInitialReference(
		String _urlStr)
	{
		URL _url = new URL(_urlStr);

		if (!_url.getProtocolStr().equals("iiopboot"))
			throw new BAD_PARAM("bad iiopboot URL: " + _urlStr);
		
		return getInitialReference(_url.getHost(), _url.getPort());
	}

	/**
	 * Builds an IOR by hand with a single IIOP profile at host:port carrying the INS object key
	 * and the InitialReferences type id. It is then turned back into a typed object through its
	 * string form, so the usual URL handling and stub creation apply.
	 */
	public
	InitialReferences
	getInitialReference(
		String	_host,
		int		_port)
	{
		Profile[] _profiles = { new IOPProfile(this, _host, _port, ObjectKey.INS_OBJECT_KEY, null) };
		IOR _initialRefsIOR = new IOR(this,
					"IDL:com.syrorio/jbroker/api/bootstrap/InitialReferences:1.0", _profiles);
		return (InitialReferences)string_to_object(_initialRefsIOR.toString());
	}

	/**
	 * Forces the bootstrap reference to exist, then returns the port in its own IOR's IIOP
	 * profile.
	 */
	public
	int
	getInitialPort()
	{
		getInitialReferences();
		return getDelegate((ObjectImpl)_initialRefsObj).getIOR().getIOPProfile().port();
	}

	/**
	 * Created once from _iiopbootInitRef and synchronized so concurrent first callers share it;
	 * other methods call this and then read _initialRefsObj directly.
	 */
	final synchronized
	InitialReferences
	getInitialReferences()
	{
		if (_initialRefsObj == null)
		{
			URL _url = new URL(_iiopbootInitRef);
			_initialRefsObj = getInitialReference(_url.getHost(), _url.getPort());
		}

		return _initialRefsObj;
	}

	/**
	 * set_properties must run first because ORBProperties wraps its result.
	 * processJavaIDLProperties writes ORBDefaultInitRef through _orbProperties.put before
	 * processBootStrapProperties reads that key from _properties.
	 */
	protected
	void
	set_parameters(
		String[]	_params,
		Properties	_props)
	{
		_properties = set_properties(_params, _props);
		_orbProperties = new ORBProperties(_properties);
		processJavaIDLProperties(_orbProperties);
		processBootStrapProperties(_params, _properties);
		setDebugFlags(_orbProperties);
	}

	/**
	 * Collects name=URL initial references from the ORBInitRef property and from every -ORBInitRef
	 * argument; arguments are stored later, so they replace the property for the same name.
	 * Entries without '=' are ignored, and each is split at its first '='. Example: -ORBInitRef
	 * NameService=corbaloc::h:900/NameService maps NameService to corbaloc::h:900/NameService.
	 */
	private
	void
	processBootStrapProperties(
		String[]	_params,
		Properties	_props)
	{
		String _str = _props.getProperty("ORBInitRef");
		int _idx;

		if (_str != null)
			if ((_idx = _str.indexOf('=')) != -1)
				_initRefs.put(_str.substring(0, _idx), _str.substring(_idx + 1));

		if (_params != null)
			for (int _i = 0; _i < _params.length; _i++)
				if (_params[_i].startsWith("-ORB"))
					if (_i < _params.length - 1)
						if (_params[_i].equals("-ORBInitRef"))
						{
							if ((_idx = _params[_i + 1].indexOf('=')) != -1)
								_initRefs.put(_params[_i + 1].substring(0, _idx),
											_params[_i + 1].substring(_idx + 1));
						}

		_defaultInitRef = _props.getProperty("ORBDefaultInitRef");

		// an iiop, iioploc or iiopname default initial reference names
		// the host and port whose bootstrap service answers iiopboot;
		// without one, fall back to the iiopboot port on the local host
		if ((_iiopbootInitRef = _defaultInitRef) != null && _iiopbootInitRef.startsWith("iiop")
			&& (_idx = _iiopbootInitRef.indexOf("://")) != -1)
			_iiopbootInitRef = "iiopboot" + _iiopbootInitRef.substring(_idx);
		else
			try {
				_iiopbootInitRef = "iiopboot://" + InetUtil.getLocalHost().getHostName() +
									":" + 2506;
			} catch (Exception _e) {
			}
	}

	/**
	 * Switches static debug and dump flags in other classes, so the effect is VM-wide and is never
	 * switched off by a later ORB without these properties. Doors endpoints are touched only when
	 * Options reports doors support.
	 */
	private
	void
	setDebugFlags(
		ORBProperties _p)
	{
		if (_p.getBoolean("ORBDebug"))
		{
			UtilDelegate._debug = true;
			RequestHandlerImpl._debug = true;
		}

		if (_p.getBoolean("ORBDump"))
		{
			InputStreamImpl._dump = true;
			OutputStreamImpl._dump = true;
			if (Options.doorsAvailable())
			{
				DoorsServerEndPoint._dump = true;
				DoorsClientEndPoint._dump = true;
			}
		}

	}

	protected
	static
	void
	processJavaIDLProperties(
		ORBProperties _op)
	{
		int _portNo = -1;
		String _host = null;
		String _proto = "iiopboot"; // default

		String _initRef = _op.get("ORBDefaultInitRef");

		if (_initRef != null)
		{
			int _idx = _initRef.indexOf("://");
			if (_idx != -1)
			{
				_proto = _initRef.substring(0, _idx);
				int _colon = _initRef.lastIndexOf(':');
				if (_colon > _idx)
				{
					_host = _initRef.substring(_idx + 3, _colon);
					try
					{
						_portNo = Integer.parseInt(_initRef.substring(_colon + 1));
					}
					catch (Exception _e){}
				}
				else if (_initRef.length() > _idx + 3)
					_host = _initRef.substring(_idx + 3);
			}
		}

		if (_host == null && (_host = _op.get("org.omg.CORBA.ORBInitialHost")) == null)
			_host = _op.get("ORBInitialHost");

		if (_portNo == -1 && (_portNo = _op.getInt("org.omg.CORBA.ORBInitialPort", -1)) == -1)
			_portNo = _op.getInt("ORBInitialPort", -1);

		// use the default iiopboot port when only a host is given
		if (_portNo == -1 && _host != null)
			_portNo = 2506;

		// Example: no default reference and org.omg.CORBA.ORBInitialPort=1050 gives host
		// localhost, and ORBDefaultInitRef is built by URL.urlString from iiopboot, localhost and
		// 1050.
		if (_portNo != -1 && _host == null)
			_host = "localhost";

		if (_host != null && _portNo != -1)
			_op.put("ORBDefaultInitRef", 
				URL.urlString(_proto, _host, _portNo));
	}

	/**
	 * Applet variant: system properties and arguments are not consulted, and only ORB-prefixed
	 * keys are copied from _props.
	 */
	protected
	void
	set_parameters(
		Applet		_app,
		Properties	_props)
	{
		_insideApplet = true;

		_properties = new Properties();
		_orbProperties = new ORBProperties(_properties);

		if (_props != null)
		{
			Enumeration _keys = _props.keys();
			while (_keys.hasMoreElements())
			{
				String _key = (String)_keys.nextElement();
				if (isORBProperty(_key))
					_properties.put(_key, _props.get(_key));
			}
		}

		// Set after the copy, so a caller's ORBClientOnly value cannot turn client-only mode off.
		_properties.put("ORBClientOnly", "true");

		processJavaIDLProperties(_orbProperties);
		processBootStrapProperties(null, _properties);
		setDebugFlags(_orbProperties);
	}

	/**
	 * Starts the INS adapter, then every registered adapter, passing whether the ORB runs inside
	 * the activator; outside it, the server announces its addresses to an activation monitor. The
	 * calling thread then blocks on _shutdownSync until shutdown notifies it; exceptions during
	 * the wait are swallowed and the wait resumes.
	 */
	public
	void
	run()
	{
		Adapter[]	_adapters;
		Adapter		_insAdapter;

		// Created before any adapter starts so that shutdown, which checks for null, has a monitor
		// to notify.
		_shutdownSync = new Object();

		boolean _insideActivator = _orbProperties.getBoolean("ORBInsideActivator", false);

		if ((_insAdapter = _adapterRegistry.getINSAdapter()) != null)
			_insAdapter.run(_insideActivator); 

		_adapters = _adapterRegistry.getAdapters();
		for (int _i = 0; _i < _adapters.length; _i++)
			if (_adapters[_i] != null)
				_adapters[_i].run(_insideActivator); 

		if (!_insideActivator)
			registerWithActivationMonitor(_addresses);

		synchronized (_shutdownSync)
		{
			while (true)
			{
				try
				{
					_shutdownSync.wait();
					break;
				}
				catch (Exception _e)
				{
				}
			}
		}
	}

	/**
	 * Calls removeORB, shuts down the registered adapters and then the INS adapter (the reverse of
	 * run's start order), stops the scavenger if one exists and the keep-alive thread, and finally
	 * wakes the thread blocked in run.
	 */
	public	
	void
	shutdown(
		boolean		_waitUntilDead)
	{
		removeORB();

		Adapter[] _adapters = _adapterRegistry.getAdapters();
		for (int _i = 0; _i < _adapters.length; _i++)
		{
			if (_adapters[_i] != null)
			{
				_adapters[_i].shutdown(_waitUntilDead);
			}
		}

		Adapter _insAdapter;
		if ((_insAdapter = _adapterRegistry.getINSAdapter()) != null)
		{
			_insAdapter.shutdown(_waitUntilDead);
		}

		if (_scavenger != null)
			_scavenger.shutdown();

		stopKeepAliveThread();

		if (_shutdownSync != null)
		{
			synchronized(_shutdownSync)
			{
				_shutdownSync.notifyAll();
			}
		}
	}

	/**
	 * Merges three sources into one array: names from ORBInitRef settings, names listed by the
	 * remote InitialReferences service, then locally registered names. Duplicates across sources
	 * are kept. Example: 2 init refs, 3 remote names and 1 local name give an array of 6. A
	 * failing remote call rethrows system exceptions unchanged and turns others into COMM_FAILURE.
	 */
	public
	String[]
	list_initial_services()
	{
		String[] _inits = null;
		getInitialReferences();

		try
		{
			_inits = _initialRefsObj.list();
		}
		catch (Exception _e)
		{
			if (_e instanceof SystemException)
				throw (SystemException)_e;
			else
				throw new COMM_FAILURE("Unable to contact Initial Name Service");
		}

		// Holds the local table's lock so its size and keys stay consistent while the array is
		// sized and filled.
		synchronized (getLocalInitialReferences())
		{
			String[] _ret = new String[_inits.length + _localInitialReferences.size()
				+ _initRefs.size()];

			int _i = 0;
			Enumeration _enum = _initRefs.keys();
			while (_enum.hasMoreElements())
				_ret[_i++] = (String)_enum.nextElement();

			for (int _j = 0; _j < _inits.length; _j++)
				_ret[_i++] = _inits[_j];

			_enum = _localInitialReferences.keys();
			while (_enum.hasMoreElements())
				_ret[_i++] = (String)_enum.nextElement();

			_inits = _ret;
		}

		return _inits;
	}

	public final
	synchronized
	Hashtable
	getLocalInitialReferences()
	{
		if (_localInitialReferences == null)
			_localInitialReferences = new Hashtable(5);
		return _localInitialReferences;
	}

	/**
	 * Consults only the local table; an unknown name gives null, not an exception.
	 */
	public
	org.omg.CORBA.Object
	resolve_local_initial_references(
		String _nbid)
	{
		org.omg.CORBA.Object _obj;
		Object _value = getLocalInitialReferences().get(_nbid);

		if (_value != null)
			_obj = (org.omg.CORBA.Object)_value;
		else
			_obj = null;

		return _obj;
	}

	/**
	 * Asks the bootstrap InitialReferences service. Every failure, including the InvalidName
	 * thrown for an unknown name, is swallowed and shows up as a null return.
	 */
	public
	org.omg.CORBA.Object
	resolve_remote_initial_references(
		String _nbid)
	{
		org.omg.CORBA.Object _obj = null;

		getInitialReferences();

		try
		{
			_obj = _initialRefsObj.get(_nbid);

			if (_obj == null)
				throw new InvalidName();
		}
		catch (Exception _e)
		{
		}

		return _obj;
	}

	/**
	 * After the permission check the order is: local table, then the ORBInitRef URL for the name,
	 * then the default reference with "/name" appended (any failure falls through), then the
	 * remote bootstrap service. Example: with ORBDefaultInitRef corbaloc::h:900, resolving
	 * NameService tries corbaloc::h:900/NameService. A SystemException raised along the way
	 * becomes an InvalidName holding the exception class, message and name.
	 */
	public
	org.omg.CORBA.Object
	resolve_initial_references(
		String _nbid)
	throws
		InvalidName
	{
		org.omg.CORBA.Object _obj = null;

		try
		{
			AccessController.checkPermission("com.syrorio.jbroker.InitialReferencesPermission", _nbid, "read");

			if ((_obj = resolve_local_initial_references(_nbid)) != null)
				return _obj;

			String initref=null;
			if ((initref = (String) _initRefs.get(_nbid)) != null)
				return string_to_object(initref);

			if (_defaultInitRef != null)
				try
				{
					return string_to_object(_defaultInitRef+"/"+_nbid);
				}
				catch (Exception _e)
				{
				}
			
			getInitialReferences();

			if ((_obj = resolve_remote_initial_references(_nbid)) != null)
				return _obj;
		}
		catch (SystemException _se)
		{
			throw new InvalidName(_se.getClass().getName() + " - \"" + _se.getMessage() + "\""
					+ " while looking up:" + _nbid);
		}

		throw new InvalidName("unable to resolve initial reference: " + _nbid);
	}

	/**
	 * Lazily reads ORBTrustDomainId from security.properties on the system class path. A missing
	 * file or key makes the load or getBytes fail, and that failure becomes INITIALIZE; the bytes
	 * use the platform default charset.
	 */
	public
	byte[]
	getTrustDomainId()
	{
		if (_trustDomainId == null)
		{
			synchronized(this)
			{
				if (_trustDomainId == null)
				{
					try
					{
						Properties _secProps = new Properties();
						InputStream _in = ClassLoader.getSystemResourceAsStream("security.properties");
						try
						{
							_secProps.load(_in);
						}
						finally
						{
							if (_in != null)
								_in.close();
						}
						_trustDomainId = _secProps.getProperty("ORBTrustDomainId").getBytes();
					}
					catch (Exception _e)
					{
						throw new INITIALIZE("unable to read security properties");
					}
				}
			}
		}
		return _trustDomainId;
	}

	/**
	 * Asks each registered PolicyFactory in registration order, and the first non-null policy
	 * wins; an exception from a factory propagates. If no factory answers, PolicyError is raised
	 * with reason 0, which is BAD_POLICY in the standard PolicyError codes.
	 */
	public
	Policy
	create_policy(
		int		_policyType,
		Any		_any)
	throws
		PolicyError
	{
		Enumeration _factories = getPolicyFactories().elements();

		while (_factories.hasMoreElements())
		{
			PolicyFactory _factory = (PolicyFactory)_factories.nextElement();
			Policy _policy = _factory.create_policy(_policyType, _any);
			if (_policy != null)
				return _policy;
		}

		throw new PolicyError((short)0);
	}

	/**
	 * Duplicates are allowed: a factory added twice is asked twice, and deregisterPolicyFactory
	 * removes only its first occurrence.
	 */
	public
	boolean
	registerPolicyFactory(
		PolicyFactory _f)
	{
		getPolicyFactories().addElement(_f);
		return true;
	}

	public
	boolean
	deregisterPolicyFactory(
		PolicyFactory _f)
	{
		return getPolicyFactories().removeElement(_f);
	}

	public
	Vector
	getPolicyFactories()
	{
		if (_policyFactories == null)
		{
			synchronized(this)
			{
				if (_policyFactories == null)
					_policyFactories = new Vector(10);
			}
		}
		return _policyFactories;
	}

	/**
	 * With ORBActivationMonitor set, the monitor is resolved from that string and given the
	 * numeric ORBServerId, and the method returns on success. Otherwise an ORBServerAlias other
	 * than jorbd is reported to the bootstrap service's $ActivationMonitor entry. Any failure in
	 * either call prints the trace and runs the privileged SystemExit(1) action; with neither
	 * property set nothing happens.
	 */
	private
	void
	registerWithActivationMonitor(
		Address[]	_addresses)
	{
		ActivationMonitor _mon = null;

		String _str = _orbProperties.get("ORBActivationMonitor");

		if (_str != null)
		{
			_mon = (ActivationMonitor)string_to_object(_str);
			int _serverId = _orbProperties.getInt("ORBServerId");

			try 
			{
				_mon.activeServer(_serverId, new ServerImpl(this, _addresses));
				return;
			} 
			catch (Exception _e) 
			{
				_e.printStackTrace();
				AccessController.doPrivileged(new SystemExit(1));
			}
		}

		String _alias = _orbProperties.get("ORBServerAlias");
		if (_alias != null && !_alias.equals("jorbd"))
		{
			_mon = (ActivationMonitor)getInitialReferences().get("$ActivationMonitor");

			try
			{
				_mon.activeServer(_alias, new ServerImpl(this, _addresses));
			}
			catch (Exception _e)
			{
				_e.printStackTrace();
				AccessController.doPrivileged(new SystemExit(1));
			}
		}
	}

	/**
	 * Registers a servant with a transient adapter. An RMI Tie that is also an ObjectImpl goes to
	 * the RMI adapter together with its target, and an IDL servant (DynamicImplementation, or an
	 * ObjectImpl that is an InvokeHandler) goes to the IDL adapter; anything else raises
	 * BAD_OPERATION. getDelegate(ObjectImpl) calls this for servants that have no delegate yet.
	 */
	public
	void
	connect(
		org.omg.CORBA.Object _obj)
	{
		if (_obj instanceof Tie && _obj instanceof ObjectImpl)
		{
			Tie _tie = (Tie)_obj;
			_transientRMIAdapter.exportObject(_tie.getTarget(), _tie);
		}
		else if (_obj instanceof DynamicImplementation || (_obj instanceof ObjectImpl &&
				_obj instanceof InvokeHandler))
		{
			_transientIDLAdapter.exportObject((ObjectImpl)_obj);
		}
		else
			throw new BAD_OPERATION();
	}

	/**
	 * Uses the same classification as connect; Ties are unexported by their target, so the RMI
	 * adapter finds them through the object they wrap.
	 */
	public
	void
	disconnect(
		org.omg.CORBA.Object _obj)
	{
		if (_obj instanceof Tie && _obj instanceof ObjectImpl)
		{
			_transientRMIAdapter.unexportObject(((Tie)_obj).getTarget());
		}
		else if (_obj instanceof DynamicImplementation || (_obj instanceof ObjectImpl &&
				_obj instanceof InvokeHandler))
		{
			_transientIDLAdapter.unexportObject((ObjectImpl)_obj);
		}
		else
			throw new BAD_OPERATION();
	}

	// TypeCode factory methods
	public
	TypeCode
	get_primitive_tc(
		TCKind _tcKind)
	{
		return com.syrorio.jbroker.orb.typecodes.TypeCode.get_primitive_tc(_tcKind);
	}

	public
	TypeCode
	create_struct_tc(
		String			_id,
		String			_name,
		StructMember[]	_members)
	{
		return new StructTypeCode(_id, _name, _members);
	}

	public
	TypeCode
	create_union_tc(
		String			_id,
		String			_name,
		TypeCode		_discType,
		UnionMember[]	_members)
	{
		return new UnionTypeCode(_id, _name, _discType, _members);
	}

	public
	TypeCode
	create_enum_tc(
		String		_id,
		String		_name,
		String[]	_members)
	{
		return new EnumTypeCode(_id, _name, _members);
	}

	public
	TypeCode
	create_alias_tc(
		String		_id,
		String		_name,
		TypeCode	_aliasedTC)
	{
		return new AliasTypeCode(_id, _name, _aliasedTC);
	}

	public
	TypeCode
	create_exception_tc(
		String			_id,
		String			_name,
		StructMember[]	_members)
	{
		return new ExceptTypeCode(_id, _name, _members);
	}

	public
	TypeCode
	create_abstract_interface_tc(
		String _id,
		String _name)
	{
		return new AbstractTypeCode(_id, _name);
	}

	public
	TypeCode
	create_interface_tc(
		String _id,
		String _name)
	{
		return new ObjrefTypeCode(_id, _name);
	}

	public
	TypeCode
	create_native_tc(
		String _id,
		String _name)
	{
		return new NativeTypeCode(_id, _name);
	}

	public
	TypeCode
	create_string_tc(
		int _bound)
	{
		return new StringTypeCode(_bound);
	}

	public
	TypeCode
	create_wstring_tc(
		int _bound)
	{
		return new WStringTypeCode(_bound);
	}

	public
	TypeCode
	create_sequence_tc(
		int			_bound,
		TypeCode	_elemType)
	{
		return new SequenceTypeCode(_bound, _elemType);
	}

	/**
	 * Placeholder typecode that refers to an enclosing type by repository id, used when building
	 * recursive structs, unions and values.
	 */
	public
	TypeCode
	create_recursive_tc(
		String _id)
	{
		return new RecursiveTypeCode(_id);
	}

	/**
	 * Sequence whose element type is given as an offset back to an enclosing typecode instead of a
	 * TypeCode object.
	 */
	public
	TypeCode
	create_recursive_sequence_tc(
		int	_bound,
		int	_offset)
	{
		return new SequenceTypeCode(_bound, _offset);
	}

	public
	TypeCode
	create_array_tc(
		int			_length,
		TypeCode	_elemType)
	{
		return new ArrayTypeCode(_length, _elemType);
	}

	public TypeCode create_fixed_tc(short digits, short scale) {
		return new FixedTypeCode(digits, scale);
	}

	public
	TypeCode
	create_value_tc(
		String			_id,
		String			_name,
		short			_typeModifier,
		TypeCode		_concreteBase,
		ValueMember[]	_members)
	{
		return new ValueTypeCode(_id, _name, _typeModifier, _concreteBase, _members);
	}

	public
	TypeCode
	create_value_box_tc(
		String		_id,
		String		_name,
		TypeCode	_boxedType)
	{
		return new BoxValueTypeCode(_id, _name, _boxedType);
	}

	public
	final
	org.omg.CORBA.Any
	create_any()
	{
		return new AnyImpl(this);
	}

	// Dynamic Invocation
	public
	NVList
	create_list(
		int _count)
	{
		return new NVListImpl(this, _count);
	}

	public
	NVList
	create_operation_list(
		org.omg.CORBA.Object _obj)
	{
		throw new org.omg.CORBA.NO_IMPLEMENT();
	}

	public
	NamedValue
	create_named_value(
		String	_name,
		Any		_value,
		int		_flags)
	{
		return new NamedValueImpl(_name, _value, _flags);
	}

	public
	ExceptionList
	create_exception_list()
	{
		return new ExceptionListImpl(this);
	}

	public
	ContextList
	create_context_list()
	{
		return new ContextListImpl();
	}

	/**
	 * Creates the root context with an empty name on first use; later calls return the same
	 * object.
	 */
	public
	Context
	get_default_context()
	{
		if (_defaultContext == null)
		{
			synchronized(this)
			{
				if (_defaultContext == null)
					_defaultContext = new ContextImpl("", this);
			}
		}

		return _defaultContext;
	}

	public
	Environment
	create_environment()
	{
		return new EnvironmentImpl();
	}

	public
	org.omg.CORBA.portable.OutputStream
	create_output_stream()
	{
		return new OutputStreamImpl(this);
	}

	// BoxValues & ValueFactory
	public
	ValueFactory
	register_value_factory(
		String			_repId,
		ValueFactory	_factory)
	{
		// Replaces any factory for the same id and returns the previous one, or null; a null id or
		// factory makes Hashtable throw NullPointerException.
		return (ValueFactory)_valueFactories.put(_repId, _factory);
	}

	// BoxValues & ValueFactory
	public
	void
	unregister_value_factory(
		String _repId)
	{
		// Unlike registration, removing an unknown id is an error and raises BAD_PARAM.
		if (null == _valueFactories.remove(_repId))
			throw new BAD_PARAM("no registered value factory found for " + _repId);
	}

	/**
	 * Sees only factories registered explicitly; lookup_value_factory instead calls
	 * ObvUtil.getValueFactory with this ORB.
	 */
	public
	ValueFactory
	lookupCachedValueFactory(
		String _repId)
	{
		return (ValueFactory)_valueFactories.get(_repId);
	}

	// BoxValues & ValueFactory
	public
	ValueFactory
	lookup_value_factory(
		String _repId)
	{
		return ObvUtil.getValueFactory(this, _repId);
	}

	/**
	 * None of the multiple-request and deferred DII calls, nor get_current, is provided here; each
	 * raises NO_IMPLEMENT.
	 */
	public
	void
	send_multiple_requests_oneway(
		Request[] _req)
	{
		throw new NO_IMPLEMENT();
	}

	public
	void
	send_multiple_requests_deferred(
		Request[] _req)
	{
		throw new NO_IMPLEMENT();
	}

	public
	boolean
	poll_next_response()
	{
		throw new NO_IMPLEMENT();
	}

	public
	org.omg.CORBA.Request
	get_next_response()
	throws
		WrongTransaction
	{
		throw new NO_IMPLEMENT();
	}

	public
	Current
	get_current()
	{
		throw new NO_IMPLEMENT();
	}


	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lazy Class fields
	 * can be filled inside expressions; Class.forName(name) resolves through this class's own
	 * loader.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException _e)
		{
			throw new NoClassDefFoundError(_e.getMessage());
		}
	}
}
