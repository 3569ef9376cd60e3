/*
 * Collects the POA policy choices into plain int and short fields. It starts from the standard
 * defaults and overwrites them from a caller's Policy array. It then rejects duplicates, unknown
 * types, out-of-range values and disallowed combinations with InvalidPolicy. The package-level
 * boolean queries read these fields, so POA code can test a model without unwrapping Policy
 * objects. Security policies supply the quality of protection and SSL component that
 * requiresUseOfSSL and getSSLComponent expose. valid repeats the range and combination checks
 * without throwing, and main uses it to print every allowed combination of the seven standard
 * policies.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.GIOP.SSLTaggedComponent;
import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.jbroker.api.security.SecurityPolicy;
import com.syrorio.jbroker.security.SecurityPolicyImpl;
import com.syrorio.jbroker.util.MinorCodes;

import org.omg.CORBA.Policy;
import org.omg.CosTransactions.InvocationPolicy;
import org.omg.CosTransactions.OTSPolicy;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

public class POAPolicies
{
  /**
   * Policy type ids that the array constructor matches against Policy.policy_type(); the first
   * seven follow the PortableServer ids named beside them.
   */
  static final int THREAD_POLICY            = 16; // PortableServer::THREAD_POLICY_ID;
  static final int LIFESPAN_POLICY          = 17; // PortableServer::LIFESPAN_POLICY_ID;
  static final int ID_UNIQUENESS_POLICY     = 18; // PortableServer::ID_UNIQUENESS_POLICY_ID;
  static final int ID_ASSIGNMENT_POLICY     = 19; // PortableServer::ID_ASSIGNMENT_POLICY_ID;
  static final int IMPLICIT_ACTIVATION_POLICY = 20; // PortableServer::IMPLICIT_ACTIVATION_POLICY_ID;
  static final int SERVANT_RETENTION_POLICY = 21; // PortableServer::SERVANT_RETENTION_POLICY_ID;
  static final int REQUEST_PROCESSING_POLICY = 22; // PortableServer::REQUEST_PROCESSING_POLICY_ID;
  static final int OTS_POLICY               = 56; // Transaction::OTS_POLICY;
  static final int INVOCATION_POLICY        = 55; // Transaction::INVOCATION_POLICY;
  static final int SECURITY_POLICY          = 1245839360;
  

  /**
   * Each field holds the int value of its PortableServer enumeration, as produced by
   * value().value(), so from_int can turn it back into the enum object.
   */
  private int _thread_policy, _lifespan_policy, _id_uniq_policy,
      _id_assign_policy, _implicit_act_policy, _servant_ret_policy,
      _request_process_policy;

  /**
   * -1 marks a transaction policy that was not supplied; the OTS/invocation pair check runs only
   * when both were set.
   */
  private short _ots_policy   = -1,
                _inv_policy   = -1;

  /**
   * Set only by a SECURITY_POLICY entry and null otherwise, including when only the CSIv2 policy
   * is given.
   */
  private SecurityPolicyImpl _securityPolicy;
  private SSLTaggedComponent _sslComponent;
  /**
   * Stays NO_PROTECTION unless a security or CSIv2 policy supplies another value; if both are
   * given, the one later in the array wins.
   */
  private QualityOfProtection _qop = QualityOfProtection.NO_PROTECTION;
  /**
   * Filled from POAImpl in both the int and array constructors and read by policies,
   * getPolicyIndex and getPolicy.
   */
  private Policy[] _policyArray;

  /**
   * The two shared instances differ only in implicit activation: the root one allows it and the
   * default one does not.
   */
  public static final POAPolicies DEFAULT_POA_POLICIES = new POAPolicies();
  public static final POAPolicies ROOT_POA_POLICIES = new POAPolicies(true);


  POAPolicies()
  {
      this(false);
  }

  
  POAPolicies(boolean rootPolicy)
  {
      this(ThreadPolicyValue._ORB_CTRL_MODEL,
           LifespanPolicyValue._TRANSIENT,
           IdUniquenessPolicyValue._UNIQUE_ID,
           IdAssignmentPolicyValue._SYSTEM_ID,
           rootPolicy ? ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION
                      : ImplicitActivationPolicyValue._NO_IMPLICIT_ACTIVATION,
           ServantRetentionPolicyValue._RETAIN,
           RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY);

  }


  /**
   * Stores the raw values without checking them, so a caller must use valid to learn whether the
   * combination is allowed.
   */
  public POAPolicies(int thread, int lifespan, int idUniq,
      int idAssign, int implicitAct, int servantRet, int requestProcess)
  {
    _thread_policy = thread;
    _lifespan_policy = lifespan;
    _id_uniq_policy = idUniq;
    _id_assign_policy = idAssign;
    _implicit_act_policy = implicitAct;
    _servant_ret_policy = servantRet;
    _request_process_policy = requestProcess;
    _policyArray = POAImpl.getPolicyArray(this);
  }

  /**
   * Begins with this(), so every policy the array omits keeps its default value; a null array
   * returns after the defaults are set, with none of the checks below.
   */
  POAPolicies(Policy[] policies) throws InvalidPolicy
  {
    this();
    // Assigned before the null return, so it is replaced even when policies is null.
    _policyArray = POAImpl.getAllPolicies(policies);
    if (policies == null)
      return;

    for (int i = 0; i < policies.length; i++)
    {
      Policy p = policies[i];
      // Check for duplicate policy types
      for (int j = i+1; j < policies.length; j++)
        if (p.policy_type() == policies[j].policy_type())
          throw new InvalidPolicy((short)j);

      // Each cast follows the type id, so an entry whose id does not match its Java interface
      // fails with ClassCastException, not InvalidPolicy.
      switch (p.policy_type())
      {
        case THREAD_POLICY:
          _thread_policy = ((ThreadPolicy)p).value().value();
          break;
        case LIFESPAN_POLICY:
          _lifespan_policy = ((LifespanPolicy)p).value().value();
          break;
        case ID_UNIQUENESS_POLICY:
          _id_uniq_policy = ((IdUniquenessPolicy)p).value().value();
          break;
        case ID_ASSIGNMENT_POLICY:
          _id_assign_policy = ((IdAssignmentPolicy)p).value().value();
          break;
        case IMPLICIT_ACTIVATION_POLICY:
          _implicit_act_policy =((ImplicitActivationPolicy)p).value().value();
          break;
        case SERVANT_RETENTION_POLICY:
          _servant_ret_policy = ((ServantRetentionPolicy)p).value().value();
          break;
        case REQUEST_PROCESSING_POLICY:
          _request_process_policy =((RequestProcessingPolicy)p).value().value();
          break;
        case OTS_POLICY:
          // OTSPolicy and InvocationPolicy values are shorts, stored as they are and checked as a
          // pair after the loop.
          _ots_policy = ((OTSPolicy)p).value();
          break;
        case INVOCATION_POLICY:
          _inv_policy = ((InvocationPolicy)p).value();
          break;
        case SECURITY_POLICY:
          readSecurityPolicy((SecurityPolicyImpl)p);
          break;
        case 1245839361:
          // CSIv2 security policy
          com.syrorio.jbroker.security.CSIv2.SecurityPolicyImpl sp = (com.syrorio.jbroker.security.CSIv2.SecurityPolicyImpl)p;
          // Only the transport part is read; with no transport info, _qop keeps whatever an
          // earlier entry set.
          if (sp.getTransportInfo() != null)
            _qop = sp.getTransportInfo().getQualityOfProtection();
          break;  
        default:
          // An unknown type is rejected with its own index; types that
          // MinorCodes.isNativeMinorCode accepts fall through and are ignored.
          if (!MinorCodes.isNativeMinorCode(p.policy_type()))
          {
            throw new InvalidPolicy((short)i);
          }  
      }
    }

    // check that the int values are valid policy values
    try
    {
        // from_int throws for a value outside its enumeration, and any such failure is reported as
        // InvalidPolicy with no index.
        ThreadPolicyValue.from_int (_thread_policy);
        LifespanPolicyValue.from_int (_lifespan_policy);
        IdUniquenessPolicyValue.from_int (_id_uniq_policy);
        IdAssignmentPolicyValue.from_int (_id_assign_policy);
        ImplicitActivationPolicyValue.from_int (_implicit_act_policy);
        ServantRetentionPolicyValue.from_int (_servant_ret_policy);
        RequestProcessingPolicyValue.from_int (_request_process_policy);
    }
    catch (Exception ain)
    {
        throw new InvalidPolicy ();
    }

    // check non default policy combinations

    // active object map only requires servants to be retained
    if ((useObjectMapOnly() && !retainServants()) ||
        // default servant requires multiple ids
        (useDefaultServant() && !multipleIds()) ||
        // non retained servants require a default servant or servant manager
        (noRetainServants() && !useDefaultServant() && !useServantManager()) ||
        // system assigned id and servants required to implement implicit activation
        (implicitActivation() && (!systemAssignedIds() || !retainServants())))
    {
        // Example: supplying only NON_RETAIN leaves request processing at its default
        // USE_ACTIVE_OBJECT_MAP_ONLY, so the first rule fails. The exception carries no index
        // because no single entry is to blame.
        throw new InvalidPolicy ();
    }

    // The pair is checked only when both transaction policies were supplied; either one alone is
    // accepted.
    if (_ots_policy != -1 && _inv_policy != -1)
    {
        boolean invalid = false;
        // these OTS / invocation policy combinations are not allowed
        if (_ots_policy == 2 &&
          (_inv_policy == 0 ||
           _inv_policy == 2))
        {
            invalid = true;
        }

        if (_ots_policy == 3 &&
          (_inv_policy == 0 ||
           _inv_policy == 2))
        {
            invalid = true;
        }

        // throw exception if we have bad ots / inv combination
        if (invalid)
        {
            // The index reported is the position of the OTS policy within _policyArray, found by a
            // fresh search.
            for (int j = 0; j < _policyArray.length; j++)
            {
                if (_policyArray[j].policy_type() == OTS_POLICY)
                  throw new InvalidPolicy((short)j);
            }
        }
    }
  }


  /**
   * Returns the stored array itself, so changes a caller makes to its elements show here too.
   */
  Policy[] policies()
  {
      return _policyArray;
  }


  /**
   * Linear search by type. Unlike getPolicy, it treats a missing type as impossible and raises
   * Error, so callers must ask only for types present in _policyArray.
   */
  int getPolicyIndex(int type)
  {
      for (int i = 0; i < _policyArray.length; i++)
      {
          if (_policyArray[i].policy_type() == type)
              return i;
      }

      throw new Error("not expected");
  }

  
  /**
   * Returns the first entry with the given type, or null when none is present.
   */
  Policy getPolicy(int type)
  {
      for (int i = 0; i < _policyArray.length; i++)
      {
          if (_policyArray[i].policy_type() == type)
              return _policyArray[i];
      }

      return null;
  }


  /**
   * Takes the quality of protection and the SSL component from the same policy, so
   * requiresUseOfSSL and getSSLComponent stay consistent with it.
   */
  private void readSecurityPolicy(SecurityPolicyImpl p)
  {
    _securityPolicy = p;
    _qop = _securityPolicy.getQualityOfProtection();
    _sslComponent = _securityPolicy.getSSLTaggedComponent();
  }


  /**
   * Repeats the range and combination checks of the array constructor but reports failure as
   * false; it does not examine duplicates or the OTS/invocation pair. The inner InvalidPolicy
   * throws exist only to reach the outer catch.
   */
  public boolean valid ()
  {
    try
    {
      try
      {
          ThreadPolicyValue.from_int (_thread_policy);
          LifespanPolicyValue.from_int (_lifespan_policy);
          IdUniquenessPolicyValue.from_int (_id_uniq_policy);
          IdAssignmentPolicyValue.from_int (_id_assign_policy);
          ImplicitActivationPolicyValue.from_int (_implicit_act_policy);
          ServantRetentionPolicyValue.from_int (_servant_ret_policy);
          RequestProcessingPolicyValue.from_int (_request_process_policy);
      }
      catch (Exception ain)
      {
          throw new InvalidPolicy ();
      }

      // check non default policy combinations

      // active object map only requires servants to be retained
      if ((useObjectMapOnly() && !retainServants()) ||
          // default servant requires multiple ids
          (useDefaultServant() && !multipleIds()) ||
          // non retained servants require a default servant or servant manager
          (noRetainServants() && !useDefaultServant() && !useServantManager()) ||
          // system assigned id and servants required to implement implicit activation
          (implicitActivation() && (!systemAssignedIds() || !retainServants())))
      {
          throw new InvalidPolicy ();
      }

    return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }


  /**
   * Each getter converts its stored int back into the enum object, so from_int throws here if the
   * public constructor was given an out-of-range value.
   */
  ThreadPolicyValue getThreadPolicyValue ()
  {
      return ThreadPolicyValue.from_int (_thread_policy);
  }

  LifespanPolicyValue getLifespanPolicyValue ()
  {
      return LifespanPolicyValue.from_int (_lifespan_policy);
  }

  IdUniquenessPolicyValue getIdUniquenessPolicyValue ()
  {
      return IdUniquenessPolicyValue.from_int (_id_uniq_policy);
  }

  IdAssignmentPolicyValue getIdAssignmentPolicyValue ()
  {
      return IdAssignmentPolicyValue.from_int (_id_assign_policy);
  }

  ImplicitActivationPolicyValue getImplicitActivationPolicyValue ()
  {
      return ImplicitActivationPolicyValue.from_int (_implicit_act_policy);
  }

  ServantRetentionPolicyValue getServantRetentionPolicyValue ()
  {
      return ServantRetentionPolicyValue.from_int (_servant_ret_policy);
  }

  RequestProcessingPolicyValue getRequestProcessingPolicyValue ()
  {
      return RequestProcessingPolicyValue.from_int (_request_process_policy);
  }


  /**
   * Null unless a SECURITY_POLICY entry was read.
   */
  SecurityPolicy getSecurityPolicy()
  {
    return _securityPolicy;
  }


  // Native quering policies

  final boolean orbControlledThreadModel()
      { return _thread_policy == ThreadPolicyValue._ORB_CTRL_MODEL; }

  /**
   * Each query compares against a single enum constant, so a value outside the enumeration makes
   * both queries of a pair false.
   */
  final boolean singleThreadModel()
      { return _thread_policy == ThreadPolicyValue._SINGLE_THREAD_MODEL; }


  final boolean transientLifespan()
      { return _lifespan_policy == LifespanPolicyValue._TRANSIENT; }

  final boolean persistentLifespan()
      { return _lifespan_policy == LifespanPolicyValue._PERSISTENT; }


  final boolean uniqueId()
      { return _id_uniq_policy == IdUniquenessPolicyValue._UNIQUE_ID; }

  final boolean multipleIds()
      { return _id_uniq_policy == IdUniquenessPolicyValue._MULTIPLE_ID; }

  
  final boolean userAssignedIds()
      { return _id_assign_policy == IdAssignmentPolicyValue._USER_ID; }

  final boolean systemAssignedIds()
      { return _id_assign_policy == IdAssignmentPolicyValue._SYSTEM_ID; }


  final boolean implicitActivation()
      { return _implicit_act_policy == ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION; }

  final boolean noImplicitActivation()
      { return _implicit_act_policy == ImplicitActivationPolicyValue._NO_IMPLICIT_ACTIVATION; }

 
  final boolean retainServants()
      { return _servant_ret_policy == ServantRetentionPolicyValue._RETAIN; }

  final boolean noRetainServants()
      { return _servant_ret_policy == ServantRetentionPolicyValue._NON_RETAIN; }


  final boolean useObjectMapOnly()
      { return _request_process_policy == RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY; }

  final boolean useDefaultServant()
      { return _request_process_policy == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT; }

  final boolean useServantManager()
      { return _request_process_policy == RequestProcessingPolicyValue._USE_SERVANT_MANAGER; }


  /**
   * True when any supplied security or CSIv2 policy set a quality of protection other than
   * NO_PROTECTION, even if no SSL component was set.
   */
  final boolean requiresUseOfSSL()
    { return _qop != QualityOfProtection.NO_PROTECTION; }
  
  final SSLTaggedComponent getSSLComponent()
    { return _sslComponent; }  


  /**
   * Lists the seven raw ints in constructor order; for example, the default policies print as 0,
   * 0, 0, 1, 1, 0, 0.
   */
  public String toString ()
  {
      return new StringBuffer ()
                   .append (_thread_policy)
                   .append (", ")
                   .append (_lifespan_policy)
                   .append (", ")
                   .append (_id_uniq_policy)
                   .append (", ")
                   .append (_id_assign_policy)
                   .append (", ")
                   .append (_implicit_act_policy)
                   .append (", ")
                   .append (_servant_ret_policy)
                   .append (", ")
                   .append (_request_process_policy)
                   .toString ();
  }


  /**
   * Loops from the first to the last constant of each enumeration, which works because the
   * constants are consecutive ints. Two values each for six policies and three for request
   * processing give 192 candidates, and only those that valid accepts are printed.
   */
  public static void main(String[] args)
  {
    for (int thread = ThreadPolicyValue._ORB_CTRL_MODEL; thread <= ThreadPolicyValue._SINGLE_THREAD_MODEL; thread++)
    {
      for (int lifespan = LifespanPolicyValue._TRANSIENT; lifespan <= LifespanPolicyValue._PERSISTENT; lifespan++)
      {
        for (int id_uniq = IdUniquenessPolicyValue._UNIQUE_ID; id_uniq <= IdUniquenessPolicyValue._MULTIPLE_ID; id_uniq++)
        {
          for (int id_assign = IdAssignmentPolicyValue._USER_ID; id_assign <= IdAssignmentPolicyValue._SYSTEM_ID; id_assign++)
          {
            for (int implicitActivation = ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION; implicitActivation <= ImplicitActivationPolicyValue._NO_IMPLICIT_ACTIVATION; implicitActivation++)
            {
              for (int servant_ret = ServantRetentionPolicyValue._RETAIN; servant_ret <= ServantRetentionPolicyValue._NON_RETAIN; servant_ret++)
              {
                for (int request_process = RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY; request_process <= RequestProcessingPolicyValue._USE_SERVANT_MANAGER; request_process++)
                {
                  // Each candidate goes through the unchecked int constructor, so valid alone
                  // decides whether it is printed.
                  POAPolicies p = new POAPolicies(thread, lifespan, id_uniq, id_assign, implicitActivation, servant_ret, request_process);
                  if (p.valid()) System.out.println(p);
                }
              }
            }
          }
        }
      }
    }
  }
}
