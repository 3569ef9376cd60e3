package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.ClientRequest;
import com.syrorio.jbroker.GIOP.ClientResponse;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.ReplyHeader;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.GIOP.TargetAddress;
import com.syrorio.jbroker.interceptor.LocateInterceptor;
import com.syrorio.jbroker.interceptor.PostRequestInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Operation invokation delegate that encapsulates the logic for marshalling
 * arguments into an operation request, and for making an operation call.
 *
 */
public class GIOPDelegateImpl extends Delegate {
    protected IOR _origIor;                          // orig IOR handed to clnt
    protected IOR _currIor;                          // current IOR
    protected IOR _locatedIor = null;                // current IOR, adjusted thru locator
    protected boolean _isLocal = false;              // does IOR point to local servant?
    protected ClientEndPoint _endpoint = null;       // endpoint to talk to
    protected IOR _wrappedIor;                       // gateway IOR if orb is in
                                                     // gateway mode
    protected Adapter _adapter;                      // adapter who holds object
    protected byte[] _objKey;                        // object key (cached)
    protected GIOPQualityOfService _giopQos;         // configured qos
    protected PreRequestInterceptor _preReq[];       // pre-request interceptors
    protected PostRequestInterceptor _postReq[];     // post-request interceptors
    protected LocateInterceptor _locateObj;          // locate interceptor
    protected boolean _txInitialized = false;        // is tx info set?
    protected boolean _isTransactional = false;      // is object transactional?
    protected short _otsPolicyValue = 0;             // OTS_POLICY_TYPE contents

    private static final boolean _debug = false;
    private static final String _txRepositoryId =
                        "IDL:omg.org/CosTransactions/TransactionalObject:1.0" ;

    public QualityOfService getQOS() {
        return _giopQos;
    }

    public void setQOS(QualityOfService qos) {
        _giopQos = (GIOPQualityOfService)qos;
        _preReq = _giopQos.preRequestInterceptors();
        _postReq = _giopQos.postRequestInterceptors();
        _locateObj = _giopQos.locateInterceptor();
    }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object obj, String op, boolean response) {
        if (_locateObj != null) {
            if (_locatedIor == null) {
                synchronized (this) {
                    if (_locatedIor == null) {  // have to check again in synch block
                        _currIor = _locatedIor = _locateObj.interceptLocate(_origIor);
                        _orb.getORBManageable()._locatesSent++;
                    }
                }
            }
        }
        _orb.getORBManageable()._requestsSent++;

        ClientRequest creq;
        Thread thread = Thread.currentThread();
        
        if ((thread instanceof ORBThread) && response && ((ORBThread)thread)._reuseBuffer) {
                creq= new ClientRequest(_orb, op, ((ORBThread)thread)._requestBuf,
                                        _currIor.getIOPProfile(), response, null);
        } else {
                creq= new ClientRequest(_orb, op, _currIor.getIOPProfile(),
                                        response, null);
        }
        
        // run the pre-request interceptors before the header is marshalled
        if (_preReq != null) {
            for (int i= 0; i < _preReq.length; i++) {
                _preReq[i].interceptPreRequest(creq.header(), !_isLocal, _objref);
            }
        }

        creq.marshalHeader();
        return creq;
    }

    public org.omg.CORBA.portable.InputStream invoke(org.omg.CORBA.Object obj,
                                org.omg.CORBA.portable.OutputStream request)
                                throws ApplicationException, RemarshalException {
        boolean done= false;
        ClientResponse response= null;
        int locates= 0;
        ClientRequest creq = (ClientRequest)request;

        while (!done && locates < Constants.MAX_LOCATES) {
            ClientEndPoint endpoint= _endpoint;
            if (endpoint == null) {
                endpoint= getClientEndPoint();
            }

            response= (ClientResponse)endpoint.invoke(creq);
            
            if (!creq.responseExpected()) {
                return null;  // oneway request, don't read response
            }

            if (creq.responseExpected()) {
                ReplyHeader rephdr= response.header();

                switch (rephdr.replyStatus()) {
                case 0:   // NO_EXCEPTION
                    done= true;
                    if (_postReq != null) {
                        PostRequest(rephdr, null);
                    }
                    break;
                case 1:   // USER_EXCEPTION, rethrowable exception
                    ApplicationException ae= 
                        new ApplicationException(response.peekString(),
                                                response);
                    if (_postReq != null) {
                        PostRequest(rephdr, ae);
                    }  
                    throw ae;
                case 2:   // SYSTEM_EXCEPTION, rethrowable (CORBA) exception
                    SystemException se= Util.readSysException(response);
                    if (_postReq != null) {
                        PostRequest(rephdr, se);
                    } 
                    throw se;
                case 3:   // LOCATION_FORWARD
                case 4:   // LOCATION_FORWARD_PERM
                    _currIor= IOR.read(_orb, response);
                    _locatedIor= _currIor;
                    _endpoint= null;
                    throw new RemarshalException();
                case 5:   // NEEDS_ADDRESSING_MODE
                    short addrmode= response.read_short();
                    TargetAddress addr= 
                            _currIor.getTargetAddress(addrmode);
                    creq.setTargetAddress (addr);
                    locates++;
                    break;
                default:
                    break;
                }
            }
        }

        return response;
    }

    public synchronized ClientEndPoint getClientEndPoint() {
        if (_endpoint == null) {
            _endpoint= _orb.getClientEndPointFactory().getEndPoint(_currIor);
        }
        return _endpoint;
    }

    public final boolean isTransactional(ObjectImpl obj) {
        // read cached value from the TAG_OTS_POLICY profile component
        if (!_txInitialized) {
            synchronized (this) {
                boolean isTx= false;

                TaggedComponent comp =
                    _origIor.getIOPProfile().getComponent(31);
                if (comp != null) {
                    _otsPolicyValue= comp.getShortValue(_orb); 
                    // policy values 1 and 3 mark the object transactional
                    isTx=((_otsPolicyValue == 1) || (_otsPolicyValue == 3));
                }
                // determine if object is transactional
                _isTransactional = isTx || this.is_a(obj, _txRepositoryId, false);
            }
            _txInitialized = true;
        }

        return _isTransactional;
    }

    public short getOTSPolicy(ObjectImpl obj) {
        return (isTransactional(obj)) ? 
                _otsPolicyValue : (short) 0;
    }

    public final boolean is_a(org.omg.CORBA.Object obj, String logicalId, boolean expensive) {
        
        // check if string compare of repository IDs match
        if (_currIor.repositoryId().equals(logicalId)) {
            return true;
        } else {
            // fall back on _ids() of this object
            String[] recs= ((ObjectImpl) obj)._ids();
            
            for (int i= 0; i < recs.length; i++) {
                if (logicalId.equals(recs[i])) {return true;}
            }
        }

        if (!expensive) {return false;}
     
        // do a remote _is_a() invoke       
        org.omg.CORBA.portable.InputStream is = doObjrefInvoke(obj, "_is_a", logicalId);
        return is.read_boolean();
    }

    public final boolean is_a(org.omg.CORBA.Object obj, String logicalId) {
        return is_a(obj, logicalId, true);
    }

    private final org.omg.CORBA.portable.InputStream doObjrefInvoke(org.omg.CORBA.Object obj, String opName, String arg) {
        org.omg.CORBA.portable.InputStream instr = null;

        do {
            try {
                org.omg.CORBA.portable.OutputStream outstr = request(obj, opName, true);
                if (arg != null) { 
                    outstr.write_string(arg);
                }
                instr = invoke(obj, outstr);

            } catch (ApplicationException app) {
                throw new UNKNOWN();
            } catch (org.omg.CORBA.portable.RemarshalException remar) {
                continue;
            }
            break;
        } while (true);
        return instr;
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object obj) {
        org.omg.CORBA.portable.InputStream is = doObjrefInvoke(obj, "_interface", null);
        return is.read_Object();
    }

    public boolean non_existent(org.omg.CORBA.Object obj) {
        org.omg.CORBA.portable.InputStream is = doObjrefInvoke(
                obj, "_non_existent", null);
        return is.read_boolean();
    }

    private final void PostRequest(ReplyHeader rephdr, Exception ex) {
        for (int i= 0; i < _postReq.length; i++) {
            _postReq[i].interceptPostRequest(rephdr, ex);
        }
    }

    public final void releaseReply(org.omg.CORBA.Object obj, org.omg.CORBA.portable.InputStream response) {
    }

    public final synchronized IOR getIOR() {
        if (_orb.gatewayMode()) {
            if (_wrappedIor == null) {
                synchronized (this) {
                    if (_wrappedIor == null) {
                        _wrappedIor= _orb.getGatewayWrapper()
                                            .processWriteIOR(_origIor);
                    }
                }
            }
            return _wrappedIor;
        } else {
            return _origIor;
        }
    }
    
    public final IOR getLocatedIOR() {
        if (_locateObj == null) {
            return _currIor;
        }
        
        if (_locatedIor == null) {
            synchronized (this) {
                if (_locatedIor == null) {
                    _currIor= 
                        _locatedIor= _locateObj.interceptLocate(_origIor);
                }
            }
        }
        
        return _locatedIor;
    }

    
    public final void setIOR(IOR ior) {
        if (_orb.gatewayMode()) {
            ior= _orb.getGatewayWrapper().processReadIOR(ior);
        }

        _currIor= ior;
        _origIor= ior;

        IOPProfile iprof= ior.getIOPProfile();
        _objKey= iprof.objectKey();
        _adapter= _orb.getAdapterRegistry().getAdapter(iprof.objectKey());
        
        if (_adapter != null) {
            _isLocal= _adapter.isLocal(iprof);
        }

        if ((!ObjectKey.isForeign(_objKey)) && 
                (!ObjectKey.isBootstrapKey(_objKey)) && 
                (ObjectKey.getServerId(_objKey) == 0)) {
            _locateObj= null;
        }
    }

    /**
     * This method is called by a local client ORB thread in an effort to
     * access the servant object referenced by this delegate. This method
     * grabs a reference to the servant object and makes sure that it's
     * the correct type. If the type is not correct, or the servant
     * doesn't wish to handle this request, <code>null</code> is returned.  <p>
     * 
     * If the servant object is interested in servicing this request, a
     * ServantObject instance is returned that gives client-side stub code
     * direct access to the servant object.
     *
     * @param obj Object for which servant is being located
     * @param op operation about to be invoked
     * @param type class of the servant for which the client expects
     */
    public final org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object obj, String op, Class type) {
        if (!_isLocal) {
            throw new BAD_OPERATION();
        }

        ServantObject servant= 
                _adapter.getServantObject(_objKey, op, type, true);

        if (servant == null) {
            return null;
        }

        try {
            servant.preInvoke();

            Object s= servant.servant;
            if (s == null) {
                throw new OBJECT_NOT_EXIST();
            }

            if (type.isAssignableFrom(s.getClass()) == false) {
                servant.postInvoke();
                servant= null;
            }
        } catch (LocateException e) {
            servant.postInvoke();
            servant= null;
        } catch (RuntimeException ex) {
            servant.postInvoke();
            throw ex;
        } catch (Error ex) {
            servant.postInvoke();
            throw ex;
        }

        // return servant, but defer postInvoke() until servant_postinvoke()
        return servant;
    }

    public final void servant_postinvoke(org.omg.CORBA.Object obj, org.omg.CORBA.portable.ServantObject servant) {
        if (!_isLocal) {
            throw new BAD_OPERATION();
        }
        
        ((ServantObject)servant).postInvoke();
    }

    /**
     * Determines if the object for this delegate is local
     * 
     * @param obj Object making the query
     * @return <code>true</code> if object is local
     */
    public final boolean is_local(org.omg.CORBA.Object obj) {
        return _isLocal;
    }

    public String toString() {
        return getIOR().toString();
    }

    public int hashCode() {
        return getIOR().toString().hashCode();
    }

    public boolean equals( org.omg.CORBA.Object self, java.lang.Object obj) {
        boolean b;
        try {
            GIOPDelegateImpl rhs= (GIOPDelegateImpl)((ObjectImpl) obj)._get_delegate();
            b = ( this.toString().equals(rhs.toString()) );
        } catch (ClassCastException e) {
            b = false; // compare with different Delegate type
        } catch (org.omg.CORBA.BAD_OPERATION e){
            b = false; // compare with nil reference
        }
        return b;
    }
}
