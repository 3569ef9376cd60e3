/*
 * Wraps a GIOP server request as the dynamic-skeleton request handed to a DynamicImplementation
 * servant. The servant calls arguments with its NVList, which reads each in and inout value from
 * the request stream in list order, and then records a result or an exception. After the servant
 * returns, writeResponse writes the result and the out and inout values to the reply stream. The
 * servant must call arguments first, or writeResponse has no parameters to write.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

public final class ServerRequestImpl extends org.omg.CORBA.ServerRequest
{

  private com.syrorio.jbroker.GIOP.ServerRequest _request;
  private NVList _params;
  private Any _result;
  private Any _exception;

  public ServerRequestImpl( com.syrorio.jbroker.GIOP.ServerRequest request )
  {
    _request = request;
  }

  // define the inherited abstract methods
  public String operation()
  {
    return _request.header().operation();
  }

  public void arguments(NVList parms)
  {
    _params = parms;
    if ( _params != null )
    {
      int count = _params.count();
      try
      {
        for ( int i = 0; i < count; i ++ )
        {
          NamedValue value = _params.item( i );
          // Out-only parameters carry nothing in the request, so only ARG_IN and ARG_INOUT values
          // are read, in list order.
          if ( value.flags() != ARG_OUT.value )
          {
            value.value().read_value( _request, value.value().type() );
          }
        }
      }
      catch ( Exception ex )
      {
        // Any failure while reading, including a runtime exception, is turned into MARSHAL
        // carrying the original message.
        throw new org.omg.CORBA.MARSHAL( ex.toString() );
      }
    }
  }

  public void set_result(Any result)
  {
    _result = result;
  }

  public void set_exception(Any exception)
  {
    _exception = exception;
  }

  // define some accessory methods
  public Context ctx()
  {
    return _request.read_Context();
  }

  public Any getException()
  {
    // The adapter checks this after invoke: null means a normal reply; otherwise the Any's type
    // decides which kind of exception reply is sent.
    return _exception;
  }

  // method to write the reponse back
  public void writeResponse( org.omg.CORBA.portable.OutputStream output )
  {
    // The return value goes first, ahead of the out and inout parameters, which is the order of a
    // GIOP reply body.
    if ( _result != null )
    {
      _result.write_value( output );
    }
    if ( _params != null )
    {
      int count = _params.count();
      try
      {
        for ( int i = 0; i < count; i ++ )
        {
          NamedValue value = _params.item( i );
          // In-only parameters are skipped, so only out and inout values go back, in the same list
          // order they were read in.
          if ( value.flags() != ARG_IN.value )
          {
            value.value().write_value( output );
          }
        }
      }
      catch ( Exception ex )
      {
        throw new org.omg.CORBA.MARSHAL( ex.toString() );
      }
    }
  }

}
