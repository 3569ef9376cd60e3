package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.multicast.MOPProfile;

import org.omg.CORBA.INTERNAL;

/**
 * Chooses the delegate class for a reference from the quality-of-service id carried in its object
 * key.
 */
public class DelegateFactory {
   protected ORB _orb;

   /**
    * Initialize the factory.  The ORB object
    * must be set.
    */
   public DelegateFactory(ORB orb)
   {
      _orb = orb;
   }

   /**
    * Creates a new object delegate based on the quality of
    * service codes associated with the IOR passed in.
    *
    * @param ior IOR, the reference describing the object.
    */
   public Delegate create(IOR ior)
   {
      byte [] key = null;

      IOPProfile profile = ior.getIOPProfile();

      // The IIOP profile key is preferred. The multicast profile is consulted only when there is
      // no IIOP profile, and the key stays null if neither exists.
      if(profile != null)
      {
         key = profile.objectKey();
      }
      else if(key == null)
      {
          MOPProfile mprofile = ior.getMOPProfile();
          if (mprofile != null)
             key = mprofile.objectKey();
      }

      return create(key);
   }

   /**
    * Creates a new object delegate based on the quality of
    * service codes associated with the object key passed in.
    *
    * @param key byte[], the object key.
    */
   public Delegate create(byte [] key)
   {
      int qosId;
      // Bootstrap and foreign keys carry no QoS id of their own, so fixed ids are used. All other
      // keys hold their id inside the key.
      if (ObjectKey.isBootstrapKey(key))
         // bootstrap keys use quality of service 1
         qosId = 1;
      else if(ObjectKey.isForeign(key))
         // foreign keys use quality of service 0
         qosId = 0;
      else
         qosId = ObjectKey.getQosId(key);

      QualityOfService qos = (QualityOfService)_orb.getQosRegistry().get(qosId);

      // A QoS id missing from the ORB's registry is reported as INTERNAL.
      if(qos == null)
      {
         throw new INTERNAL("unknown quality of service: " + qosId);
      }

      // initialize the new delegate.  

      Delegate delegate = null;

      try
      {
         // Every reference gets a fresh instance of the delegate class registered for its QoS.
         delegate = (Delegate)qos.delegateClass().newInstance();
      }
      catch(Exception e)
      {
         // report the failure with its cause.
         throw (INTERNAL)new INTERNAL("cannot create delegate for quality of service: " + qosId).initCause(e);
      }

      delegate.setQOS(qos);
      delegate.setORB(_orb);

      return delegate;
   }
}
