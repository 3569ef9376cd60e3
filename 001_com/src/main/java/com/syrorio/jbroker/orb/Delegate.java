/*
 * Base client delegate holding the ORB and the stub it is bound to; subclasses supply the IOR and
 * quality of service. The shared operations here build on those: equivalence and codebase read
 * getIOR, and request creation and orb() use the stored ORB.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ObjectImpl;

public abstract class Delegate extends org.omg.CORBA_2_3.portable.Delegate {
   protected ORB _orb;
   protected ObjectImpl _objref;

   public abstract void setQOS(QualityOfService qos);
   public abstract QualityOfService getQOS();
   public abstract void setIOR(IOR ior);
   public abstract IOR getIOR();
   public abstract IOR getLocatedIOR();
   /**
    * setORB must be called before orb() or the request methods, which read _orb.
    */
   public void setORB(ORB orb){
       _orb = orb;
   }

   /**
    * Set the objref to which this delegate is bound.
    *
    * @param objref ObjectImpl, the object to which this delegate is bound.
    */
   public void setObjref(ObjectImpl objref) {
        this._objref = objref;
   }

   /**
    * Get the objref to which this delegate is bound.
    *
    * @return ObjectImpl, the object to which this delegate is bound.
    */
   public ObjectImpl getObjref() {
        return this._objref;
   }

   /**
    * Return null by default.
    */
   public ClientEndPoint getClientEndPoint()
   {
      return null;
   }

   public abstract boolean isTransactional(ObjectImpl self);
   public short getOTSPolicy(ObjectImpl self)
   {
      return 0;
   }

   /**
    * Final, so every subclass returns the same reference with no counting, and release below does
    * nothing.
    */
   public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
   {
      return self;
   }

   public final void release(org.omg.CORBA.Object self)
   {
   }

   public boolean non_existent(org.omg.CORBA.Object self)
   {
      return false;
   }

   public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) 
   {
      return _orb;
   }

   public int hash(org.omg.CORBA.Object self, int maximum) 
   {
      // Uses this delegate's own hashCode(), not the IOR's; for example, hashCode 103 with maximum
      // 10 gives 3.
      return hashCode() % maximum;
   }

   public String get_codebase(org.omg.CORBA.Object self) 
   {
      IOR ior = getIOR();
      return ior.getCodeBase();
   }

   public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) 
   {
      boolean equivalent = false;
      if (other != null && other instanceof ObjectImpl)
      {
         IOR src = getIOR();
         // The other reference's delegate is looked up through the ORB, and the two are equivalent
         // only when their IORs are equal.
         IOR tgt = _orb.getDelegate((ObjectImpl)other).getIOR();
         equivalent = src.equals(tgt);
      }
      return equivalent;
   }

   public Request request(org.omg.CORBA.Object self, String op)
   {
      return new RequestImpl(_orb, self, op);
   }

   public Request create_request(org.omg.CORBA.Object self, Context ctx,
                                 String op, NVList params,
                                 NamedValue result)
   {

      // This form has no exception list or context list, so both are passed as null.
      return  new RequestImpl(_orb, self, op, params, result, null, null, ctx);
   }
   
   public Request create_request(org.omg.CORBA.Object self, Context ctx,
                                 String op, NVList params,
                                 NamedValue returns,
                                 ExceptionList exceptions, 
                                 ContextList ctxList)
   {

      return  new RequestImpl(_orb, self, op, params, returns, exceptions, ctxList, ctx);
   }

   public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
   {
      // no interface repository support

      return null;
   }   
}
