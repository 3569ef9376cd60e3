/*
 * Adds transaction components to the profile of each new object reference. The OTS policy
 * component is added when the adapter's policies carry one; otherwise the FORBIDS component is
 * added whenever a transaction service is present. The invocation policy component is added when
 * given. The presence check resolves the identification object from the ORB and caches it once
 * found.
 */
package com.syrorio.jbroker.transaction;

import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.interceptor.IORInterceptor;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.Policy;

/**
 * adds the requested OTS and invocation policy components to the profile,
 * or a FORBIDS component by default when a transaction service is registered
 */
public class TransactionIORInterceptor
  implements IORInterceptor
{
  private static final boolean _debug = false;

  private final ORB _orb;
  /**
   * Built once in the constructor and shared by every reference that gets the default.
   */
  private final TaggedComponent _forbids;
  
  private TSIdentificationImpl _tsIdent;

  public TransactionIORInterceptor(ORB orb)
  {
    _orb = orb;
    // tag 31 (OTS policy) with value FORBIDS (2)
    _forbids = 
      TaggedComponent.getShortComponent(
        orb,
        31,
        (short)2);
  }
  public boolean isJTSRegistered()
  {
    // The lookup is repeated on each call until it succeeds. A failed lookup is ignored and counts
    // as not registered.
    if (_tsIdent == null) {
    	try {
    		_tsIdent = (TSIdentificationImpl)_orb.resolve_initial_references("TSIdentification");
    	} catch (Exception e) {}
	}
    return _tsIdent == null ? false : (_tsIdent.getTransactionService() != null);
  }

  public void interceptCreate(IOR ior, Object adapter, Policy[] policies)
  {
    // With a null policy array nothing is added, not even the FORBIDS default.
    if (policies != null)
    {
      TSIdentificationService.OTSPolicyImpl ots =
        (TSIdentificationService.OTSPolicyImpl)PolicyImplBase.findPolicy(policies,56);

      // An explicit OTS policy takes the place of the default, so at most one tag 31 component is
      // added per call.
      if (ots != null)
      {
        ior.getIOPProfile().addComponent(ots.getTaggedComponent());
      } else if (isJTSRegistered())
      {
        // default
        ior.getIOPProfile().addComponent(_forbids);
      }

      TSIdentificationService.InvPolicyImpl inv =
        (TSIdentificationService.InvPolicyImpl)PolicyImplBase.findPolicy(policies,55);

      if (inv != null)
      {
        ior.getIOPProfile().addComponent(inv.getTaggedComponent());
      }
    }
  }
}
