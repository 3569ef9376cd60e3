/*
 * Builds object references for POAs and dispatches incoming requests to their servants, using
 * object keys that carry the adapter's qos id, adapter id and incarnation plus a POA id. A POA is
 * registered in the POA table under an id hashed from its full name, and dispatch reads that id
 * back out of the request's object key to find the POA and servant. Each dispatch checks the key's
 * incarnation, brackets the call with preInvoke and postInvoke, and sends the request to a static
 * or dynamic skeleton. isLocal decides whether a profile may take the local path, and shutdown
 * deactivates every POA manager in the shared vector.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.GIOP.SSLTaggedComponent;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.GIOP.ServerResponse;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.GIOP.TaggedComponentList;
import com.syrorio.jbroker.api.security.SecurityPolicy;
import com.syrorio.jbroker.cluster.ClusterIORInterceptor;
import com.syrorio.jbroker.interceptor.CodeBaseIORInterceptor;
import com.syrorio.jbroker.interceptor.CodeSetIORInterceptor;
import com.syrorio.jbroker.interceptor.IORInterceptor;
import com.syrorio.jbroker.interceptor.PostReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.orb.AdapterImplBase;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.LocateException;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ObjectKey;
import com.syrorio.jbroker.orb.Operations;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.orb.Profile;
import com.syrorio.jbroker.orb.ServantObject;
import com.syrorio.jbroker.orb.ServerRequestImpl;
import com.syrorio.jbroker.orb.Util;
import com.syrorio.jbroker.security.CSIv2.CSIv2TaggedComponent;
import com.syrorio.jbroker.security.CSIv2.SecurityIORInterceptor;
import com.syrorio.jbroker.security.CSIv2.TLSTaggedComponent;
import com.syrorio.jbroker.transaction.TransactionIORInterceptor;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.JavaVMUtil;
import com.syrorio.jbroker.util.MD5Hash;

import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.Servant;

/**
 *  Base class for the POA adapters.
 **/
abstract class POAAdapterBase extends AdapterImplBase {
    /**
     * Listening addresses: SSL references take their host and port from the first entry, cast to
     * TcpAddress, and isLocal matches a profile's addresses against every entry.
     */
    protected Address _addrs[];
    /**
     * Together with the adapter id and incarnation, written into each object key prefix and
     * checked again by validPrefix.
     */
    protected int _qosId;
    protected POATable _poaTable;

    protected int _adapterId;
    /**
     * Compared with the server id in each incoming object key; a mismatch goes to
     * handleIncarnationMismatch.
     */
    protected int _incarnation;

    /**
     * Returned as is by getPOAManagers, so callers share this vector; shutdown locks it while
     * deactivating.
     */
    protected Vector _poaManagers;

    protected PreReplyInterceptor[] _preRep;
    protected PostReplyInterceptor[] _postRep;
    /**
     * Run in array order on each new IOR built by createObjectReference.
     */
    protected IORInterceptor[] _iorInterceptors;

    /**
     * Also the last element of _iorInterceptors.
     */
    protected TransactionIORInterceptor _txInterceptor;

    /**
     * Decides whether dispatch installs the servant's class loader on the request; it is also
     * passed on to each ServantObjectImpl.
     */
    protected final boolean _setContextLoader;

    private static final boolean _isJava2 = JavaVMUtil.isPost11();

    /**
     * One static hasher is shared by every adapter instance through computePOAId.
     */
    private static final MD5Hash _md5hash = new MD5Hash();

    // the initial size of the POA Table.
    private static final int INITIAL_POATABLE_SIZE = 16;

    // masks applied to the computed POA id
    protected static final int POA_ID_MASK = 0x3fffffff;
    /**
     * Bit 30 lies outside POA_ID_MASK, so the same full name gets different ids with and without
     * SSL.
     */
    protected static final int SSL_POA_ID_MASK = 0x40000000;

    public POAAdapterBase(ORB orb,
                          Address addrs[],
                          int incarnation,
                          int id,
                          int qosId,
                          Vector poaManagers) {
        super(orb, id);

        _addrs = addrs;
        _incarnation = incarnation;
        _adapterId = id;
        _qosId = qosId;

        _poaManagers = poaManagers;

        _poaTable = new POATable(INITIAL_POATABLE_SIZE);
        // The property defaults to true, but the flag is always false on a VM where isPost11
        // reports false.
        _setContextLoader =
            _orb.get_properties().getBoolean("ORBSetContextClassLoader", true) & _isJava2;

        _txInterceptor = new TransactionIORInterceptor(orb);

        _iorInterceptors = new IORInterceptor[] {
            new CodeSetIORInterceptor(),
            new CodeBaseIORInterceptor(),
            new SecurityIORInterceptor(),
            new ClusterIORInterceptor(),
            _txInterceptor
        };
    }


    //
    // Generation of the object key prefix; not overridden by subclasses.
    //

    final void setObjectKeyPrefix(byte wkey[]) {
        // Uses the adapter's current incarnation; the two-argument form lets a caller give a
        // different one.
        setObjectKeyPrefix(wkey, _incarnation);
    }

    final void setObjectKeyPrefix(byte wkey[], int incarnation) {
        ObjectKey.setPrefix(wkey, _qosId, _adapterId, incarnation);
    }

    final boolean validPrefix(byte wkey[]) {
        return validPrefix(wkey, _incarnation);
    }

    final boolean validPrefix(byte wkey[], int incarnation) {
        // A key made under another qos id, adapter id or incarnation fails this check.
        return ObjectKey
            .validPrefix(wkey, _qosId, _adapterId, incarnation);
    }

    /**
     * Builds a single-profile IOR for the key, runs the IOR interceptors on it, wraps it in a
     * delegate and returns a stub created for typeId.
     */
    org.omg.CORBA.Object createObjectReference(
                                   Servant servant,
                                   byte wkey[],
                                   String typeId,
                                   POAImpl poaImpl) {

            Object stub = null;
            IOR ior;
            IOPProfile prof;

            TaggedComponentList comps = null;

            POAPolicies policies = poaImpl._policies;

            // SSL POAs get one host and port taken from the first adapter address; other POAs get
            // all of the POA's own addresses.
            if (policies.requiresUseOfSSL()) {
                SSLTaggedComponent sslComp = policies.getSSLComponent();
                int port = ((TcpAddress) _addrs[0]).getPort();
                String hostname = ((TcpAddress) _addrs[0]).getHost();
                if (sslComp != null) {
                    if (comps == null) {
                        comps = new TaggedComponentList(1);
                    }
                    comps.add(sslComp);

                    SecurityPolicy sec = 
                        policies.getSecurityPolicy ();

                    // For transient POAs the host comes from the security policy, and the port is
                    // the policy's port only if the SSL component allows no protection; otherwise
                    // it is 0.
                    if (policies.transientLifespan()) {
                        port = sslComp.supportsNoProtection() ?
                             sec.getPort() : 0;

                        hostname = sec.getHostName();
                    }
                }

                prof = new IOPProfile(
                    _orb,
                    hostname,
                    port,
                    wkey,
                    comps,
                    false);
            }
            else {
                prof = new IOPProfile(_orb, poaImpl._addresses, wkey,
                                      null, false);
            }

            ior = new IOR(_orb, typeId, new IOPProfile[] { prof });

            // Interceptors see the servant and the POA's policies and may add components to the
            // profile.
            ior.runInterceptors(_iorInterceptors, servant, poaImpl.
                                                  _policies.policies());

            Delegate delegate = _orb.getDelegateFactory().create( wkey);
            delegate.setIOR(ior);

            // The stub class is loaded through the servant's loader, or the thread context loader
            // when no servant is given.
            ClassLoader loader = servant == null ?
                ClassUtil.getContextClassLoader() :
                servant.getClass().getClassLoader();
            stub = _orb.createStub(typeId, delegate, loader, null);

            return (org.omg.CORBA.Object) stub;
    }

    // add a POA to our local POA table
    final int addPOA(POAImpl poa) {
        // The id depends only on the full name and the SSL policy, so re-adding a POA with the
        // same name reuses the same id.
        int poaId =
            computePOAId(poa.theFullName(), poa._policies.requiresUseOfSSL());
        _poaTable.add(poaId, poa);
        return poaId;
    }

    // remove a POA from our local POA table
    final void removePOA(int poaId) {
        _poaTable.remove(poaId);
    }

    /**
     * Compute the POA id for a POA based on its full name.
     *
     * Uses an MD5 hash of the name.
     **/
    public static int computePOAId(String[] names, boolean ssl) {
        // Clearing the top two bits keeps the id non-negative: a hash of 0xFFFFFFFF becomes
        // 0x3FFFFFFF, and with ssl 0x7FFFFFFF.
        int id = _md5hash.computeHashLSB(names) & POA_ID_MASK;
        if (ssl) id |= SSL_POA_ID_MASK;
        return id;
    }

    abstract POAImpl getPOA(int poaId);

    /**
     * Throws by default; if an override returns instead, dispatch carries on with the request.
     */
    protected void handleIncarnationMismatch(ServerRequest request,
                                             byte objKey[])
        throws LocateException
    {
        throw new OBJECT_NOT_EXIST(
            "POA incarnation " + _incarnation +
            " doesn't match object incarnation " +
            ObjectKey.getServerId(objKey),
            MinorCodes.INCARNATION_MISMATCH,
            CompletionStatus.COMPLETED_NO);
    }

    public OutputStream
    dispatch(InputStream requestInput)
        throws LocateException
    {
        ServerRequest request = (ServerRequest) requestInput;
        ServantObjectImpl servantObject = null;

        try {
            RequestHeader requestHeader = request.header();
            String op = requestHeader.operation();
            byte[] objKey = requestHeader.objectKey();

            // reject out-of-incarnation requests
            if (_incarnation != ObjectKey.getServerId(objKey)) {
                handleIncarnationMismatch(request, objKey);
            }

            // find the POA and servant
            servantObject = (ServantObjectImpl)
                getServantObject(objKey, op, null, false);

            // preInvoke comes first; the finally block calls postInvoke only when the lookup
            // succeeded.
            servantObject.preInvoke(request);
            Object servant = servantObject.servant;

            // handle object reference operations
            if (Operations.isObjRefOperation(op)) {
                return
                    Operations.handleObjRefOperation(
                        op,
                        request,
                        servant,
                        servant != null ?
                        ((org.omg.PortableServer.Servant) servant)
                            ._all_interfaces(null, null) : null);
            }

            ClassLoader classLoader = servantObject.getClassLoader();

            if (_setContextLoader && classLoader != null) {
                request.setContextClassLoader(classLoader);
            }

            // A missing servant is rejected only after the object-reference operations have had
            // their chance.
            if (servant == null) {
                throw new OBJECT_NOT_EXIST();
            }

            // The request acts as its own response handler.
            ServerResponse reply = invokeServant(
                servant, op, request, request);

            return reply;

        } finally {
            if (servantObject != null) {
                servantObject.postInvoke();
            }
        }
    }

    // return the servant object for the POA whose id is in the object key
    public ServantObject getServantObject(byte key[], String op,
                                          Class servantClass, boolean
                                          bypassLocalCheck) {
        // The POA id is read from byte offset 12 of the object key, where the adapter's key layout
        // stores it.
        int poaId = ObjectKey.getInt(key, 12);
        POAImpl poa;

        if ((poa = getPOA(poaId)) == null) {
            throw new OBJECT_NOT_EXIST();
        } else {
            // When bypassLocalCheck is true, the context-loader flag is passed as false whatever
            // the setting.
            return new ServantObjectImpl(_orb, poa, op, key,
                                         _setContextLoader &
                                         !bypassLocalCheck);
        }
    }

    /**
     * Servants implementing InvokeHandler build their own reply; any other servant is treated as a
     * DynamicImplementation and its response is written here.
     */
    final static ServerResponse invokeServant(Object servant, String op,
                                              ServerRequest request,
                                              ResponseHandler resHandler) {
        ServerResponse reply = null;
        if (servant instanceof org.omg.CORBA.portable.InvokeHandler) {
            // static skeleton
            InvokeHandler sh = (InvokeHandler) servant;
            reply = (ServerResponse) sh._invoke(op, request, resHandler);
        } else {
            // dynamic skeleton
            DynamicImplementation dsi =
                (DynamicImplementation) servant;
            // Wraps the request for DSI; after invoke it holds either a result or an exception.
            ServerRequestImpl dynReq = new ServerRequestImpl(request);
            dsi.invoke(dynReq);

            Any ex = dynReq.getException();
            if (ex == null) {
                reply = (ServerResponse) request.createReply();
                dynReq.writeResponse(reply);
            } else {
                try{
                    // The exception's repository id decides between a system-exception reply and a
                    // user-exception reply.
                    if(Util.isSystemExceptionId(ex.type().id())) {
                        reply = (ServerResponse)
                            request.createSystemExceptionReply();
                    } else {
                        reply = (ServerResponse)
                            request.createExceptionReply();
                    }
                } catch(BadKind bk){}
                // Whichever reply was chosen, the exception value becomes its body.
                ex.write_value(reply);
            }
        }
        return reply;
    }

    /*
     * Determine if the profile is local. A profile is local if the
     * address is local, and the security component is local. The service
     * context component is not checked currently, because we only support
     * local address for all policies but that which may require use of
     * the secure interoperability layer.
     */
    public boolean isLocal(Profile profile) {
        IOPProfile iop = (IOPProfile)profile;

        // Local optimisation needs the client side to allow unprotected connections whenever the
        // profile carries SSL or TLS security.
        boolean clientSupportsNoProtection =
            _orb.getClientEndPointFactory().noProtectionEnabled();

        // 20: SSL security transport component
        SSLTaggedComponent sslComp = (SSLTaggedComponent)
            iop.getComponent(20);

        // If SSL, the SSL IOR component exists, the client supports
        // no protection, and SSL is configured for no protection, then
        // this profile is local if the object address is local.
        //
        // However, if the client does not support no protection, no
        // check is needed to see if SSL configured for no protection
        // because client no protection is required for local optimization.
        //
        // The object's SSL IOR component should have the "no protection"
        // field set if the server can support no protection.
        //
        if (sslComp != null &&
            (!sslComp.supportsNoProtection() ||
             !clientSupportsNoProtection)) {
            // No local optimization
                            return false;
        }

        // 33: CSIv2 security mechanism list component
        TaggedComponent csiComp = iop.getComponent(33);

        // Only the first mechanism in the CSIv2 list is looked at for a TLS component.
        TLSTaggedComponent tls = csiComp == null ? null :
             ((CSIv2TaggedComponent) csiComp).getMechanismList()[0].getTLSTaggedComponent();

        if (tls != null &&
            (!tls.supportsNoProtection() || !clientSupportsNoProtection)) {
            // No local optimization
            return false;
        }

        // What counts as a match is left to the subclass.
        if (incarnationMatches(iop)) {
            Address[] addrs = iop.getAllAddresses();
            for (int i = 0; i < addrs.length; i++) {
                // skip local (in-process) addresses
                if (addrs[i].addressType() != 1) {

                    // A profile is local as soon as one of its non-in-process addresses equals any
                    // adapter address.
                    for (int j = 0; j < _addrs.length; j++) {
                        if (addrs[i].equals(_addrs[j])) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    protected abstract boolean incarnationMatches(IOPProfile p);

    /*
     * synchronously shutdown the POA
     */
    public void shutdown(boolean waitForCompletion) {
        // deactivate all POAManagers
        synchronized (_poaManagers) {
            // Working on a copy keeps the loop steady even if deactivation removes elements from
            // the vector.
            Object[] pms = _poaManagers.toArray();
            for (int i=0; i<pms.length; i++) {
                POAManager pm = (POAManager) pms[i];
                try {
                    // Errors are swallowed so that every manager still gets its deactivate call;
                    // each is asked to etherealize its objects.
                    pm.deactivate(true, waitForCompletion);
                } catch (Exception e) {
                    // may get bad_inv_order because of wait == true
                }
            }
        }
    }

    /*
     * get all the POA managers managed by the adapter returns Vector
     * or POAManager
     */
     Vector getPOAManagers() {
        // The live vector, not a copy; changes by callers show up here.
        return _poaManagers;
    }
}
