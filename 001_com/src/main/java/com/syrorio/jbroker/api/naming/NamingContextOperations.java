/*
 * Declares the operations a naming-context servant implements: the CosNaming NamingContext and
 * NamingContextExt operations, two extra binding calls (add and add_context), and two read-only
 * attributes. NamingContextPOA implements this interface and routes each incoming request by name
 * to one of these methods. Every checked exception declared here is caught by that dispatcher and
 * sent back as an exception reply.
 */
package com.syrorio.jbroker.api.naming;

import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

public interface NamingContextOperations
{
  /**
   * Served to remote callers through the "_get_access_policy" request, and written to the reply
   * with AccessPolicyHelper.
   */
  public AccessPolicy access_policy ();

  /**
   * Served through the "_get_security_realm" request, and written to the reply as a plain string.
   */
  public java.lang.String security_realm ();

  /**
   * Declares the same four exceptions as bind; the dispatcher reads the name first, then the
   * object reference.
   */
  void add (org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound;
  void add_context (org.omg.CosNaming.NameComponent[] n, org.omg.CosNaming.NamingContext nc) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound;

  /**
   * Unlike rebind, may throw AlreadyBound, so the dispatcher handles four exceptions here and only
   * three for rebind.
   */
  void bind (org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound;
  void bind_context (org.omg.CosNaming.NameComponent[] n, org.omg.CosNaming.NamingContext nc) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound;
  /**
   * Declares no AlreadyBound, so an existing binding under the name is not reported as an error by
   * this signature.
   */
  void rebind (org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  void rebind_context (org.omg.CosNaming.NameComponent[] n, org.omg.CosNaming.NamingContext nc) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  /**
   * The dispatcher writes the returned reference to the reply only when no exception was thrown.
   */
  org.omg.CORBA.Object resolve (org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  void unbind (org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  /**
   * Returns its results through the two holders. The dispatcher creates empty holders, calls this,
   * and then writes bl.value followed by bi.value.
   */
  void list (int how_many, org.omg.CosNaming.BindingListHolder bl, org.omg.CosNaming.BindingIteratorHolder bi);
  /**
   * Declares no user exceptions, so the dispatcher calls it without a try block.
   */
  org.omg.CosNaming.NamingContext new_context ();
  /**
   * Declares the same four exceptions as bind, and returns the new context that the dispatcher
   * writes to the reply.
   */
  org.omg.CosNaming.NamingContext bind_new_context (org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.AlreadyBound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName;
  /**
   * NotEmpty is the only user exception a destroy request can return.
   */
  void destroy () throws org.omg.CosNaming.NamingContextPackage.NotEmpty;

  // NamingContextExt methods

  String to_string(NameComponent[] name) throws InvalidName;
  /**
   * Reverse of to_string: it parses a stringified name into components and reports a malformed
   * string as InvalidName.
   */
  NameComponent[] to_name( String sn) throws InvalidName;
  /**
   * May fail on the address (InvalidAddress) or on the stringified name (InvalidName).
   */
  String to_url(String addr, String sn) throws InvalidAddress, InvalidName;
  /**
   * Takes the stringified form of a name, unlike resolve, which takes components, and declares the
   * same three exceptions.
   */
  org.omg.CORBA.Object resolve_str(String n) throws NotFound, CannotProceed, InvalidName;

} // interface NamingContextOperations
