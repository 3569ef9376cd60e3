/*
 * An ORB that refuses service: the constructor fixes the ORB id, and both set_parameters overrides
 * ignore their input. Every other method shown throws the SecurityException built by
 * securityException, with the method name in its message. Because of this, objects cannot be
 * connected, references cannot be resolved or stringified, and lists, streams or requests cannot
 * be created through it. It also cannot be run or shut down.
 */
package com.syrorio.jbroker.orb;

import java.applet.Applet;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Request;
import org.omg.CORBA.WrongTransaction;

/** An ORB that keeps the core ORB functionality out of reach:
 *  every operation throws a SecurityException.
**/
public class SingletonORB extends ORB
{
  public SingletonORB()
  {
    // Every instance gets this same fixed ORB id.
    setORBId( "jBroker_SingletonORB" );
  }

  /**
   * Command-line arguments and properties are ignored, so no configuration reaches this ORB.
   */
  protected void set_parameters(String []args, Properties props) 
  {
  }

  /**
   * The applet form ignores its input in the same way.
   */
  protected void set_parameters(Applet applet, Properties props) 
  {
  }

  /**
   * Returns the exception rather than throwing it, so callers write "throw
   * securityException(...)". This satisfies the compiler in methods that return a value. For
   * "connect" the message reads "SingletonORB: connect not accessible".
   */
  private SecurityException securityException( String method )
  {
    return new SecurityException( "SingletonORB: " + method + " not accessible" );
  }

  public void connect(org.omg.CORBA.Object obj) {
    throw securityException( "connect" );
  }

  public void disconnect(org.omg.CORBA.Object obj) {
    throw securityException( "disconnect" );
  }

  public String [] list_initial_services() {
    throw securityException( "list_initial_services" );
  }

  public org.omg.CORBA.Object resolve_initial_references(String id) 
               throws InvalidName {
    // SecurityException is unchecked, so the declared InvalidName is never raised here.
    throw securityException( "resolve_initial_references" );
  }

  public String object_to_string(org.omg.CORBA.Object obj) {
    throw securityException( "object_to_string" );
  }

  public org.omg.CORBA.Object string_to_object(String str) {
    throw securityException( "string_to_object" );
  }

  public NVList create_list(int count) {
    throw securityException( "create_list" );
  }

  public NVList create_operation_list(org.omg.CORBA.Object obj) {
    throw securityException( "create_operation_list" );
  }

  public NamedValue create_named_value(String s, Any any, int flags) {
    throw securityException( "create_named_value" );
  }

  public ExceptionList create_exception_list() {
    throw securityException( "create_exception_list" );
  }

  public ContextList create_context_list() {
    throw securityException( "create_context_list" );
  }

  public Context get_default_context() {
    throw securityException( "get_default_context" );
  }

  public Environment create_environment() {
    throw securityException( "create_environment" );
  }

  public org.omg.CORBA.portable.OutputStream create_output_stream() {
    throw securityException( "create_output_stream" );
  }

  public void send_multiple_requests_oneway( Request[] request) {
    throw securityException( "send_multiple_requests_oneway" );
  }
    
  public void send_multiple_requests_deferred( Request [] request) {
    throw securityException( "send_multiple_requests_deferred" );
  }
  
  public boolean poll_next_response() {
    throw securityException( "poll_next_response" );
  }
  
  /**
   * The declared WrongTransaction is likewise never raised, since SecurityException is thrown
   * first.
   */
  public Request get_next_response() throws WrongTransaction {
    throw securityException( "get_next_response" );
  }

  public Current get_current()
  {
    throw securityException( "get_current" );
  }

  public void run() {
    throw securityException( "run" );
  }

  public void shutdown( boolean waitForCompletion ) {
    throw securityException( "shutdown" );
  }

}
