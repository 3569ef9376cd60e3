/*
 * Client-side proxy for the callback interface: each method first tries a servant in the same
 * process, and otherwise marshals its arguments into a request, sends it and unmarshals the reply.
 * Every method has the same shape: a local path through _servant_preinvoke and
 * _servant_postinvoke, then a remote path through _request, _invoke and _releaseReply. Application
 * exceptions whose id matches the JMSException helper are decoded and rethrown, and any other id
 * becomes CORBA UNKNOWN. A RemarshalException makes the method call itself again with the same
 * arguments.
 */
package com.syrorio.jms.core;

public class _MessageClientStub extends org.omg.CORBA.portable.ObjectImpl implements MessageClient
{
  /**
   * These are the repository ids this proxy claims; the servant base returns the same three, so
   * both sides agree on the interface and its two bases.
   */
  private static final String[] __ids = 
  {
    "IDL:com/syrorio/jms/core/MessageClient:1.0",
    "IDL:com/syrorio/jms/core/HeartBeat:1.0",
    "IDL:com/syrorio/jms/core/ClientReceiveBox:1.0"
  };
  /**
   * Lazily filled cache of the operations interface class. It is passed to _servant_preinvoke as
   * the type the local servant must have, and it is loaded on the first local call through class$.
   */
  static Class class$com$sssw$jms$core$MessageClientOperations;
  public boolean isAlive()
  {
    if (_is_local())
    {
      Class omgClass = (class$com$sssw$jms$core$MessageClientOperations == null ? (class$com$sssw$jms$core$MessageClientOperations = class$("com.syrorio.jms.core.MessageClientOperations")) : class$com$sssw$jms$core$MessageClientOperations);
      // When no suitable servant of that type is available in this process, this returns null and
      // the call falls through to the remote request below.
      org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("isAlive", omgClass);
      if (so != null)
      {
        try
        {
          return ((MessageClientOperations)so.servant).isAlive();
        }
        finally
        {
          // Runs whether the servant returns or throws, so the ORB's bookkeeping for the local
          // call is released on both paths.
          _servant_postinvoke(so);
        }
      }
    }
    String operationName = "isAlive";
    org.omg.CORBA.portable.InputStream in = null;
    try
    {
      // The second argument, true, asks for a reply, so _invoke returns the reply stream for
      // reading the result.
      org.omg.CORBA.portable.OutputStream out = _request(operationName, true);
      in = _invoke(out);
      return in.read_boolean();
    }
    catch (org.omg.CORBA.portable.ApplicationException e)
    {
      in = e.getInputStream();
      String id = e.getId();
      // isAlive declares no checked exception, so every application exception, whatever its id, is
      // reported as UNKNOWN carrying that id.
      throw new org.omg.CORBA.UNKNOWN(id);
    }
    catch (org.omg.CORBA.portable.RemarshalException e)
    {
      // The ORB asks for the request to be built and sent again, for example after a location
      // forward; the retry is a plain recursive call.
      return isAlive();
    }
    finally
    {
      // Releases the reply stream on every path; in is still null if the request failed before any
      // reply stream was obtained.
      _releaseReply(in);
    }
  }
  public String getClientId()
    throws javax.jms.JMSException
  {
    if (_is_local())
    {
      Class omgClass = (class$com$sssw$jms$core$MessageClientOperations == null ? (class$com$sssw$jms$core$MessageClientOperations = class$("com.syrorio.jms.core.MessageClientOperations")) : class$com$sssw$jms$core$MessageClientOperations);
      org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("getClientId", omgClass);
      if (so != null)
      {
        try
        {
          return ((MessageClientOperations)so.servant).getClientId();
        }
        finally
        {
          _servant_postinvoke(so);
        }
      }
    }
    String operationName = "getClientId";
    org.omg.CORBA.portable.InputStream in = null;
    try
    {
      org.omg.CORBA.portable.OutputStream out = _request(operationName, true);
      in = _invoke(out);
      return in.read_wstring();
    }
    catch (org.omg.CORBA.portable.ApplicationException e)
    {
      in = e.getInputStream();
      String id = e.getId();
      // Only an id equal to the JMSException helper's id is decoded back into a JMSException; any
      // other id cannot be mapped to the declared exception.
      if (id.equals(javax.jms.JMSExceptionHelper.id()))
      {
        throw javax.jms.JMSExceptionHelper.read(in);
      }
      throw new org.omg.CORBA.UNKNOWN(id);
    }
    catch (org.omg.CORBA.portable.RemarshalException e)
    {
      return getClientId();
    }
    finally
    {
      _releaseReply(in);
    }
  }
  public void onException(javax.jms.JMSException exception)
  {
    if (_is_local())
    {
      Class omgClass = (class$com$sssw$jms$core$MessageClientOperations == null ? (class$com$sssw$jms$core$MessageClientOperations = class$("com.syrorio.jms.core.MessageClientOperations")) : class$com$sssw$jms$core$MessageClientOperations);
      org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("onException", omgClass);
      if (so != null)
      {
        try
        {
          ((MessageClientOperations)so.servant).onException(exception);
        }
        finally
        {
          _servant_postinvoke(so);
        }
        // Returning here keeps a call that was delivered locally from also being sent remotely.
        return;
      }
    }
    String operationName = "onException";
    org.omg.CORBA.portable.InputStream in = null;
    try
    {
      org.omg.CORBA.portable.OutputStream out = _request(operationName, true);
      // The exception is the only argument, and case 2 of the servant base reads it back with the
      // same helper.
      javax.jms.JMSExceptionHelper.write(out,exception);
      in = _invoke(out);
    }
    catch (org.omg.CORBA.portable.ApplicationException e)
    {
      in = e.getInputStream();
      String id = e.getId();
      // Like isAlive, onException declares no checked exception, so any exception reply becomes
      // UNKNOWN.
      throw new org.omg.CORBA.UNKNOWN(id);
    }
    catch (org.omg.CORBA.portable.RemarshalException e)
    {
      onException(exception);
    }
    finally
    {
      _releaseReply(in);
    }
  }
  public void receiveEnvelope(EnvelopMember[] members)
    throws javax.jms.JMSException
  {
    if (_is_local())
    {
      Class omgClass = (class$com$sssw$jms$core$MessageClientOperations == null ? (class$com$sssw$jms$core$MessageClientOperations = class$("com.syrorio.jms.core.MessageClientOperations")) : class$com$sssw$jms$core$MessageClientOperations);
      org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("receiveEnvelope", omgClass);
      if (so != null)
      {
        try
        {
          ((MessageClientOperations)so.servant).receiveEnvelope(members);
        }
        finally
        {
          _servant_postinvoke(so);
        }
        return;
      }
    }
    String operationName = "receiveEnvelope";
    org.omg.CORBA.portable.InputStream in = null;
    try
    {
      org.omg.CORBA.portable.OutputStream out = _request(operationName, true);
      // The members are written with the envelope helper, which case 3 of the servant base mirrors
      // with its read.
      MessageEnvelopeHelper.write(out,members);
      in = _invoke(out);
    }
    catch (org.omg.CORBA.portable.ApplicationException e)
    {
      in = e.getInputStream();
      String id = e.getId();
      if (id.equals(javax.jms.JMSExceptionHelper.id()))
      {
        throw javax.jms.JMSExceptionHelper.read(in);
      }
      throw new org.omg.CORBA.UNKNOWN(id);
    }
    catch (org.omg.CORBA.portable.RemarshalException e)
    {
      receiveEnvelope(members);
    }
    finally
    {
      _releaseReply(in);
    }
  }
  public void receiveMessage(JMQMessage message, long value)
    throws javax.jms.JMSException
  {
    if (_is_local())
    {
      Class omgClass = (class$com$sssw$jms$core$MessageClientOperations == null ? (class$com$sssw$jms$core$MessageClientOperations = class$("com.syrorio.jms.core.MessageClientOperations")) : class$com$sssw$jms$core$MessageClientOperations);
      org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("receiveMessage", omgClass);
      if (so != null)
      {
        try
        {
          ((MessageClientOperations)so.servant).receiveMessage(message,value);
        }
        finally
        {
          _servant_postinvoke(so);
        }
        return;
      }
    }
    String operationName = "receiveMessage";
    org.omg.CORBA.portable.InputStream in = null;
    try
    {
      org.omg.CORBA.portable.OutputStream out = _request(operationName, true);
      JMQMessageHelper.write(out,message);
      // The long is written after the message, and the servant base reads them in this same order.
      out.write_longlong(value);
      in = _invoke(out);
    }
    catch (org.omg.CORBA.portable.ApplicationException e)
    {
      in = e.getInputStream();
      String id = e.getId();
      if (id.equals(javax.jms.JMSExceptionHelper.id()))
      {
        throw javax.jms.JMSExceptionHelper.read(in);
      }
      throw new org.omg.CORBA.UNKNOWN(id);
    }
    catch (org.omg.CORBA.portable.RemarshalException e)
    {
      receiveMessage(message,value);
    }
    finally
    {
      _releaseReply(in);
    }
  }
  public String[] _ids()
  {
    return __ids;
  }
  /**
   * Loads a class by name and turns a missing class into NoClassDefFoundError, which is unchecked,
   * so the cache expressions can call it without handling ClassNotFoundException.
   */
  static Class class$(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnf)
    {
      throw new NoClassDefFoundError(cnf.getMessage());
    }
  }
}
