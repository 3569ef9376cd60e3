package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.activation.ActivationMonitor;
import com.syrorio.jbroker.activation.Locator;
import com.syrorio.jbroker.api.activation.ActivationException;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.context.ContextInterceptor;
import com.syrorio.jbroker.interceptor.PostReplyInterceptor;
import com.syrorio.jbroker.interceptor.PostRequestInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.GIOPQualityOfService;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.LocateException;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBProperties;
import com.syrorio.jbroker.orb.ORBThread;
import com.syrorio.jbroker.orb.ObjectKey;
import com.syrorio.jbroker.security.CSIv2.CSIv2SecurityInterceptor;
import com.syrorio.jbroker.security.SecurityInterceptor;
import com.syrorio.jbroker.session.SessionInterceptor;
import com.syrorio.jbroker.transaction.TransactionInterceptor;
import com.syrorio.jbroker.transport.TcpAddress;

import java.io.File;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.Servant;

/**
 * Adapter for persistent POAs. It is usable only when a fixed port is known. Otherwise it stays
 * disabled, and creating or finding persistent POAs throws OBJ_ADAPTER.
 */
public final class PersistentPOAAdapter extends POAAdapterBase {
    static String POA_DIR = "poa";
    static int ID_INCREMENT = 20;

    File _poaDir;

    // Registries for resolving the Names <--> IDs mappings.

    volatile POANamesRegistry _namesRegistry = null;
    volatile POASystemIdsRegistry _idsRegistry = null;

    ORBProperties _orbProps;
    boolean _insideDaemon;

    InitialReferencesService _registry;

    // The persistent POAAdapter can be enabled or disabled. In the latter case
    // adapter is created but it is not available for clients

    boolean _adapterDisabled = false;

    // Port for the POA Adapter

    int _port;

    // Transient Addresses for POA Adapter. When they are copied into the list of
    // profiled address, the Port number is overriden:
    //
    // (1) If ORB started by ActivationMonitor, the ORB port is the activator port
    // (2) If ORB started with a server alias, the ORB Port is the initial port
    // (3) Other cases - the addresses are left as they are and the adapter
    //     is disabled.
    //

    Address[] _transientAddrs;

    private static final boolean _debug = false;

    public PersistentPOAAdapter(ORB orb, Address[] addrs, Vector policies) {
        // The base gets copies of the addresses, because fixIncarnationAndPort rewrites the
        // adapter's ports. _transientAddrs keeps the caller's array with its original ports.
        super(orb, cloneAddresses(addrs), 0, 2, 3, policies);

        _orbProps = _orb.get_properties();
        _transientAddrs = addrs;

        // Find values for ORB Port and ORB incarnation
        fixIncarnationAndPort();


        // Get the initial references registry

        try {
            _registry = (InitialReferencesService)_orb.resolve_initial_references
            ("InitialReferencesService");
        }
        catch (Exception e) {
            throw new INITIALIZE("unable to get initial references registry");
        }

        _insideDaemon = _orbProps.getBoolean("ORBInsideActivator", false);

        // The registries are created and bound only inside the activator. Other processes resolve
        // them lazily, under the same names, in getNamesRegistry and getSystemIdsRegistry.
        if (_insideDaemon) {
            File db = new File(_orbProps.get("ORBDBDirectory"));
            _poaDir = new File(db, POA_DIR);

            if (!_poaDir.exists() && !_poaDir.mkdir()) {
                throw new INITIALIZE("unable to create POA directory");
            }

            // Create the POA Names registry

            _namesRegistry = new POANamesRegistryImpl(_orb, _poaDir);

            try {
                _registry.bind("$POANamesRegistry",
                               _orb.getStubForRemote(_namesRegistry), false);
            }
            catch (Exception e) {
                throw new INITIALIZE
                ("unable to bind POA System Ids Registry");
            }
        }

        if (_insideDaemon) {
            _idsRegistry = new POASystemIdsRegistryImpl(_orb, _poaDir, ID_INCREMENT);

            try {
                _registry.bind("$POAIdsRegistry",
                               _orb.getStubForRemote(_idsRegistry), false);
            }
            catch (Exception e) {
                throw new INITIALIZE
                ("unable to bind POA System Ids Registry");
            }
        }

        // set QOS for persistent requests

        SessionInterceptor session =
            new SessionInterceptor(_orb,null);

        ContextInterceptor context = new ContextInterceptor(_orb,null);

        SecurityInterceptor sec = new SecurityInterceptor(_orb,null);

        TransactionInterceptor trans = new TransactionInterceptor(_orb,null);

        CSIv2SecurityInterceptor secv2 = new CSIv2SecurityInterceptor(_orb,null);

        // Pre-reply runs the CSIv2 interceptor first. Post-reply runs only context and
        // transaction.
        _preRep = new PreReplyInterceptor[] { secv2, session, context, sec, trans };
        _postRep = new PostReplyInterceptor[] { context, trans };

        _orb.getQosRegistry().putQos(3,
                                     new GIOPQualityOfService(_orb.getDefaultLocateInterceptor(),
                                                     new PreRequestInterceptor[] { secv2,
                                                                           session, context, sec, trans },
                                                     new PostRequestInterceptor[] { secv2, context, trans },
                                                     _preRep, _postRep));
    }

    private void fixIncarnationAndPort() {
        // Stays -1 unless an activation monitor or server alias is configured.
        _port = -1; // this means disabled

        // Check if ORB was started by ActivationMonitor

        if (_orbProps.get("ORBActivationMonitor") != null) {
            _port = _orbProps.getInt("ORBActivatorPort");
            _incarnation = _orbProps.getInt("ORBServerId");
        }
        else {
            String alias = _orbProps.get("ORBServerAlias");

            if (alias != null) {
                // If ORB is started with a server alias

                _port = _orb.getInitialPort();
                // Written back so later readers of the properties see the port actually used.
                _orbProps.put("ORBActivatorPort", _port);

                // The "jorbd" alias always gets incarnation 0. Any other alias asks the activation
                // monitor for its server id.
                if (alias.equals("jorbd"))
                    _incarnation = 0;
                else {
                    try {
                        ActivationMonitor am = (ActivationMonitor)_orb.resolve_initial_references("$ActivationMonitor");
                        _incarnation = am.getServerId(alias);
                    }
                    catch (ActivationException e) {
                        // An activation failure keeps its own message. Any other failure is
                        // reported as the daemon being unreachable.
                        throw new INITIALIZE(e.getMessage());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        throw new INITIALIZE("unable to contact ORB Daemon");
                    }
                }

                // Recorded so that both start modes leave ORBServerId set.
                _orbProps.put("ORBServerId", _incarnation);
            }
        }

        // Every address must be a TcpAddress, or the cast throws. The host is kept and only the
        // port is replaced; for example host:any becomes host:_port.
        if (_port != -1) {
            for (int i = 0; i < _addrs.length; i++)
                _addrs[i] = TcpAddress.getTcpAddress(((TcpAddress)_addrs[i]).getHost(),
                                                _port);
        }
        else
            _adapterDisabled = true;
    }

    org.omg.CORBA.Object createObjectReference(Servant servant, byte[] id, String repId, POAImpl poa) {
        // Persistent references are never issued while no fixed port is known.
        if (_adapterDisabled)
            throw new OBJ_ADAPTER
            ("Persistent POA Adapter is disabled - can not create persistent objects");

        return super.createObjectReference(servant, id, repId, poa);
    }

    // This method is overriden in order to check if there is a Locator (a colocated activator).
    // If there is - pass this object key to the locator, which forwards the
    // client to the located server.

    protected void handleIncarnationMismatch(ServerRequest request, byte[] id)
        throws LocateException {

        Locator locator = _orb.getLocator();

        // The locator's answer is raised as a LocateException so the client is forwarded to the
        // located server.
        if (locator != null)
            throw new LocateException(locator.locateServer(null, id));

        // otherwise fall back to the default handling

        super.handleIncarnationMismatch(request, id);
    }

    public IOR locate(byte[] id) {
        Locator locator = _orb.getLocator();

        if (locator == null)
           return super.locate(id);

        // Bit 0x40000000 of the int at key offset 12 selects POA location instead of server
        // location.
        if ((ObjectKey.getInt(id, 12) & 0x40000000) != 0)
            return locator.locatePOA(id);
        else
            return locator.locateServer(null, id);
    }

    public Address[] getAddresses(byte[] id) {
        // The int at key offset 12 is used as the system POA id.
        POAImpl poa = getPOA(ObjectKey.getInt(id, 12));

        if (poa == null)
            throw new OBJ_ADAPTER("POA does not exist");

        return poa.getAddresses();
    }

    public final POANamesRegistry getNamesRegistry() {
        // Unsynchronized fast path. The lookup itself runs at most once, under the lock.
        if (_namesRegistry != null)
            return _namesRegistry;

        synchronized(this) {
            if (_namesRegistry == null) {
                try {
                    _namesRegistry = (POANamesRegistry)_orb.resolve_initial_references
                    ("$POANamesRegistry");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new COMM_FAILURE("unable to contact ORBd");
                }
            }
        }

        return _namesRegistry;
    }

    public final POASystemIdsRegistry getSystemIdsRegistry() {
        // Same lazy lookup as getNamesRegistry, under the name the activator binds.
        if (_idsRegistry != null)
            return _idsRegistry;

        synchronized(this) {
            if (_idsRegistry == null) {
                try {
                    _idsRegistry = (POASystemIdsRegistry)_orb.resolve_initial_references
                    ("$POAIdsRegistry");
                }
                catch (Exception e) {
                    throw new COMM_FAILURE("unable to contact ORBd");
                }
            }
        }

        return _idsRegistry;
    }

    //
    // Find the requested POA. It may be in this POA Adapter, and it
    // may be not. The name of POA is given by the global System POA ID
    //

    final POAImpl getPOA(int systemId) {
        if (_adapterDisabled)
            throw new OBJ_ADAPTER(MinorCodes.PERSISTENT_ADAPTER_DISABLED,
                                  CompletionStatus.COMPLETED_NO);

        POAImpl poa = (POAImpl)_poaTable.lookup(systemId);

        if (poa != null) {
            return poa;
        }

        String[] names = null;

        // The POA is not in the local table, so its name has to be
        // resolved through the names registry

        Thread thread = Thread.currentThread();

        // Buffer reuse is off for the nested remote call and is always restored in finally, even
        // when the call fails.
        try {
            if (thread instanceof ORBThread)
                ((ORBThread)thread).setReuseBuffer(false);

            names = getNamesRegistry().getName(systemId);
        }
        catch (Exception e) {
            throw new COMM_FAILURE("unable to contact ORBd");
        }
        finally {
            if (thread instanceof ORBThread)
                ((ORBThread)thread).setReuseBuffer(true);
        }

        try {
            poa = (POAImpl)_orb.resolve_initial_references("RootPOA");
        }
        catch (Exception e) {
        }

        _orb.getThreadLocal(null);

        // The names registry holds the full path to the POA

        for (int i = 1; i < names.length; i++) {
            try {
                poa = (POAImpl)poa.find_POA(names[i], true);
            }
            catch (AdapterNonExistent e) {
                return null;
            }
        }

        return poa;
    }

    protected boolean incarnationMatches(IOPProfile profile) {
        // A key carrying a different server id counts as a mismatch.
        return ObjectKey.getServerId(profile.objectKey()) == _incarnation;
    }

    // utility method to clone the addresses given when creating the POA Adapter,
    // so that later changes to the caller's addresses do not affect the adapter

    private static Address[] cloneAddresses(Address[] addr) {
        // a client-only ORB has no addresses
        if (addr == null)
            return null;
        Address[] cloned = (Address[])addr.clone();

        for (int i = 0; i < addr.length; i++)
            cloned[i] = addr[i].getCopy();

        return cloned;
    }
}
