/*
 * Implements the server-side skeleton for the naming context: it turns an incoming request (an
 * operation name plus a marshaled argument stream) into a call on the NamingContextOperations
 * method that a concrete subclass supplies. _invoke looks the name up in the static methodTable,
 * reads the arguments in wire order, calls the method, and writes either a normal reply with the
 * results or an exception reply. _all_interfaces reports the repository ids this servant answers
 * to. The table and the type ids are fixed at class load and are only read afterwards.
 */
package com.syrorio.jbroker.api.naming;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddressHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.CannotProceedHelper;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.InvalidNameHelper;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotEmptyHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Left abstract: a subclass must implement every NamingContextOperations method, while this class
 * supplies only request dispatch and type information.
 */
public abstract class NamingContextPOA extends Servant implements NamingContextOperations, InvokeHandler
{
  // Methods

  public NamingContext _this() { return NamingContextHelper.narrow( _this_object() ); }
  /**
   * Same as _this(), but hands the given ORB to _this_object(orb).
   */
  public NamingContext _this(ORB orb) { return NamingContextHelper.narrow( _this_object(orb) ); }

  /**
   * Maps each wire operation name to the case label in _invoke's switch. The numbers have no
   * meaning beyond that, so a new operation needs both a table entry and a matching case.
   */
  private static final Map methodTable = new HashMap();
  /**
   * Runs once at class initialisation, before any request can reach _invoke.
   */
  static
  {
    methodTable.put( "bind",              new Integer( 0) );
    methodTable.put( "bind_context",      new Integer( 1) );
    methodTable.put( "rebind",            new Integer( 2) );
    methodTable.put( "rebind_context",    new Integer( 3) );
    methodTable.put( "resolve",           new Integer( 4) );
    methodTable.put( "unbind",            new Integer( 5) );
    methodTable.put( "list",              new Integer( 6) );
    methodTable.put( "new_context",       new Integer( 7) );
    methodTable.put( "bind_new_context",  new Integer( 8) );
    methodTable.put( "destroy",           new Integer( 9) );

    // NamingContextExt operations, dispatched the same way as the base operations.
    methodTable.put( "to_string",         new Integer(10) );
    methodTable.put( "to_name",           new Integer(11) );
    methodTable.put( "to_url",            new Integer(12) );
    methodTable.put( "resolve_str",       new Integer(13) );
    methodTable.put( "add",               new Integer(14) );
    methodTable.put( "add_context",       new Integer(15) );

    // Attribute reads arrive with a "_get_" prefix on the attribute name, so these keys differ
    // from the Java method names.
    methodTable.put( "_get_access_policy",   new Integer(16) );
    methodTable.put( "_get_security_realm",  new Integer(17) );
  }


  /**
   * Returns the reply stream built by the ResponseHandler. A checked exception from an operation
   * becomes an exception reply, while unchecked exceptions are not caught here and propagate to
   * the caller of _invoke.
   */
  public OutputStream _invoke ( String method, InputStream _in, ResponseHandler r)
  {
    // Each of the 18 table entries (0 to 17) has a case that assigns this, so it is non-null on
    // return unless an exception escapes.
    org.omg.CORBA.portable.OutputStream _out = null;
    // Check whether the method name is in the method table.
    Integer _method = (Integer) methodTable.get( method);
    // An operation name missing from the table is rejected before any argument is read.
    if ( _method == null ) throw new BAD_OPERATION();

    // A switch body is a single scope, so a local declared in one case, such as _nc in case 7, is
    // visible in the cases that follow it.
    switch ( _method.intValue() )
    {
      case  0: // bind(org.omg.CosNaming.NameComponent[], org.omg.CORBA.Object)
        try {
          // Java evaluates arguments left to right, so the name is read before the object
          // reference, matching the order in which they were marshaled.
          this.bind( org.omg.CosNaming.NameHelper.read( _in), _in.read_Object());
          // The reply is created only after the call returns, so a thrown exception never leaves a
          // half-written normal reply.
          _out = r.createReply();
        } catch (NotFound _ex) {
          // Each catch builds an exception reply and marshals the exception with its own helper;
          // the pattern repeats in every case below.
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        } catch (AlreadyBound _ex) {
          _out = r.createExceptionReply();
          AlreadyBoundHelper.write( _out, _ex);
        }
        break;

      case  1: // bind_context(org.omg.CosNaming.NameComponent[], org.omg.CosNaming.NamingContext)
        try {
          this.bind_context( org.omg.CosNaming.NameHelper.read( _in), org.omg.CosNaming.NamingContextHelper.read( _in));
          _out = r.createReply();
        } catch (NotFound _ex) {
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        } catch (AlreadyBound _ex) {
          _out = r.createExceptionReply();
          AlreadyBoundHelper.write( _out, _ex);
        }
        break;

      case  2: // rebind(org.omg.CosNaming.NameComponent[], org.omg.CORBA.Object)
        try {
          this.rebind( org.omg.CosNaming.NameHelper.read( _in), _in.read_Object());
          _out = r.createReply();
        } catch (NotFound _ex) {
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        }
        break;

      case  3: // rebind_context(org.omg.CosNaming.NameComponent[], org.omg.CosNaming.NamingContext)
        try {
          this.rebind_context( org.omg.CosNaming.NameHelper.read( _in), org.omg.CosNaming.NamingContextHelper.read( _in));
          _out = r.createReply();
        } catch (NotFound _ex) {
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        }
        break;

      case  4: // resolve(org.omg.CosNaming.NameComponent[])
        try {
          // Declared inside the try, so it goes out of scope at the catch; case 13 declares its
          // own _obj.
          org.omg.CORBA.Object _obj = this.resolve( org.omg.CosNaming.NameHelper.read( _in));
          _out = r.createReply();
          // The result is written after createReply, because the reply header must come before the
          // return value.
          _out.write_Object( _obj);
        } catch (NotFound _ex) {
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        }
        break;

      case  5: // unbind(org.omg.CosNaming.NameComponent[])
        try {
          this.unbind( org.omg.CosNaming.NameHelper.read( _in));
          _out = r.createReply();
        } catch (NotFound _ex) {
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        }
        break;

      case  6: // list(int, org.omg.CosNaming.BindingListHolder, org.omg.CosNaming.BindingIteratorHolder)
          // read_ulong returns a Java int, so a count above 2147483647 arrives here as a negative
          // value.
          int _how_many = _in.read_ulong();
          org.omg.CosNaming.BindingListHolder _bl = new org.omg.CosNaming.BindingListHolder();
          org.omg.CosNaming.BindingIteratorHolder _bi = new org.omg.CosNaming.BindingIteratorHolder();
          // The holders start empty and are filled by the implementation; their values are
          // marshaled only after the call returns.
          this.list( _how_many, _bl, _bi);
          _out = r.createReply();
          // The binding list is written before the iterator, matching the order of the out
          // parameters.
          org.omg.CosNaming.BindingListHelper.write( _out, _bl.value);
          org.omg.CosNaming.BindingIteratorHelper.write( _out, _bi.value);
          break;

      case  7: // new_context()
          // No try block is needed, because new_context declares no user exceptions.
          org.omg.CosNaming.NamingContext _nc = this.new_context();
          _out = r.createReply();
          org.omg.CosNaming.NamingContextHelper.write( _out, _nc);
          break;

      case  8: // bind_new_context(org.omg.CosNaming.NameComponent[])
        try {
          // Reuses _nc, which was declared in case 7; the assignment here is what makes it valid
          // before it is used in this case.
          _nc = this.bind_new_context( org.omg.CosNaming.NameHelper.read( _in));
          _out = r.createReply();
          org.omg.CosNaming.NamingContextHelper.write( _out, _nc);
        } catch (NotFound _ex) {
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (AlreadyBound _ex) {
          _out = r.createExceptionReply();
          AlreadyBoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        }
        break;

      case  9: // destroy()
        try {
          this.destroy();
          _out = r.createReply();
        } catch (NotEmpty _ex) {
          _out = r.createExceptionReply();
          NotEmptyHelper.write( _out, _ex);
        }
        break;

      case 10: // to_string(org.omg.CosNaming.NameComponent[])
        try {
          String _name_string = this.to_string( org.omg.CosNaming.NameHelper.read(_in));
          _out = r.createReply();
          // A normal reply carries the stringified name as its only value.
          _out.write_string( _name_string);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        }
        break;

      case 11: // to_name(java.lang.String)
        try {
          org.omg.CosNaming.NameComponent[] _names = this.to_name( _in.read_string());
          _out = r.createReply();
          org.omg.CosNaming.NameHelper.write( _out, _names);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        }
        break;

      case 12: // to_url(java.lang.String, java.lang.String)
          // Both strings are read before the try block, in the order addr then sn, so a read
          // failure is not mixed up with the operation's own exceptions.
          String _addr = _in.read_string();
          String _sn = _in.read_string();
        try {
          String _url = this.to_url( _addr, _sn);
          _out = r.createReply();
          _out.write_string( _url);
        } catch (InvalidAddress _ex) {
          _out = r.createExceptionReply();
          InvalidAddressHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        }
        break;

      case 13: // resolve_str(java.lang.String)
          // Reads the single stringified name before calling the operation, as case 12 does.
          String _n = _in.read_string();
        try {
          // Called without "this.", but it resolves to the same inherited operation method as the
          // other cases.
          org.omg.CORBA.Object _obj = resolve_str( _n);
          _out = r.createReply();
          _out.write_Object( _obj);
        } catch (NotFound _ex) {
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        }
        break;

      // Same argument order and exception set as bind in case 0.
      case 14: // add(org.omg.CosNaming.NameComponent[], org.omg.CORBA.Object)
        try {
          this.add( org.omg.CosNaming.NameHelper.read( _in), _in.read_Object());
          _out = r.createReply();
        } catch (NotFound _ex) {
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        } catch (AlreadyBound _ex) {
          _out = r.createExceptionReply();
          AlreadyBoundHelper.write( _out, _ex);
        }
        break;

      case 15: // add_context(org.omg.CosNaming.NameComponent[], org.omg.CosNaming.NamingContext)
        try {
          this.add_context( org.omg.CosNaming.NameHelper.read( _in), org.omg.CosNaming.NamingContextHelper.read( _in));
          _out = r.createReply();
        } catch (NotFound _ex) {
          _out = r.createExceptionReply();
          NotFoundHelper.write( _out, _ex);
        } catch (CannotProceed _ex) {
          _out = r.createExceptionReply();
          CannotProceedHelper.write( _out, _ex);
        } catch (InvalidName _ex) {
          _out = r.createExceptionReply();
          InvalidNameHelper.write( _out, _ex);
        } catch (AlreadyBound _ex) {
          _out = r.createExceptionReply();
          AlreadyBoundHelper.write( _out, _ex);
        }
        break;

      case 16: // access_policy()@get
          // Handles an attribute read: there are no arguments to read, and the value is the only
          // thing written to the reply.
          AccessPolicy _accessPolicy = this.access_policy();
          _out = r.createReply();
          AccessPolicyHelper.write( _out, _accessPolicy);
          break;

      case 17: // security_realm()@get
          String _realm = this.security_realm();
          _out = r.createReply();
          _out.write_string( _realm);
          break;
    }

    // Returned to the ORB, which sends the normal or exception reply.
    return _out;

  } // _invoke


  // Type strings for this class and its superclasses
  private static final String[] typeIds =
  {
    "IDL:com/syrorio/jbroker/api/naming/NamingContext:1.0",
    "IDL:omg.org/CosNaming/NamingContext:1.0",
    "IDL:omg.org/CosNaming/NamingContextExt:1.0"
  };

  /**
   * Ignores both arguments and returns the shared static array itself, so every caller sees the
   * same three repository ids in the same order.
   */
  public String[] _all_interfaces(POA poa, byte[] objectId)
  {
    return typeIds;
  } // _all_interfaces


} // class NamingContextPOA
