/*
 * Carries transaction contexts in service context 0 across the four request and reply hooks. On
 * the client, a remote request to a transactional object gets the service's encoded context, and a
 * reply's context is removed and handed back with any ORB exception. On the server, an incoming
 * context is checked against the target's OTS policy and given to the service before dispatch. The
 * reply's context entry is then replaced with the service's new encoding. The service is found
 * lazily through the identification object; with no service, the hooks do nothing except the
 * server-side REQUIRES check.
 */
package com.syrorio.jbroker.transaction;

import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.GIOP.ReplyHeader;
import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.GIOP.ServiceContext;
import com.syrorio.jbroker.GIOP.ServiceContextList;
import com.syrorio.jbroker.api.transaction.TransactionService;
import com.syrorio.jbroker.interceptor.PostReplyInterceptor;
import com.syrorio.jbroker.interceptor.PostRequestInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PolicyImplBase;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedExceptionAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.OTSPolicy;

/**
 * this interceptor has access to the TransactionService and can behave
 * differently given the cases
 */
public class TransactionInterceptor
  implements
    PreRequestInterceptor,
    PostRequestInterceptor,
    PreReplyInterceptor,
    PostReplyInterceptor
{
  private final ORB    _orb;
  private final Object _capability;

  /**
   * Cached once found; while null, each call looks it up again.
   */
  private TSIdentificationImpl _txIdentification;

  public TransactionInterceptor(ORB orb,Object capability)
  {
    _orb        = orb;
    _capability = capability;
  }

  /**
   * Resolved lazily with privileges, from the ORB's local references only: the service is always
   * local, and a remote lookup (on an ORB without one, like ORBLite, at every request) would run a
   * nested request while a reply is being built. A failed lookup is printed and retried on the
   * next call, and null means transactions are unsupported.
   */
  protected final TransactionService getTransactionService()
  {
    if (_txIdentification == null)
    {
      try {
        _txIdentification = (TSIdentificationImpl)AccessController.doPrivileged(
          new PrivilegedExceptionAction()
          {
            public Object _run() throws Exception {
              return _orb.resolve_local_initial_references("TSIdentification");
            }
          });
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    // A found identification object can still return null when no service has been configured or
    // identified.
    if (_txIdentification == null) return null;
    return _txIdentification.getTransactionService();
  }

  // service context id 0 carries the transaction context;
  // OTS policy values: 1 = REQUIRES, 2 = FORBIDS
  public void interceptPreRequest(
    RequestHeader header,
    boolean remote,
    ObjectImpl obj)
  {
    TransactionService txService = getTransactionService();
    // A context is only propagated on a remote call, and only when a service exists.
    if (txService == null || !remote) return;

    Delegate delegate = (Delegate)obj._get_delegate();
    // A non-transactional target gets no context and no REQUIRES check.
    if (!delegate.isTransactional(obj)) return;

    OutputEncapsulation out = new OutputEncapsulation(_orb,512);
    // Comparing offsets shows whether the service wrote anything; an unchanged offset means there
    // is no context to send.
    int mark = out.get_offset();
    txService.sendingRequest(header.requestId(),out);

    if (mark != out.get_offset())
    {
      ServiceContextList serviceContexts = header.serviceContextList();

      if (serviceContexts == null)
      {
        // A header without a list gets a new one attached so the context has a place to go.
        serviceContexts = new ServiceContextList();
        header.serviceContextList(serviceContexts);
      }
      serviceContexts.add(new ServiceContext(0,out.getBytes()));
    }
    else if (delegate.getOTSPolicy(obj) == 1) {
      // The OTS policy matters only when nothing was written: a REQUIRES target with no context
      // fails before sending, marked COMPLETED_NO.
      throw new TRANSACTION_REQUIRED("OTSPolicy=REQUIRES",0,CompletionStatus.COMPLETED_NO);
    }
  }

  public void interceptPostRequest(
    ReplyHeader reply,
    Exception orbException)
  {
    ServiceContextList serviceContexts = reply.serviceContextList();
    // A reply with no list, no service, or no context 0 returns without calling the service.
    if (serviceContexts == null) return;

    TransactionService txService = getTransactionService();
    if (txService == null) return;

    ServiceContext txContext = serviceContexts.removeContextWithId(0);
    if (txContext == null) return;

    InputEncapsulation in = new InputEncapsulation(_orb,txContext.data());
    // Passing orbException lets the service see the received context together with a failed call.
    txService.receivedReply(reply.requestId(),in,orbException);
  }

  public void interceptPreReply(
    RequestHeader request,
    Policy[] policies)
  {
    // required is cleared only when a service exists and context 0 is present. A missing list,
    // service or context all count as no transaction. For example, a REQUIRES target receiving a
    // request with no service contexts gets TRANSACTION_REQUIRED.
    boolean required = true;
    ServiceContextList serviceContexts = request.serviceContextList();
    OTSPolicy otsPolicy = (OTSPolicy)PolicyImplBase.findPolicy(policies,56);

    if (serviceContexts != null)
    {
      TransactionService txService =
        getTransactionService();

      if (txService != null)
      {
        ServiceContext txContext =
          serviceContexts.getContextWithId(0);

        if (txContext != null)
        {
          required = false;

          // FORBIDS is checked before receivedRequest, so a rejected request with a context is
          // never passed to the service.
          if (checkOTSPolicyValue(otsPolicy,2)) {
            throw new INVALID_TRANSACTION("OTSPolicy=FORBIDS",0,CompletionStatus.COMPLETED_NO);
          }

          InputEncapsulation in = new InputEncapsulation(_orb,txContext.data());
          txService.receivedRequest(request.requestId(),in);
        }
      }
    }

    if (required && checkOTSPolicyValue(otsPolicy,1)) {
      throw new TRANSACTION_REQUIRED("OTSPolicy=REQUIRES",0,CompletionStatus.COMPLETED_NO);
    }
  }

  private static boolean checkOTSPolicyValue(OTSPolicy policy,int mustBeValue)
  {
    // A null policy matches no value, so a target without an OTS policy accepts requests with or
    // without a context.
    return policy != null && policy.value() == mustBeValue;
  }

  public void interceptPostReply(
    ReplyHeader reply,
    SystemException orbException)
  {
    ServiceContextList serviceContexts = reply.serviceContextList();
    if (serviceContexts == null) return;

    TransactionService txService = getTransactionService();
    if (txService == null) return;

    // Only a reply list that already holds context 0 gets a new one; the existing entry is removed
    // and replaced by the service's fresh encoding.
    ServiceContext txContext = serviceContexts.removeContextWithId(0);
    if (txContext == null) return;

    OutputEncapsulation out = new OutputEncapsulation(_orb,512);
    txService.sendingReply(reply.requestId(),out);

    // Unlike the request side, the entry is added even if the service wrote nothing into the
    // encapsulation.
    serviceContexts.add(new ServiceContext(0,out.getBytes()));
  }
}
