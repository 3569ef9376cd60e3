package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.GIOP.SSLTaggedComponent;
import com.syrorio.jbroker.api.security.SecurityPolicy;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ObjectKey;
import com.syrorio.jbroker.transport.SSL.SSLAddress;
import com.syrorio.jbroker.util.InetUtil;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INITIALIZE;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.Servant;

/**
 * Persistent POA whose object keys carry its POA id and, for system-assigned ids, ids drawn from
 * the ORBd registry.
 */
public class PersistentPOA extends POAImpl
{
  /**
   * System keys are 24 bytes: the adapter prefix, the POA id at bytes 12-15, and an 8-byte id at
   * bytes 16-23. User keys use the same 16-byte header followed by the user id.
   */
  private static final int OBJECT_KEY_SIZE = 24;
  private static final int POA_ID_OFFSET = 12;

  private int _poaId;
  private PersistentPOAAdapter _padapter;
  private long _idCounter;
  private Object _idCounterObject;


  static POAImpl create_POA(String name, POAManagerImpl manager, POAImpl parent,
          POAPolicies policies, ORB orb) throws InvalidPolicy
  {
      POAImpl poa = new PersistentPOA();
      poa.Initialize(name, manager, parent, policies, orb);
      return poa;
  }


  // override POAImpl.Initialize
  protected void Initialize ( String name, POAManagerImpl manager, POAImpl parent,
        POAPolicies policies, ORB orb )
        throws InvalidPolicy
  {
    super.Initialize(name, manager, parent, policies, orb);

    if (_policies.retainServants())
    {
        // System ids are 8 bytes, matching the long written at offset 16; -1 is passed for
        // user-assigned ids.
        int idLength = _policies.systemAssignedIds() ? 8 : -1;
        _activeObjects = new ActiveObjectMapImpl(_orb, policies, idLength, _delegate);
    }

    // get a reference to the POA adapter which implements the persistence concerns
    _padapter = (PersistentPOAAdapter)_adapter;

    // add this POA to create a mapping between the POA id and
    // actual POA object
    _poaId = _padapter.addPOA(this);

    if (_policies.systemAssignedIds())
    {
      // The counter starts from a registry value. createObjectKey asks the registry again each
      // time the counter reaches a multiple of ID_INCREMENT.
      _idCounter = getNextSystemId();
      _idCounterObject = new Object();
    }

    try
    {
      _padapter.getNamesRegistry().putName(_poaId, theFullName());
    }
    catch (Exception ain)
    {
        throw new COMM_FAILURE("unable to contact ORBd");
    }

    // initialize the POA addresses if the POA id is flagged for it
    if ((_poaId & 0x40000000) != 0)
    {
        initializePOAAddresses();
    }
  }


  public void destroy(boolean etherealize_objects, boolean wait_for_completion)
  {
      // The adapter mapping is removed only after the base destroy has finished.
      super.destroy(etherealize_objects, wait_for_completion);
      _padapter.removePOA(_poaId);
  }


  /**
   * Fills _addresses with the transient addresses in their original order and the SSL address
   * last. For example, with 2 transient addresses and optional protection the array is [t0, t1,
   * ssl]. If protection is required, the SSL address is the only entry.
   */
  void initializePOAAddresses()
  {
      int indx = 1;
      SecurityPolicy sp = _policies.getSecurityPolicy();
      SSLTaggedComponent comp = _policies.getSSLComponent();
      // A CSIv2 policy has neither; the addresses computeAddresses set then stay.
      if (sp == null || comp == null)
          return;
      try
      {
          // one for the SSL address and, if protection is optional,
          // one for each of the transient addresses
          if (sp.isProtectionOptional())
              indx+=_padapter._transientAddrs.length;

          _addresses = new Address[indx];

          // SSL address from the security policy and its SSL component
          _addresses[--indx] = new SSLAddress(InetUtil.getInetAddress(sp.getHostName()), comp.sslPort(),
              comp.supportedAssociationOptions(), comp.requiredAssociationOptions());

          // add the hosts addresses to the address links
          if (indx > 0)
          {
              for (int i = _padapter._transientAddrs.length-1; i >= 0; i--)
              {
                  _addresses[--indx] = _padapter._transientAddrs[i];
              }
          }
      }
      catch (Exception e)
      {
          throw new INITIALIZE("unable to initialize the POA addresses: " + e);
      }
  }


  long getNextSystemId()
  {
      try
      {
        return _padapter.getSystemIdsRegistry().getNextSystemId(
            _padapter._incarnation, _poaId);
      }
      catch (Exception e)
      {
          e.printStackTrace();
        throw new COMM_FAILURE("unable to contact ORBd");
      }
  }


  byte[] createObjectKey(byte[] id)
  {
    long lid = 0;
    byte[] oKey;

    // A null id means the POA assigns the id itself.
    if (id == null)
    {
      // if system assigned ids make sure the object id is not reused
      // within the incarnation of the adapter. This is done by keeping
      // a counter which is incremented every time then obtaining an id
      // from the ORBd each time the counter expires

      // system generated object keys
      oKey = new byte[OBJECT_KEY_SIZE];

      synchronized (_idCounterObject)
      {
        _idCounter++;
        lid = _idCounter;
        // At each multiple of ID_INCREMENT, the counter moves to a fresh registry id, which the
        // key uses.
        if ((_idCounter % PersistentPOAAdapter.ID_INCREMENT) == 0)
        {
            lid = _idCounter = getNextSystemId();
        }
      }

      ObjectKey.setLong(oKey, 16, lid);
    }
    else
    {
      // user generated object keys
      oKey = new byte[16 + id.length];
      // The user id follows the 16-byte header, so the key is 16 plus the id length.
      System.arraycopy(id, 0, oKey, 16, id.length);
    }

    // poa id
    ObjectKey.setInt(oKey, POA_ID_OFFSET, _poaId);

    // set the prefix of the key, based on the POA name, incarnation etc.
    _padapter.setObjectKeyPrefix(oKey);

    return oKey;
  }


  /**
   * A key is accepted only if the adapter prefix matches and the POA id at offset 12 is this
   * POA's. Any exception, such as a key that is too short, gives false.
   */
  boolean validObjectKey(byte[] oKey)
  {
    boolean result = false;

    try
    {
      result = _padapter.validPrefix(oKey);
      result = result & (ObjectKey.getInt(oKey, POA_ID_OFFSET) == _poaId);
    }
    catch (Exception e) {}

    return result;
  }
  

  org.omg.CORBA.Object createObjectReference(Servant servant, byte[] oKey, String repId) 
  {
    return _padapter.createObjectReference(servant, oKey, repId, this);
  }
}
