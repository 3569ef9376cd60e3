package com.syrorio.jbroker.naming.extended;

import com.syrorio.jbroker.api.PortableServer.POA;
import com.syrorio.jbroker.api.naming.AccessPolicy;
import com.syrorio.jbroker.api.naming.DataStore;
import com.syrorio.jbroker.api.naming.NameService;
import com.syrorio.jbroker.api.naming.NamingContext;
import com.syrorio.jbroker.api.naming.NamingContextHelper;
import com.syrorio.jbroker.naming.extended.datastores.pDataStoreImpl;
import com.syrorio.jbroker.naming.extended.datastores.tDataStoreImpl;
import com.syrorio.jbroker.orb.ORB;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * Implementation of the <code>NameService</code> interface. 
 * @see NameService
 * @see NameServiceFactoryImpl
 */
public class NameServiceImpl implements NameService {
    private final ORB _orb;
    private final POA _parent;
    private final String _childPOAName;
    private final LifespanPolicyValue _lifespan;
    /**
     * Not final: setAccessPolicy replaces it and also pushes the new policy to the servant.
     */
    private AccessPolicy _accessPolicy;
    private final String _realm;
    
    /**
     * _child and _servant are final but assigned inside the try block. Any failure there raises
     * INTERNAL, so a half-built instance is never returned.
     */
    private final POA _child;
    private NamingContext _context;
    private DataStore _dataStore;
    private final NamingContextServant _servant;
    
    /*
     * @param orb Orb instance used for additional services
     * @param policy The access policy used to control when and to whom operations are performed
     * @param realm Used on security permissions checking, if not null then authenticated identities must end with "@" and the realm
     * @param lifespan LifespanPolicyValue for the child POA. Selects the default data store when none is given.
     * @param poaparent The parent POA of the requested child poa.
     * @param poaname Name of the child POA to create.
     * @param dataStore Used for retrieving and storing NamingContextData.
     */
    public NameServiceImpl(ORB orb,
                           org.omg.PortableServer.POA poaparent,
                           String poaname,
                           LifespanPolicyValue lifespan,
                           DataStore dataStore,
                           AccessPolicy policy,
                           String realm) {
        _orb = orb;
        _parent = (POA) poaparent;
        _childPOAName = poaname;
        _lifespan = lifespan;
        _accessPolicy = policy;
        _realm = realm;
        _dataStore = dataStore;
        POA child = null;
        
        try {
            // NON_RETAIN with USE_DEFAULT_SERVANT keeps no active object map and routes every
            // request, whatever its object id, to the one servant set below. SYSTEM_ID lets
            // create_reference mint ids without activating anything.
            Policy [] poapolicy = {
	            _parent.create_thread_policy(ThreadPolicyValue.ORB_CTRL_MODEL),
	            _parent.create_lifespan_policy(lifespan),
	            _parent.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID),
	            _parent.create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID),
	            _parent.create_implicit_activation_policy(ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION),
	            _parent.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
	            _parent.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT)
	        };
        
            // The child shares the parent's POA manager, so it accepts requests whenever the
            // parent's manager is active. A name already in use under the parent makes create_POA
            // throw, which becomes INTERNAL.
            _child = child = (POA) _parent.create_POA(poaname, _parent.the_POAManager(), poapolicy);
            
            if (_dataStore == null) {
                // With no data store given, the lifespan picks the default: tDataStoreImpl for
                // TRANSIENT, otherwise a pDataStoreImpl keyed by the POA name.
                _dataStore = (lifespan ==  LifespanPolicyValue.TRANSIENT) ? new tDataStoreImpl() : (DataStore) new pDataStoreImpl(_orb, poaname);
            }
            
            // The servant takes the final data store, so the store must be chosen first. 300 is
            // the initial iterator time out, which setIteratorTimeOut can change.
            _servant = new NamingContextServant(_orb, _dataStore, _accessPolicy, _realm, this, 300);
            _child.set_servant(_servant);
            
            // A root context already held by the store is reused. A new reference is created and
            // saved only when the store has none.
            _context = _dataStore.getRootContext(); //If null ok.
            
            if (_context == null) {
                _context = NamingContextHelper.narrow(createContext());
                _dataStore.setRootContext(_context);
            }
            
            // Runs for both a reused and a new root, registering the root's object id with the
            // store.
            _dataStore.createContext(getObjectId(_context), _context);
        }
        catch (Exception e) {
            // Any failure, checked or runtime, is printed and rethrown as INTERNAL with the
            // original message.
            e.printStackTrace();
            if (child != null) {
                try {
                    child.destroy(false, false);
                } catch (Exception ignored) {
                }
            }
            throw new INTERNAL(e.getMessage());
        }
    }
    
    /*
     * @param orb Orb instance used for additional services
     * @param policy The access policy used to control when and to whom operations are performed
     * @param realm Used on security permissions checking, if not null then authenticated identities must end with "@" and the realm
     * @param lifespan LifespanPolicyValue for the child POA. Selects the default data store.
     * @param poaparent The parent POA of the requested child poa.
     * @param poaname Name of the child POA to create.
	*/
    public NameServiceImpl(ORB orb,
                           org.omg.PortableServer.POA poaparent,
                           String poaname,
                           LifespanPolicyValue lifespan,
                           AccessPolicy policy,
                           String realm) {
                           
                           // A null data store makes the main constructor choose one by lifespan.
                           this(orb, poaparent, poaname, lifespan, null, policy, realm);
	}

    /*
     * Package method used by NamingContextServant to delete a context object created by this NameService
     *
     * @param objectId the object id of the context to be deleted.
     */
    void deleteContext(byte [] objectId) {
        try {
            // Any exception here is swallowed, so destroy completes even when the POA call fails.
            _child.deactivate_object(objectId);
        } catch(Exception e) { //Context not managed.
        }
    }
    
    /*
     * Package method used by NamingContextServant to create a new Context associated with this NameService
     *
     * @return reference to the new NamingContext
     */
    NamingContext createContext() {
        try {
            // Creates a reference with a fresh system id but activates nothing. Requests on it
            // reach the default servant, which looks up the context's data by that id.
            return NamingContextHelper.narrow(_child.create_reference("IDL:com.syrorio/jbroker/api/naming/NamingContext:1.0"));
        } catch (Exception e) {
            e.printStackTrace();
            throw new INTERNAL();
        }
    }
    
    /*
     * Package method used by NamingContextServant to get the ObjectId of the specified NamingContext
     *
     * @param objectRef the context to get the object id of
     * @return objectid associated with the NamingContext
     */
    byte [] getObjectId(org.omg.CORBA.Object objectRef) {
        try {
            // The returned id is the key the data store uses for each context.
            return _child.reference_to_id(objectRef);
        } catch (Exception e) { //Can't happen...
            throw new INTERNAL();
        }
    }
    
    /**
     * @see com.syrorio.jbroker.api.naming.NameService#getRootNamingContext()
     */
    public NamingContext getRootNamingContext() {
        return _context;
    }
    
    /**
     * @see com.syrorio.jbroker.api.naming.NameService#getAccessPolicy()
     */
    public AccessPolicy getAccessPolicy() {
        return _accessPolicy;
    }
    
    /**
     * @see com.syrorio.jbroker.api.naming.NameService#setAccessPolicy(AccessPolicy)
     */                                 
    public void setAccessPolicy(AccessPolicy policy) {
        _accessPolicy = policy;
        // Forwarded so the change covers every context of this service, since one servant serves
        // them all.
        _servant.setAccessPolicy(_accessPolicy);
    }
    
    /**
     * @see com.syrorio.jbroker.api.naming.NameService#getLifespanPolicyValue()
     */ 
    public LifespanPolicyValue getLifespanPolicyValue() {
        return _lifespan;
    }
    
    /**
     * @see com.syrorio.jbroker.api.naming.NameService#getPOA()
     */ 
    public org.omg.PortableServer.POA getPOA() {
        return _child;
    }

    /**
     * @see com.syrorio.jbroker.api.naming.NameService#getIteratorTimeOut()
     */
    public int getIteratorTimeOut() {
        // The time out is held by the servant and applies to iterators created by later list
        // calls.
        return _servant.getIteratorTimeOut();
    }
    
    /**
     * @see com.syrorio.jbroker.api.naming.NameService#setIteratorTimeOut(int)
     */
    public void setIteratorTimeOut(int timeout) {
        _servant.setIteratorTimeOut(timeout);
    }
}
