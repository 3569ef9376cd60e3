package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ObjectKey;

import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.Servant;

/**
 * An object key consists of the adapter prefix, this POA's id at byte 12, and the object id from
 * byte 16 onward.
 */
public class TransientPOA extends POAImpl
{
   private static final int POA_ID_OFFSET = 12;
   private static final int OBJECT_KEY_SIZE = 20;
   
   private int _poaId;
   private TransientPOAAdapter _adapter;
   private int _idCounter;
   private Object _idCounterObject;

   static POAImpl create_POA(String poaName, POAManagerImpl poaMgr, 
                             POAImpl parentPOA, POAPolicies policies,
                             ORB orb)
                             throws InvalidPolicy
   {
      POAImpl newPoa = new TransientPOA();
      newPoa.Initialize(poaName, poaMgr, parentPOA, policies, orb);
      return newPoa;
   }
   
   protected void Initialize(String poaName, POAManagerImpl poaMgr, 
                             POAImpl parentPOA, POAPolicies policies,
                             ORB orb)
                             throws InvalidPolicy
   {
      super.Initialize(poaName, poaMgr, parentPOA, policies, orb);

      if (_policies.retainServants()) {
        // The active object map exists only when servants are retained.
        int servantCnt = (_policies.systemAssignedIds() ? 4 : -1);
        _activeObjects = new ActiveObjectMapImpl(_orb, policies, servantCnt,
                                                 _delegate);
      }
       
      if (_policies.systemAssignedIds()) {
        _idCounter = 0;
        // The lock object exists only for system-assigned ids, so createObjectKey accepts a null
        // id only then.
        _idCounterObject = new Object();
      }
      _adapter = (TransientPOAAdapter)
         orb.getAdapterRegistry().getAdapter(1);
      // This id is written into every key, checked by validObjectKey, and removed again in
      // destroy.
      _poaId = _adapter.addPOA(this);
   }

   public void destroy(boolean etherealize, boolean wait_for_completion)
   {
      super.destroy(etherealize, wait_for_completion);
      _adapter.removePOA(_poaId);
   }

   /**
    * Construct a unique ObjectKey (byte array) from the supplied
    * object id. Objects keys for Transient POAs contain the id
    * for the POA followed by the matching object id.
    *
    * @param id   Object id (byte array). If the POA is using
    *             system-assigned ids, then this may be null
    *             but must be non-null for user-assigned ids.
    */

   final byte[] createObjectKey(byte[] id)
   {
      Object lck = null;
      byte[] objKey;

      if(id == null) {
         // A generated key is always 20 bytes, and the counter fills bytes 16 to 19. For example,
         // the third generated id stores 3 there.
         objKey = new byte[OBJECT_KEY_SIZE];
         // Locking here keeps concurrent callers from receiving the same counter value.
         synchronized(_idCounterObject) {
            ObjectKey.setInt(objKey, 16, ++_idCounter);
         }
      } else {
        // The key length is 16 plus the id length; for example, an 8-byte id gives a 24-byte key.
        objKey = new byte[POA_ID_OFFSET + 4 + id.length];
        System.arraycopy(id, 0, objKey, 16, id.length);
      }
      ObjectKey.setInt(objKey, POA_ID_OFFSET, _poaId);
      if (_policies.userAssignedIds())
         _adapter.setObjectKeyPrefix(objKey, 0);
      else
   	     _adapter.setObjectKeyPrefix(objKey);
      return objKey;
   }

   /**
    * Returns true if object key (byte array) is associated with this 
    * POA.
    *
    * @param key  An ObjectKey (byte array)
    *
    * @return true if key contains this POA's id
    */

   final boolean validObjectKey(byte[] key)
   {
      boolean valid = false;
      try {
         valid = (_policies.userAssignedIds() ?
                     _adapter.validPrefix(key, 0) : _adapter.validPrefix(key));
         // The prefix and the POA id must both match. A key too short to read, or any other
         // exception, yields false.
         valid &= (ObjectKey.getInt(key, POA_ID_OFFSET) == _poaId);
      } catch (Exception e) {}
      return valid;
   }

   final org.omg.CORBA.Object createObjectReference(Servant servant, byte[] objKey,
                                   String repid)
   {
      return _adapter.createObjectReference(servant, objKey, repid, this);
   }

}
