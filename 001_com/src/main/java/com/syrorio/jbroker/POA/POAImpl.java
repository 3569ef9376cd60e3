/*
 * Abstract portable object adapter: it owns one named node in a tree of adapters, its policy set,
 * its active object map, and the servant manager or default servant used to dispatch requests.
 * Initialize links a new instance to its parent, manager and transport adapter, derives a servant
 * lookup mode from the policies, and computes the server addresses from the old security, CSIv2 or
 * transport policies. Incoming requests bracket their work with enter and leave, which keep a use
 * count that destroy waits on before a destroyer runs. Subclasses supply object key creation, key
 * validation and reference creation, which the activation and conversion methods call under this
 * object's monitor.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.GIOP.SSLTaggedComponent;
import com.syrorio.jbroker.api.PortableServer.POA;
import com.syrorio.jbroker.api.cluster.ClusterPolicy;
import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.jbroker.api.security.SecurityCurrent;
import com.syrorio.jbroker.api.security.SecurityPolicy;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.api.transport.TransportPolicy;
import com.syrorio.jbroker.api.transport.TransportPolicyValue;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.LocateException;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PolicyFactory;
import com.syrorio.jbroker.orb.ThreadLocalStack;
import com.syrorio.jbroker.security.CSIv2.TLSTaggedComponent;
import com.syrorio.jbroker.security.SecurityPolicyImpl;
import com.syrorio.jbroker.transport.SSL.SSLAddress;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.transport.TransportManager;
import com.syrorio.jbroker.util.Arrays;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.InetUtil;
import com.syrorio.jbroker.util.JavaVMUtil;
import com.syrorio.jbroker.util.Lock;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedActionException;
import com.syrorio.jbroker.util.security.PrivilegedExceptionAction;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantManager;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

public abstract class POAImpl
    extends LocalityConstrainedObject
    implements POA, Door, PolicyFactory
{
   /**
    * Set by destroy; once true, enter rejects every new request with OBJECT_NOT_EXIST.
    */
   protected boolean _destroyed;
   /**
    * True while at least one destroy call is waiting for requests in progress; leave counts
    * _waitCount down only while it is set.
    */
   protected boolean _waitingForQuiesce;
   protected ORB _orb;
   protected String _name;
   /**
    * Names from the root down to this adapter, built by setupFullyQualifiedName and used by
    * toString.
    */
   protected String[] _fullyQualifiedName;
   protected POAImpl _parent;
   /**
    * Child adapters keyed by name; create_POA, find_POA and the_children use it under this
    * object's monitor, and a child's destroy removes its own entry.
    */
   protected Hashtable _children;
   protected POAManagerImpl _manager;
   protected POAPolicies _policies;
   protected AdapterActivator _activator;
   protected ServantManager _servantMgr;
   protected ServantLocator _servantLocator;
   /**
    * These hold the same object as _servantMgr, cast to the type the retention policy allows;
    * because that policy fixes the branch in set_servant_manager, only one of the two is ever
    * assigned for a given adapter.
    */
   protected ServantActivator _servantActivator;
   protected Servant _defaultServant;
   protected ActiveObjectMap _activeObjects;
   /**
    * One of the five lookup constants below, or 0 when no branch in setupServantLookup matched;
    * getServant switches on it.
    */
   protected int _servantLookup;
   /**
    * _useCount counts requests currently inside this adapter, _waitCount is how many of them
    * destroy still waits for, and _waiters is how many destroy calls are waiting.
    */
   protected int _useCount;
   protected int _waitCount;
   protected int _waiters;
   /**
    * Created only under the single thread model; enter locks it and leave unlocks it, so requests
    * run one at a time.
    */
   protected Lock _threadLock;
   protected SecurityCurrent _securityCurrent;
   /**
    * Endpoints computed once by computeAddresses during Initialize and handed out by getAddresses.
    */
   protected Address[] _addresses;
   protected POAAdapterBase _adapter;

   protected static final boolean _debug = false;

   /**
    * Servant lookup modes chosen by setupServantLookup from the retention and request processing
    * policies.
    */
   private static final int RETAIN_OBJMAP_ONLY = 1;
   private static final int RETAIN_SERVANT_MANAGER = 2;
   private static final int RETAIN_DEFAULT_SERVANT = 3;
   private static final int NONRETAIN_SERVANT_MANAGER = 4;
   private static final int NONRETAIN_DEFAULT_SERVANT = 5;

   // offset of the user assigned object id within the object key
   static final int OBJECT_ID_OFFSET = 16;

   /**
    * Picks the servant delegate implementation by JVM generation, once per instance at
    * construction.
    */
   protected ServantDelegate _delegate =
         JavaVMUtil.isPost11() ? (ServantDelegate)new ServantDelegate12() : new ServantDelegate11();

   ServantDelegate getServantDelegate()
   {
      return _delegate;
   }

   /**
    * Must run before the adapter is used. Later steps depend on earlier ones: _name must be set
    * before the full name is built, and _adapter and _policies must be set before
    * computeAddresses.
    */
   protected void Initialize(String name, POAManagerImpl manager, 
                             POAImpl parent, POAPolicies policies, ORB orb)
      throws InvalidPolicy
   {
      _orb = orb;
      _parent = parent;
      _manager = manager;
      _children = new Hashtable(5);
      _activator = null;
      _policies = policies;
      _name = name;
      _destroyed = false;

      // A transient lifespan selects adapter 1 from the registry and any other lifespan selects
      // adapter 2; the cast requires the registry to return a POAAdapterBase.
      _adapter = (POAAdapterBase) _orb.getAdapterRegistry().getAdapter(
         _policies.transientLifespan() ? 1 : 2);

      _servantMgr = null;
      _servantLocator = null;
      _servantActivator = null;
      _defaultServant = null;

      _waiters = 0;
      _waitCount = 0;
      _useCount = 0;
      _waitingForQuiesce = false;

      // The lock exists only under the single thread model, and enter and leave touch it only
      // under that same policy.
      if (_policies.singleThreadModel())
      {
         _threadLock = new Lock();
      }

      setupFullyQualifiedName(_name, _parent);

      // setup this POA's servant lookup mode based on the policies
      _servantLookup = setupServantLookup();

      // Get the Security Current.

      try
      {
         // A failed lookup is swallowed, which leaves _securityCurrent null.
         _securityCurrent = (SecurityCurrent)
            _orb.resolve_local_initial_references("SecurityCurrent");
      }
      catch (Exception ignore) {}

      // If an OTSPolicy is specified, check that the JTS Recover manager is
      // initialized.  If not throw an exception, otherwise accept the request.
      //
      if (_policies.getPolicy(56) != null)
      {
         // The InvalidPolicy index is the position of policy type 56 within this adapter's policy
         // list.
         if (!_adapter._txInterceptor.isJTSRegistered())
         {
            throw new InvalidPolicy((short)
               _policies.getPolicyIndex(56));
         }
      }

      computeAddresses();

      // Registration with the manager is the last step, so an exception thrown anywhere above
      // leaves the adapter unregistered.
      _manager.addPOA(this);
   }

   /**
    * compute addresses based on transport and security policies
    */
   protected void computeAddresses()
   {
      // 1st check to see if we are using the old SSL security policy

      SecurityPolicyImpl secPolicy = (SecurityPolicyImpl)
         _policies.getPolicy(1245839360);

      // The three sources are tried in order and the first that yields addresses wins. The old
      // policy falls through when it produced nothing, for example when the SSL component is
      // missing or building an address failed.
      if(secPolicy != null)
      {
        computeOldSecurityAddresses(secPolicy);
        if(_addresses != null)
          return;
      }

      // 2nd check to see if we are using CSIv2 SSL support
      com.syrorio.jbroker.security.CSIv2.SecurityPolicyImpl csivPolicy = (
        com.syrorio.jbroker.security.CSIv2.SecurityPolicyImpl)
              _policies.getPolicy(1245839361);

      if (csivPolicy != null) {
        // Only the first mechanism in the CSIv2 list is consulted; if it has no TLS component, the
        // transport policy decides.
        TLSTaggedComponent csivTLSComp = ((csivPolicy.getCSIv2TaggedComponent())
          .getMechanismList()[0]).getTLSTaggedComponent();
        if (csivTLSComp != null) {
          computeNewSecurityAddresses(csivTLSComp);
          return;
        }
      }

      // 3rd check TransportPolicy
      TransportPolicyValue transPolicy = getTransportPolicyValue();
      // With neither a transport nor a cluster policy, the registry adapter's default endpoints
      // are used as they are.
      _addresses = (transPolicy == null) ? _adapter._addrs :
        TransportManager.createServerEndPoints(_orb, transPolicy);
   }

   /**
    * compute Addresses based on CSIv2 TLSTaggedComponent
    */
   private void computeNewSecurityAddresses(TLSTaggedComponent tlsComp)
   {
      // one SSL address per TLS address, plus the transport end points
      // if unprotected connections are supported
      TCPAddress tcpAddrs[] = tlsComp.addresses();
      // Example: a component listing two TCP addresses yields two SSL addresses, each carrying the
      // component's supported and required options.
      _addresses = new Address[tcpAddrs.length];
      for(int i = 0; i < _addresses.length; i++)
        _addresses[i] = new SSLAddress(InetUtil.getInetAddress(tcpAddrs[i].getHost()),
                                         tcpAddrs[i].getPort(),
                                         tlsComp.supports(),
                                         tlsComp.requires());
      // Transport endpoints are appended only when a transport or cluster policy exists; otherwise
      // the result holds only SSL addresses.
      if(tlsComp.supportsNoProtection() ){
        TransportPolicyValue transPolicy = getTransportPolicyValue();
        _addresses = (transPolicy == null) ? _addresses :
          (Address[])Arrays.add(_addresses,
                                TransportManager
                                .createServerEndPoints(_orb, transPolicy));
      }
   }

   /**
    * get transport policy info as list of addresses
    */
   private TransportPolicyValue getTransportPolicyValue()
   {
     TransportPolicyValue transPolicy = null;

      TransportPolicy policy = (TransportPolicy)
                _policies.getPolicy(1245839362);
      if(policy != null)
          transPolicy = policy.value();

      // A cluster policy, when present, replaces any transport policy value read above.
      ClusterPolicy clusterPolicy = (ClusterPolicy)
                _policies.getPolicy(1245839363);
      if(clusterPolicy != null)
          transPolicy = clusterPolicy.value();

      // Verify that all interfaces specified in policy are local
      if (transPolicy != null && _policies.persistentLifespan())
      {
         // Only persistent adapters run this check. It covers every IP that each configured host
         // resolves to, and a single non-local one rejects the whole policy with BAD_PARAM.
         TCPAddress[] addrs = transPolicy.getAllAddresses();
         for (int i = 0; i < addrs.length; i ++)
         {
            InetAddress[] allIPs = InetUtil.getAllIPs(addrs[i].getHost());
            for (int j = 0; j < allIPs.length; j ++)
            {
               if (!InetUtil.isLocal(allIPs[j].getHostAddress()))
               {
                  throw new BAD_PARAM("\"" + allIPs[j].getHostAddress() + "\"" +
                                      " is not a local interface");
               }
            }
         }
      }

     return transPolicy;
   }

   /** set server's tcp/ssl addresses for the old security policy **/
   void computeOldSecurityAddresses(SecurityPolicy secPolicy)
   {
     SSLTaggedComponent sslComponent
        = _policies.getSSLComponent();
     if(sslComponent == null)
        // something went wrong, bail out
        return;

     // Any exception resets _addresses to null, which makes computeAddresses move on to the CSIv2
     // and transport checks.
     try
     {
        // Slots are filled from the end. With optional protection, index starts at 2, the SSL
        // address lands in slot 1 and the plain TCP address in slot 0; otherwise the single slot
        // holds the SSL address.
        int index = 1;

        if (secPolicy.isProtectionOptional())
          index++;

        _addresses = new Address[index];
        _addresses[--index] = new SSLAddress(
                                  InetUtil.getInetAddress(secPolicy.getHostName()),
                                  sslComponent.sslPort(),
                                  sslComponent.supportedAssociationOptions(),
                                  sslComponent.requiredAssociationOptions());
        if (index > 0)
        {
          // plain TCP address for unprotected connections
          TcpAddress tcpAddr = (TcpAddress)_adapter._addrs[0];
          // The plain address copies the host and port of the first default endpoint, which must
          // be a TcpAddress for the cast to succeed.
          _addresses[--index] = new TcpAddress(tcpAddr.getInetAddress(), tcpAddr.getPort());
        }
      }
      catch (Exception ignore) { _addresses = null; }
   }

   private Address[] createAlternateTcpAddresses(TCPAddress[] addrs)
   {
      // Converts each TCPAddress one for one, keeping the order.
      Address[] tcpAddrs = new Address[addrs.length];

      for (int i = 0; i < tcpAddrs.length; i ++)
      {
         tcpAddrs[i] = TcpAddress.getTcpAddress(addrs[i]);
      }

      return tcpAddrs;
   }

   protected void setupFullyQualifiedName(String name, POAImpl parent)
   {

      // Copies the parent's path and appends this adapter's name; for example, parent path a, b
      // with name c gives a, b, c. The last slot is filled from _name, so Initialize sets _name
      // before calling this.
      if (parent != null)
      {
         _fullyQualifiedName = new String[parent.theFullName().length + 1];
         for (int i=0; i<_fullyQualifiedName.length -1; i++)
            _fullyQualifiedName[i] = parent.theFullName()[i];
      }
      else
      {
         _fullyQualifiedName = new String[1];
      }
      _fullyQualifiedName[_fullyQualifiedName.length -1] = _name;
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("POA: ");
      // Joins the path with slashes, giving for example POA: a/b/c.
      for (int i=0; i< _fullyQualifiedName.length; i++)
      {
         sb.append(_fullyQualifiedName[i]);
         if (i != _fullyQualifiedName.length - 1)
            sb.append("/");
      }
      return(new String(sb));
   }

   /**
    * Helper method to setup this POA's servant lookup mode based on the
    * POA policies.
    */
   int setupServantLookup()
   {
      // The retention policy picks the family first, then the first matching processing mode. If
      // nothing matches, the result stays 0 and getServant leaves the holder's servant null.
      int lookup = 0;

      if (_policies.retainServants())
      {
         if (_policies.useObjectMapOnly())
            lookup = RETAIN_OBJMAP_ONLY;
         else if (_policies.useServantManager())
            lookup = RETAIN_SERVANT_MANAGER;
         else if (_policies.useDefaultServant())
            lookup = RETAIN_DEFAULT_SERVANT;
      }
      else // non-retain policy
      {
         if (_policies.useServantManager())
            lookup = NONRETAIN_SERVANT_MANAGER;
         else if (_policies.useDefaultServant())
            lookup = NONRETAIN_DEFAULT_SERVANT;
      }
      return lookup;
   }

   protected Address[] getAddresses()
   {
      return _addresses;
   }

   /**
    * Subclasses build a key from an id, check that a key belongs to this adapter, and build a
    * reference from a servant, key and repository id.
    */
   abstract byte[] createObjectKey(byte[] objectId);
   abstract boolean validObjectKey(byte[] objectKey);
   abstract org.omg.CORBA.Object createObjectReference(Servant servant,
                                                       byte[] oid,
                                                       String repId);


   /**
    * Get the servant for the given object key according to this POA's
    * servant lookup mode and store it in the given servant holder.
    */
   void getServant(byte[] oid, ServantObjectImpl servantHolder)
   {
      Object servant = null;

      // The oid parameter is the full object key used by the active object map; oid(oid) converts
      // it to the id that servant managers receive.
      switch (_servantLookup)
      {
         case RETAIN_OBJMAP_ONLY:
            servant = _activeObjects.getServant(oid);
            break;

         case RETAIN_SERVANT_MANAGER:
            servant = _activeObjects.getServant(oid);
            if (servant == null)
            {
                if (_servantActivator == null)
                   throw new OBJ_ADAPTER(MinorCodes.SERVANT_MANAGER_NOT_SET,
                                         CompletionStatus.COMPLETED_NO);
                try
                {
                    // Only one request should activate a given servant & object id.
                    // All other threads must wait, and then use the servant that was
                    // activated.

                    synchronized (_servantActivator)
                    {
                       // Rechecked under the activator's lock, so a thread that waited while
                       // another thread incarnated the servant picks up that servant instead of
                       // calling incarnate again.
                       servant = _activeObjects.getServant(oid);

                       if (servant == null)
                       {
                          servant = (Servant)_servantActivator.incarnate(oid(oid), this);
                          
                          // Under the unique id policy, the incarnated servant is checked against
                          // the map before it is stored, and a match fails the request with
                          // OBJ_ADAPTER.
                          if (_policies.uniqueId() && _activeObjects.containsServant((Servant)servant, oid))
                             // Unique id policy violation
                             throw new OBJ_ADAPTER(MinorCodes.UNIQUE_ID_VIOLATED,
                                                   CompletionStatus.COMPLETED_NO);

                          // The value returned by putServant, not the incarnated object, becomes
                          // the servant used for this request.
                          servant = _activeObjects.putServant((Servant)servant, oid);
                       }
                    }
                }
                catch (ForwardRequest fe)
                {
                    // A forward raised by incarnate becomes a LocateException carrying the IOR of
                    // the forward target.
                    throw new LocateException(((Delegate) ((ObjectImpl)fe.forward_reference)._get_delegate()).getIOR());
                }
            }

            // Runs whether the servant came from the map or from incarnate.
            servantHolder.useServantHolder();
            break;

         case NONRETAIN_SERVANT_MANAGER:
            if (_servantLocator == null)
               throw new OBJ_ADAPTER(MinorCodes.SERVANT_LOCATOR_NOT_SET,
                                     CompletionStatus.COMPLETED_NO);

            // No servant is looked up here; the holder receives the id and the locator, and
            // servant stays null for the final assignment.
            servantHolder.useServantLocator(oid(oid), _servantLocator);
            break;


         case RETAIN_DEFAULT_SERVANT:
            servant = _activeObjects.getServant(oid);
            if (servant == null)
            {
               if (_defaultServant == null)
                  throw new OBJ_ADAPTER(MinorCodes.NO_DEFAULT_SERVANT_RETAIN,
                                        CompletionStatus.COMPLETED_NO);
               // The default servant is used without being entered in the active object map.
               servant = _defaultServant;
            }
            break;

         case NONRETAIN_DEFAULT_SERVANT:
            if (_defaultServant == null)
               throw new OBJ_ADAPTER(MinorCodes.NO_DEFAULT_SERVANT_NONRETAIN,
                                     CompletionStatus.COMPLETED_NO);

            servant = _defaultServant;
            break;
      } // end switch

      servantHolder.servant = servant;
   }

   public final ORB getORB()
   {
      return _orb;
   }

   /**
    * Under system assigned ids the key itself is returned; otherwise the first OBJECT_ID_OFFSET
    * bytes are dropped, so a 20-byte key gives a 4-byte id. A key shorter than 16 bytes makes the
    * array size negative.
    */
   final byte[] oid(byte[] objectKey)
   {
      if (_policies.systemAssignedIds())
         return objectKey;

      byte[] oid = new byte[objectKey.length - OBJECT_ID_OFFSET];

      System.arraycopy(objectKey, OBJECT_ID_OFFSET, oid, 0, oid.length);

      return oid;
   }


   /**
    * return the object key for the given object id
    */
   final byte[] objectKey(byte[] oid)
   {
      // Inverse of oid. System ids are already keys and are only validated, with BAD_PARAM when
      // the subclass rejects them; user ids are wrapped into a new key.
      if (_policies.systemAssignedIds())
      {
         if (!validObjectKey(oid))
            throw new BAD_PARAM(MinorCodes.BAD_SYSTEM_ID,
                                CompletionStatus.COMPLETED_NO);
         return oid;
      }
      else
         return createObjectKey(oid);
   }


   /**
    * Runs under the parent's monitor, so the name check and the insert into _children cannot
    * interleave with another create on the same parent. The lifespan policy decides between the
    * transient and the persistent subclass.
    */
   private synchronized POAImpl create_POA(String name, POAManager manager,
                                 POAPolicies policies)
      throws AdapterAlreadyExists, InvalidPolicy
   {
      com.syrorio.jbroker.util.security.AccessController.checkPermission(
         "com.syrorio.jbroker.POAPermission", "create");

      // An existing child of the same name is never replaced.
      if (_children.get(name) != null)
      {
         throw new  AdapterAlreadyExists();
      }

      // A null manager gives the child a new manager of its own.
      if (manager == null) 
         manager = new POAManagerImpl(_orb);

      POAImpl newPOA;
      if (policies.transientLifespan())
      {
         newPOA =
         TransientPOA.create_POA(name, (POAManagerImpl)manager, this,
                                 policies, _orb);
      }
      else
      {
            newPOA =
            PersistentPOA.create_POA(name, (POAManagerImpl)manager, this,
                                     policies, _orb);
      }

      _children.put(name, newPOA);

      return newPOA;
   }


   public org.omg.PortableServer.POA create_POA(String name, POAManager manager, 
                                                Policy[] policies)
      throws AdapterAlreadyExists, InvalidPolicy
   {
      // The caller's policies are merged with the defaults before POAPolicies is built.
      policies = getAllPolicies(policies);

      return create_POA(name, manager, new POAPolicies(policies));
   }


   public synchronized org.omg.PortableServer.POA find_POA(String name, boolean activate)
      throws AdapterNonExistent
   {
      POAImpl poa = (POAImpl)_children.get(name);

      try
      {
         // An unknown child is created through the adapter activator only when activate is true
         // and an activator is set. After unknown_adapter returns true the table is read again, so
         // the activator must have registered the child under the same name.
         if (poa == null && activate && _activator != null)
            if (_activator.unknown_adapter(this, name))
               poa = (POAImpl)_children.get(name);
      }
      catch (SystemException se)
      {
         // Any system exception from the activator is reported as OBJ_ADAPTER.
         throw new OBJ_ADAPTER(MinorCodes.SYSEX_DURING_FIND_POA,
                               CompletionStatus.COMPLETED_NO);
      }

      if (poa == null)// POA doesn't exist
         throw new AdapterNonExistent();

      return poa;
   }


   public synchronized int enter(com.syrorio.jbroker.orb.ThreadLocal threadLocal)
   {
      // Requests that arrive after destroy has started fail here.
      if (_destroyed)
         throw new OBJECT_NOT_EXIST(MinorCodes.POA_DESTROYED,
                                    CompletionStatus.COMPLETED_NO);

      int action = 0;

      // a POA already on this thread's call stack is not entered again
      boolean notifyMe = true;

      // Slot 2 of the thread local holds the stack of adapters this thread is currently executing
      // in.
      ThreadLocalStack stack = (ThreadLocalStack)threadLocal.getObject(2);

      // The scan stops one short of the top, so only an earlier occurrence of this adapter
      // suppresses counting; in that case action stays 0 and neither the use count nor the thread
      // lock changes.
      for (int i = 0; i < stack.size() - 1; i++)
      {
         if (stack.elementAt(i) == this)
         {
            notifyMe = false;

            break;
         }
      }

      if (notifyMe)
      {
         // A counted entry returns 1; this count is what destroy waits to drain.
         _useCount++;
         action = 1;

         if (_policies.singleThreadModel())
            _threadLock.lock();
      }
      return action;
   }


   public synchronized void leave()
   {
      // Decrements the use count and, while destroy is waiting, wakes the waiters once _waitCount
      // reaches 0 or below.
      _useCount--;

      if (_policies.singleThreadModel())
         _threadLock.unlock();

      if (_waitingForQuiesce)
         if (--_waitCount <= 0)
            notifyAll();
   }


   public synchronized void destroy(boolean etherealize, boolean wait_for_completion)
   {
      com.syrorio.jbroker.util.security.AccessController.checkPermission(
         "com.syrorio.jbroker.POAPermission", "destroy");

      // The child is unlinked from its parent first, so find_POA on the parent no longer returns
      // it.
      if (_parent != null)
         _parent._children.remove(_name);

      _destroyed = true;

      if (wait_for_completion)
      {
         _waitingForQuiesce = true;
         // The first concurrent destroy snapshots the use count, and later ones share that
         // countdown. Example: three requests inside, with the caller running in one of them,
         // means waiting for two leaves.
         if (_waiters++ == 0)
            _waitCount = _useCount;

         if (callerIsUsingMe())
            _waitCount--;

         while (_waitCount > 0)
         {
            // wait releases this monitor so leave can run and notify; interruptions are ignored
            // and the loop checks the count again.
            try { wait(); } catch (InterruptedException ie) {}
         }

         // The last waiter clears the quiesce flag, so leave stops counting down.
         if (--_waiters == 0)
            _waitingForQuiesce = false;
      }

      Runnable destroyer = new POADestroyer(this, etherealize, wait_for_completion);

      // With wait_for_completion the destroyer runs on the calling thread; otherwise it runs on a
      // new thread and this method returns at once.
      if (wait_for_completion)
         destroyer.run();
      else
         (new Thread(destroyer)).start();

      // The adapter is removed from its manager only after the destroyer has run or been started.
      _manager.removePOA(this);
    }

    void etherealizeAllServants()
    {
       // Remove and etherealize all active servants.

       if (_servantActivator != null)
       {
          // Only with an activator: holds the map's lock for the whole pass. Each entry is removed
          // and etherealized with cleanup in progress, its stored key converted back to an id, and
          // removeServant's result passed as the remaining activations flag.
          synchronized (_activeObjects)
          {
            java.util.Enumeration e = _activeObjects.getObjectIds();
            while (e.hasMoreElements())
            {
               byte oid[] = (byte[])e.nextElement();
               Servant servant = _activeObjects.getServant_(oid);
               boolean retain = _activeObjects.removeServant(oid);
               
               _servantActivator.etherealize(oid(oid), this, servant, true, retain);
            }
          }
       }
    }

    final String[] theFullName()
    {
       return _fullyQualifiedName;
    }

    public final String the_name()
    {
       return _name;
    }


    public final org.omg.PortableServer.POA the_parent()
    {
       return (org.omg.PortableServer.POA)_parent;
    }


    public final AdapterActivator the_activator()
    {
       return _activator;
    }


    public final void the_activator(AdapterActivator activator)
    {
       _activator = activator;
    }


    public final synchronized org.omg.PortableServer.POA[] the_children()
    {
       // Returns a new array filled from the table's current contents.
       org.omg.PortableServer.POA[] children = new org.omg.PortableServer.POA[_children.size()];

       Enumeration childrenNames = _children.elements();

       int i = 0;
       while (childrenNames.hasMoreElements())
       {
          children[i++] = (org.omg.PortableServer.POA)childrenNames.nextElement();
       }

       return children;
    }


    public final POAManager the_POAManager()
    {
       // The manage permission is checked before the manager is handed out.
       com.syrorio.jbroker.util.security.AccessController.checkPermission(
          "com.syrorio.jbroker.POAPermission", "manage");

       return (POAManager)_manager;
    }


    public final ServantManager get_servant_manager()
       throws WrongPolicy
    {
       // Valid only under the servant manager policy; set_servant_manager uses the same check.
       if (!_policies.useServantManager())
          throw new WrongPolicy();

       return _servantMgr;
    }


    public final void set_servant_manager(ServantManager servantManager)
       throws WrongPolicy
    {
       if (!_policies.useServantManager())
          throw new WrongPolicy();

       // The retention policy dictates the manager type: retain needs a ServantActivator,
       // non-retain a ServantLocator. A mismatch throws WrongPolicy and leaves every field
       // unchanged.
       if (_policies.retainServants())
       {
          if (servantManager instanceof ServantActivator)
             _servantActivator = (ServantActivator)servantManager;
          else
             throw new WrongPolicy();
       }
       else // non-retain policy
       {
          if (servantManager instanceof ServantLocator)
             _servantLocator = (ServantLocator)servantManager;
          else
             throw new WrongPolicy();
       }

       _servantMgr = servantManager;
    }


    public final Servant get_servant()
       throws NoServant, WrongPolicy
    {
       if (!_policies.useDefaultServant())
          throw new WrongPolicy();

       // Under the default servant policy, asking before any servant has been set gives NoServant.
       if (_defaultServant == null)
          throw new NoServant();

       return _defaultServant;
    }


    public final void set_servant(Servant servant)
       throws WrongPolicy
    {
       if (!_policies.useDefaultServant())
          throw new WrongPolicy();


       // The previous default servant's delegate binding is removed before the new servant is
       // installed.
       if (_defaultServant != null)
          _delegate.remove(_defaultServant);

       _defaultServant = servant;

       // set the ORB on the default servant
       try
       {
          // If the delegate lacks this method at run time, the NoSuchMethodError leads to a
          // reflective call of the servant's _orb method; the ORB class is loaded once and kept in
          // orbClass.
          _delegate.orb(_defaultServant, _orb);
       }
       catch (java.lang.NoSuchMethodError e)
       {
          System.out.println(
             "setting ORB on default servant using reflection");

          // fall back to reflection
          try
          {
             java.lang.reflect.Method m = _defaultServant.getClass().getMethod(
                   "_orb", orbClass == null ? (orbClass = loadClass("org.omg.CORBA.ORB")) : orbClass);

             m.invoke(_defaultServant, new Object[] { _orb });
          }
          catch (Exception e2)
          {
             throw new INTERNAL("unable to set ORB on default servant");
          }
       }


       // set the servant's classloader
       try
       {
          // Same fallback for the class loader: the context class loader is installed through the
          // delegate or, failing that, reflectively through _setClassLoader, and any reflective
          // failure becomes INTERNAL.
          _delegate._setClassLoader(_defaultServant, ClassUtil.getContextClassLoader());
       }
       catch (java.lang.NoSuchMethodError e1)
       {
          try
          {
             _defaultServant.getClass().getMethod(
                "_setClassLoader", classLoaderClass == null ?
                  (classLoaderClass = loadClass("java.lang.ClassLoader")) : classLoaderClass).
                 invoke(_defaultServant, new Object[] {
                    ClassUtil.getContextClassLoader()
                 });
          }
          catch (Exception e)
          {
             throw new INTERNAL("unable to set class loader on default servant");
          }
       }
    }


    public synchronized byte[] activate_object(Servant servant)
       throws ServantAlreadyActive, WrongPolicy
    {
       // Requires both system assigned ids and servant retention.
       if (!(_policies.systemAssignedIds() && _policies.retainServants()))
          throw new WrongPolicy();

       if (_policies.uniqueId() && _activeObjects.containsServant(servant))
          throw new ServantAlreadyActive();

       byte[] oid = createObjectKey(null); // null indicates that a system
                                           // assigned key should be created
      _activeObjects.putServant(servant, oid);
      // Under system ids the key is also the id, so these bytes are what callers pass back to the
      // other methods.
      return oid;
    }


    public synchronized void activate_object_with_id(byte[] oid, Servant servant)
       throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy
    {
       // Every Throwable, including the declared checked exceptions, is passed on unchanged
       // through rethrow.
       try
       {

        if (!_policies.retainServants())
           throw new WrongPolicy();

        // The lookup uses the key form: a system id is the key itself, while a user id is wrapped
        // first.
        if (_activeObjects.containsObjectId(_policies.systemAssignedIds() ? oid : createObjectKey(oid)))
           throw new ObjectAlreadyActive();

        if ( _policies.uniqueId() && _activeObjects.containsServant(servant) )
           throw new ServantAlreadyActive();

        if (_policies.systemAssignedIds())
        {
           // System ids are validated only after the duplicate checks, so a malformed id that
           // matches no entry reaches BAD_PARAM here.
           if (!validObjectKey(oid))
              throw new BAD_PARAM(MinorCodes.BAD_SYSTEM_ID,
                                  CompletionStatus.COMPLETED_NO);

           // Stores a copy of the caller's array, so later changes to that array don't alter the
           // map key.
           _activeObjects.putServant(servant, (byte[])oid.clone());
        }
        else
        {
           byte[] objectKey = createObjectKey(oid);
           _activeObjects.putServant(servant, objectKey);
        }

     }
     catch (Throwable ex)
     {
       throw rethrow(ex);
     }

   }


    public synchronized void deactivate_object(byte[] oid)
       throws ObjectNotActive, WrongPolicy
    {
       if (!_policies.retainServants())
          throw new WrongPolicy();

       boolean retain = false;
       Servant servant = null;

       // Converting to the key also validates a system id.
       byte[] objectKey = objectKey(oid);

       if (!_activeObjects.containsObjectId(objectKey))
          throw new ObjectNotActive();

       // With an activator the servant is removed and etherealized at once, passing the caller's
       // id and whether removeServant reported further activations; without one it is only
       // removed.
       if (_servantActivator != null)
       {
          servant = _activeObjects.getServant_(objectKey);
          retain = _activeObjects.removeServant(objectKey);

          _servantActivator.etherealize(oid, this, servant, true, retain);
       }
       else // no servant activator
       {
          _activeObjects.removeServant(objectKey);
       }
    }


    public org.omg.CORBA.Object create_reference(String intf)
      throws WrongPolicy
    {
       // Only system ids allow a fresh key here; the reference has no servant behind it yet.
       if (!_policies.systemAssignedIds())
          throw new WrongPolicy();

       byte[] oid = createObjectKey(null);
       return createObjectReference(null, oid, intf);
    }

    public org.omg.CORBA.Object create_reference_with_id( byte[] oid, String intf )
    {
        // Works under either id policy: objectKey validates system ids and wraps user ids.
        return createObjectReference(null, objectKey(oid), intf);
    }

    public synchronized byte[] servant_to_id(Servant servant)
       throws ServantNotActive, WrongPolicy
    {
       byte[] oid = null;

       // Because && binds tighter than ||, WrongPolicy is thrown unless retention is on and either
       // unique ids or implicit activation is on.
       if (!_policies.retainServants() || !_policies.uniqueId() && !_policies.implicitActivation())
          throw new WrongPolicy();

       if (_policies.uniqueId())
       {
          // Under unique ids an existing mapping is answered directly, converted from key to id.
          oid = _activeObjects.getObjectId(servant);

          if (oid != null)
             return oid(oid);  // return object id only
       }

       // Otherwise implicit activation is required, and without multiple ids a servant that is
       // already active is refused rather than given a second entry.
       if ( !_policies.implicitActivation() ||
            ( !_policies.multipleIds() && _activeObjects.containsServant(servant)) )
          throw new ServantNotActive();

       // Implicitly activates the servant under a new system key.
       oid = createObjectKey(null);

       _activeObjects.putServant(servant, oid);

       return oid(oid);
    }


    public synchronized org.omg.CORBA.Object servant_to_reference(Servant servant)
       throws ServantNotActive, WrongPolicy
    {
       byte[] oid = null;

       if (!_policies.retainServants() || !_policies.uniqueId() && !_policies.implicitActivation())
          throw new WrongPolicy();

       // Same policy gate as servant_to_id. An existing entry is reused only under unique ids; a
       // new one is created under implicit activation when multiple ids are allowed or the servant
       // is not active yet.
       if (_policies.uniqueId() )
          oid = _activeObjects.getObjectId(servant);

       if (oid == null && _policies.implicitActivation() &&
            ( _policies.multipleIds() || !_activeObjects.containsServant(servant)) )
       {
          oid = createObjectKey(null);

          _activeObjects.putServant(servant, oid);
       }

       // The repository id is the first entry of the servant's interface list for this adapter and
       // key.
       if (oid != null)
          return createObjectReference(
             servant, oid, servant._all_interfaces(this, oid)[0]);

       throw new ServantNotActive();
    }


    public synchronized Servant reference_to_servant(org.omg.CORBA.Object reference)
       throws ObjectNotActive, WrongAdapter, WrongPolicy
    {
       // Either retention or a default servant policy is needed; with retention the map is
       // consulted first, and the default servant only fills in when no entry exists.
       if (!_policies.retainServants() && !_policies.useDefaultServant())
          throw new WrongPolicy();

       Servant servant = null;

       if (_policies.retainServants())
       {
           byte[] oid = reference_to_objKey(reference);
           servant = _activeObjects.getServant_(oid);
       }

       if (servant == null && _policies.useDefaultServant() )
       {
          // A missing default servant is swallowed here and surfaces below as ObjectNotActive.
          try
          {
             servant = get_servant();
          }
          catch (Exception ignore) { }
       }

       if (servant != null)
          return servant;

       throw new ObjectNotActive();
    }


    byte[] reference_to_objKey(org.omg.CORBA.Object reference)
       throws WrongAdapter, WrongPolicy
    {
       // Reads the key from the reference's IOR profile; the casts require an ObjectImpl whose
       // delegate is this ORB's Delegate. A key the subclass rejects marks the reference as
       // belonging to another adapter.
       byte[] oid = ((Delegate)((ObjectImpl)reference)._get_delegate()).getIOR().getIOPProfile().objectKey();

       if (!validObjectKey(oid))
         throw new WrongAdapter();

       return oid;
    }


    public byte[] reference_to_id(org.omg.CORBA.Object reference)
       throws WrongAdapter, WrongPolicy
    {
      // Strips the key down to the id with oid.
      return oid(reference_to_objKey(reference));
    }


    public synchronized Servant id_to_servant(byte[] oid)
       throws ObjectNotActive, WrongPolicy
    {
       if (!_policies.retainServants())
          throw new WrongPolicy();

       // Converting the id to its key validates system ids and raises BAD_PARAM on a bad one.
       byte[] objectKey = objectKey(oid);
       Servant servant = _activeObjects.getServant_(objectKey);

       if (servant != null)
          return servant;

       throw new ObjectNotActive();
    }


    public synchronized org.omg.CORBA.Object id_to_reference(byte[] oid)
       throws ObjectNotActive, WrongPolicy
    {
       if (!_policies.retainServants())
          throw new WrongPolicy();

       // id_to_servant already throws ObjectNotActive for an inactive id.
       Servant servant = id_to_servant(oid);

       // The reference gets the key form, while the interface lookup receives the id as passed in.
       if (servant != null)
          return createObjectReference(servant, objectKey(oid),
                                       servant._all_interfaces(this, oid)[0]);

       throw new ObjectNotActive();
    }


    public byte[] id()
    {
        return null;
    }


    protected boolean callerIsUsingMe()
    {
       // Unlike enter, this scan includes the top of the stack, so a destroy called from within
       // one of this adapter's requests finds it; a null stack means the thread is running in no
       // adapter.
       com.syrorio.jbroker.orb.ThreadLocal threadLocal = ((ORB)_orb).getThreadLocal(null);
       ThreadLocalStack stack = (ThreadLocalStack)threadLocal.getObject(2);
                     
       if (stack != null)
       {
          for (int i = 0; i < stack.size(); i++)
          {
             if (stack.elementAt(i) == this)
                return true;
          }
       }

       return false;
    }


    /**
     * Each factory wraps the given value in a new policy object and neither reads nor changes
     * adapter state.
     */
    public final ThreadPolicy create_thread_policy(ThreadPolicyValue value)
    {
       return new ThreadPolicyImpl(value);
    }


    public final LifespanPolicy create_lifespan_policy(LifespanPolicyValue value)
    {
       return new LifespanPolicyImpl(value);
    }


    public final IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue value)
    {
       return new IdUniquenessPolicyImpl(value);
    }


    public final IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue value)
    {
       return new IdAssignmentPolicyImpl(value);
    }


    public final ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue value)
    {
       return new ImplicitActivationPolicyImpl(value);
    }


    public final ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue value)
    {
       return new ServantRetentionPolicyImpl(value);
    }


    public final RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue value)
    {
       return new RequestProcessingPolicyImpl(value);
    }


    public final com.syrorio.jbroker.api.security.SecurityPolicy create_security_policy(String stubRealm)
       throws com.syrorio.jbroker.api.security.SecurityException
    {
       // Defaults: no protection, protection optional, no host name and port 0.
       return create_security_policy(stubRealm, QualityOfProtection.NO_PROTECTION, true, null, 0);
    }

    
    public final com.syrorio.jbroker.api.security.SecurityPolicy create_security_policy(
      final String realm, 
      final com.syrorio.jbroker.api.security.QualityOfProtection qop,
      final boolean protectionOptional, 
      final String hostname, 
      final int port)
    throws com.syrorio.jbroker.api.security.SecurityException
    {
    
    try
    {
        // Built inside a privileged action. A SecurityException from the constructor is rethrown
        // as is, any other checked exception becomes INITIALIZE with its message, and unchecked
        // throwables pass through rethrow.
        return (com.syrorio.jbroker.api.security.SecurityPolicy) 
        AccessController.doPrivileged ( 
            new PrivilegedExceptionAction() 
                {
                  public Object _run() throws java.lang.Exception
                  {
                    return new com.syrorio.jbroker.security.SecurityPolicyImpl(POAImpl.this._orb, 
                    realm,
                    qop,
                    protectionOptional,
                    hostname, 
                    port);
                  }
                }
        );
      }
     catch (PrivilegedActionException ex)
     {
       Throwable e = ex.getException();
       if (e instanceof com.syrorio.jbroker.api.security.SecurityException)
       {
           throw (com.syrorio.jbroker.api.security.SecurityException)e;
       }
       throw new INITIALIZE(e.getMessage());
     }
     catch (Throwable t)
     {
         throw rethrow(t);
     }
          
    }

    public Policy create_policy(int type, Any val)
       throws PolicyError
    {
       // BAD_PARAM maps to BAD_POLICY_VALUE and any other system exception to BAD_POLICY_TYPE; a
       // PolicyError raised inside passes through unchanged.
       try
       {
          return create_policy_internal(type, val);
       }
       catch (BAD_PARAM bad_param)
       {
          throw new PolicyError(bad_param.getMessage(),
                                (short)org.omg.CORBA.BAD_POLICY_VALUE.value);
       }
       catch (SystemException sysex)
       {
          throw new PolicyError(sysex.getMessage(),
                                (short)org.omg.CORBA.BAD_POLICY_TYPE.value);
       }
    }
    private void verifyEnumType (org.omg.CORBA.Any val)
         throws org.omg.CORBA.PolicyError {
        // Standard POA policy values arrive as enums; anything else is rejected as a bad policy
        // type.
        if (val.type ().kind () 
                != org.omg.CORBA.TCKind.tk_enum) {
            throw new PolicyError((short) 
            org.omg.CORBA.BAD_POLICY_TYPE.value);
        }
    }
   /**
    * Creates one of the standard POA policies from the given value;
    * returns null for any other policy type.
    */
    private org.omg.CORBA.Policy create_policy_internal(int type, org.omg.CORBA.Any val)
         throws org.omg.CORBA.PolicyError {
        // The stream is opened before the type is checked. Each case reads the enum ordinal as a
        // long and maps it with from_int; an out-of-range ordinal makes from_int throw BAD_PARAM,
        // which create_policy turns into BAD_POLICY_VALUE.
        org.omg.CORBA.portable.InputStream in = val.create_input_stream();
        switch (type) {
            case org.omg.PortableServer.THREAD_POLICY_ID.value :
                    verifyEnumType (val);
                    return new ThreadPolicyImpl(
                            ThreadPolicyValue.from_int(in.read_long())
                    );
                case org.omg.PortableServer.LIFESPAN_POLICY_ID.value :
                    verifyEnumType (val);
                    return new LifespanPolicyImpl(
                            LifespanPolicyValue.from_int(in.read_long())
                    );
                case org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID.value :
                    verifyEnumType (val);
                    return new IdUniquenessPolicyImpl(
                            IdUniquenessPolicyValue.from_int(in.read_long())
                    );
                case org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID.value :
                    verifyEnumType (val);
                    return new IdAssignmentPolicyImpl(
                            IdAssignmentPolicyValue.from_int(in.read_long())
                    );
                case org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID.value :
                    verifyEnumType (val);
                    return new ImplicitActivationPolicyImpl(
                            ImplicitActivationPolicyValue.from_int(in.read_long())
                    );
                case org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID.value :
                    verifyEnumType (val);
                    return new ServantRetentionPolicyImpl(
                            ServantRetentionPolicyValue.from_int(in.read_long())
                    );
                case org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID.value :
                    verifyEnumType (val);
                    return new RequestProcessingPolicyImpl(
                            RequestProcessingPolicyValue.from_int(in.read_long())
                    );
                default :
                    // An unknown type yields null rather than an error, so create_policy can
                    // return null.
                    return null;
        }
    }


   static final Policy[] getAllPolicies(Policy[] policies)
   {
      // The caller's policies come first and keep their order, including any duplicates; then each
      // default whose type the caller did not supply is appended. Example: an array holding only a
      // lifespan policy yields that policy followed by every default except a lifespan one.
      Vector allPolicies = new Vector();

      for (int i = 0; i < policies.length; i++)
         allPolicies.addElement(policies[i]);

      Policy[] defaultPolicies = POAPolicies.DEFAULT_POA_POLICIES.policies();

      for (int i = 0; i < defaultPolicies.length; i++)
      {
         Policy policy = defaultPolicies[i];

         if (!hasPolicy(policies, policy.policy_type()))
            allPolicies.addElement(policy);
      }

      policies = new Policy[allPolicies.size()];

      for (int i = 0; i < policies.length; i++)
          policies[i] = (Policy)allPolicies.elementAt(i);

      return policies;
   }


   static final Policy[] getPolicyArray(POAPolicies policies)
   {
      // Fixed order: thread, lifespan, id uniqueness, id assignment, implicit activation, servant
      // retention, request processing.
      Policy[] policyList = new Policy[7];

      policyList[0] = new ThreadPolicyImpl(policies.getThreadPolicyValue());
      policyList[1] = new LifespanPolicyImpl(policies.getLifespanPolicyValue());
      policyList[2] = new IdUniquenessPolicyImpl(policies.getIdUniquenessPolicyValue());
      policyList[3] = new IdAssignmentPolicyImpl(policies.getIdAssignmentPolicyValue());
      policyList[4] = new ImplicitActivationPolicyImpl(policies.getImplicitActivationPolicyValue());
      policyList[5] = new ServantRetentionPolicyImpl(policies.getServantRetentionPolicyValue());
      policyList[6] = new RequestProcessingPolicyImpl(policies.getRequestProcessingPolicyValue());

      return policyList;
   }


   private static boolean hasPolicy(Policy[] policies, int policy_type)
   {
      // Linear scan by policy type; an empty array gives false.
      for (int i = 0; i < policies.length; i++)
      {
         if (policies[i].policy_type() == policy_type)
            return true;
      }
      return false;
   }

   /**
    * Cached Class objects for the reflective fallbacks in set_servant, loaded the first time they
    * are needed.
    */
   static Class orbClass;
   static Class classLoaderClass;

   static Class loadClass(String name)
   {
      try
      {
         // A missing class surfaces as NoClassDefFoundError carrying the original message.
         return Class.forName(name);
      }
      catch (ClassNotFoundException ex)
      {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
     // The cast to the type parameter is unchecked, and T resolves to an unchecked type at each
     // call, so checked throwables propagate undeclared. The RuntimeException return type lets
     // callers write throw rethrow(t), which ends the flow at that statement.
     throw (T) t;
   }

}
