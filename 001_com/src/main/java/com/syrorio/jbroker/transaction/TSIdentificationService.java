/*
 * Sets up transaction support for an ORB. It registers itself as the ORB's policy factory,
 * publishes the identification object, and then starts the configured transaction manager, in that
 * order. It builds OTS and invocation policy objects from an Any holding a short, and rejects
 * other types or out-of-range values with PolicyError reason 3. Each policy lazily builds and
 * caches the tagged component that the IOR interceptor adds to new object references.
 */
package com.syrorio.jbroker.transaction;

import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBService;
import com.syrorio.jbroker.orb.PolicyFactory;
import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.Any;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.TCKind;
import org.omg.CosTransactions.InvocationPolicy;
import org.omg.CosTransactions.OTSPolicy;

public class TSIdentificationService
  extends ORBService
  implements PolicyFactory
{
  public TSIdentificationService(ORB orb)
  {
    super(orb,"TSIdentService");

    // Registering here sends later policy creation for the transaction policy types to this
    // factory.
    orb.registerPolicyFactory(this);
    
    TSIdentificationImpl tsi = new TSIdentificationImpl(orb);
    publishObject("TSIdentification",tsi);
    // initializeTM runs after publishing, so the object is already registered under its name when
    // the transaction manager starts.
    tsi.initializeTM();
  }

  public Policy create_policy(int type, Any value) throws PolicyError
  {
    PolicyImplBase policy = null;

    switch (type)
    {
      // invocation policy type
      case 55 :
        policy = new InvPolicyImpl(value);
        break;
      // OTS policy type
      case 56 :
        policy = new OTSPolicyImpl(value);
        break;
    }

    // Any type number other than 55 or 56 returns null rather than throwing.
    return policy;
  }

  static class OTSPolicyImpl
    extends PolicyImplBase
    implements OTSPolicy
  {
    short _value;
    TaggedComponent _component;

    OTSPolicyImpl(Any value) throws PolicyError
    {
      super(56);

      // The type code is checked before extraction, so an Any holding, for example, a long is
      // rejected with PolicyError rather than left to fail in extract_short.
      if (value.type().kind().value() != TCKind._tk_short)
        throw new PolicyError("ots policy value is not a short",(short)3);

      // For example, 2 is accepted and is later encoded in the tag 31 component, while 0 or 4 is
      // rejected.
      _value = value.extract_short();

      // REQUIRES (1) .. ADAPTS (3)
      if (_value < 1 || _value > 3)
        throw new PolicyError("ots policy value out of range",(short)3);
    }

    public short value()
    {
      return _value;
    }

    public TaggedComponent getTaggedComponent()
    {
      // The first caller builds the component under the instance lock, and the inner recheck stops
      // two threads from both building it. Later callers return the cached component without
      // locking.
      if (_component == null)
      {
        synchronized(this)
        {
          if (_component == null)
            // tag 31: OTS policy component
            _component = TaggedComponent.getShortComponent(
              null,
              31,
              _value);
        }
      }

      return _component;
    }
  }

  static class InvPolicyImpl
    extends PolicyImplBase
    implements InvocationPolicy
  {
    short _value;
    TaggedComponent _component;

    InvPolicyImpl(Any value) throws PolicyError
    {
      super(55);

      if (value.type().kind().value() != TCKind._tk_short)
        throw new PolicyError("invocation policy value is not a short",(short)3);

      // For example, 0 is accepted, while 3 or -1 is rejected.
      _value = value.extract_short();

      // EITHER (0) .. UNSHARED (2)
      if (_value < 0 || _value > 2)
        throw new PolicyError("invocation policy value out of range",(short)3);
    }

    public short value()
    { return _value;
    }

    public TaggedComponent getTaggedComponent()
    {
      // Same lazy caching as the OTS policy, with tag 32 and the invocation value.
      if (_component == null)
      {
        synchronized(this)
        {
          if (_component == null)
            // tag 32: invocation policy component
            _component = TaggedComponent.getShortComponent(
              null,
              32,
              _value);
        }
      }

      return _component;
    }
  }

}
