/*
 * Stands in for the delegate of an object whose Tie is not connected. Nearly every operation
 * throws one shared BAD_OPERATION. The exceptions are is_local, which answers false, and
 * getObjref, which returns the stub when one was given. Duplicate and release are final in
 * Delegate, so they keep returning the object and doing nothing.
 */
package com.syrorio.jbroker.orb;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Delegate for an object with a Tie that is not connected.
 * Almost every operation throws BAD_OPERATION.
 */
public class DummyDelegate extends Delegate
{
   private Tie _tie;
   private Stub _stub;

   /**
    * This exception is built once when the class is loaded and is thrown by every rejecting
    * method, so all callers catch the same instance.
    */
   private static final BAD_OPERATION _bad_operation = 
                         new BAD_OPERATION("object not connected");

   /**
    * With only a Tie, the stub is null, so getObjref will throw.
    */
   public DummyDelegate(Tie tie) {   this(null, tie); }

   public DummyDelegate(Stub stub, Tie tie) {
        _tie = tie;
        _stub = stub;
   }

   public Stub getStub() { return _stub; }

   public Tie getTie() {   return _tie; }

   public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {   
       throw _bad_operation;  
   }
    public boolean is_a(org.omg.CORBA.Object self, String id) {   
         throw _bad_operation;  
    }
    public boolean non_existent(org.omg.CORBA.Object self) {   
         throw _bad_operation;  
    }
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {   
         throw _bad_operation;  
    }
    public int hash(org.omg.CORBA.Object self, int max) {   
         throw _bad_operation;  
    }
    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String op) {  
         throw _bad_operation;  
    }
    public Request create_request(org.omg.CORBA.Object self,
                                   org.omg.CORBA.Context ctx,
                                   String operation,
                                   NVList arg_list,
                                   org.omg.CORBA.NamedValue result)
    {    
         throw _bad_operation;  
    }
    public Request create_request(org.omg.CORBA.Object self,
                                  org.omg.CORBA.Context ctx,
                                  String operation,
                                  NVList arg_list,
                                  org.omg.CORBA.NamedValue result,
                                  org.omg.CORBA.ExceptionList exclist,
                                  org.omg.CORBA.ContextList ctxlist)
    {   
         throw _bad_operation;  
    }
    /**
     * orb() throws here, unlike the base class, since setORB refuses and no ORB is ever stored.
     */
    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {   
       throw _bad_operation;  
    }
    public org.omg.CORBA.Policy get_policy(org.omg.CORBA.Object self,int type) 
    {   
         throw _bad_operation;  
    }
    public org.omg.CORBA.DomainManager[] get_domain_managers(org.omg.CORBA.Object self) {  
     throw _bad_operation;  
    }
    public org.omg.CORBA.Object set_policy_override(org.omg.CORBA.Object self, org.omg.CORBA.Policy[] policies, org.omg.CORBA.SetOverrideType spt) {   
         throw _bad_operation;  
    }

   // never reported as local
   public boolean is_local(org.omg.CORBA.Object self) {   
        // Answers false instead of throwing, so callers can test whether an unconnected object is
        // local without catching an exception.
        return false;
   }
   public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self, String s, Class c) {  
    throw _bad_operation;  
   }
   public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject servantobject) {   
    throw _bad_operation;  
   }
   public org.omg.CORBA.portable.OutputStream request( org.omg.CORBA.Object self, String method,boolean b)
    {   
         throw _bad_operation;  
    }
   /**
    * Rejects the call without reading the output stream, so the stub gets BAD_OPERATION rather
    * than a reply.
    */
   public org.omg.CORBA.portable.InputStream invoke( org.omg.CORBA.Object self, org.omg.CORBA.portable.OutputStream os)
            throws ApplicationException, RemarshalException
   {
    throw _bad_operation;  
   }

   public void releaseReply(org.omg.CORBA.Object self, org.omg.CORBA.portable.InputStream is)
                                                    
   {
       throw _bad_operation; 
   } 
   public String get_codebase(org.omg.CORBA.Object self) {   
        throw _bad_operation;  
   }

   /**
    * The QOS and IOR accessors throw, so DelegateFactory.create, which calls setQOS and setORB,
    * cannot build this delegate; it is made only through its constructors.
    */
   public QualityOfService getQOS() { throw _bad_operation; }
   public void setQOS(QualityOfService qos) { throw _bad_operation; }
   public IOR getLocatedIOR() { throw _bad_operation; }
   public IOR getIOR() { throw _bad_operation; }
   public void setIOR(IOR ior) { throw _bad_operation; }

   public boolean isTransactional(ObjectImpl self)
   {
      throw _bad_operation;
   }

   public ClientEndPoint getClientEndPoint()
   {
      throw _bad_operation;
   }

   /**
    * Binding is fixed at construction: setObjref always throws, and getObjref gives back the stub
    * passed in or throws when there is none.
    */
   public void setObjref(ObjectImpl objref) { throw _bad_operation; }
   public ObjectImpl getObjref() { 
        if(_stub != null){
           return _stub;
        }
        throw _bad_operation; 
   }

   /**
    * Setting the ORB is not supported.
    */
   public void setORB(ORB orb) {  throw _bad_operation; }
}
