/*
 * Client-side proxy for the message iterator: each call goes to a matching servant in this process
 * when _servant_preinvoke finds one, and otherwise becomes a remote request. getMessages sends
 * start and count and decodes the returned message array; close sends no arguments and expects an
 * empty reply. A JMSException from the server is decoded and rethrown, other application
 * exceptions become UNKNOWN, and a RemarshalException repeats the call.
 */
package com.syrorio.jms.core;

public class _MessageIteratorStub extends org.omg.CORBA.portable.ObjectImpl implements MessageIterator
{
  private static final String[] __ids = 
  {
    "IDL:com/syrorio/jms/core/MessageIterator:1.0"
  };
  /**
   * Cached operations interface class, loaded on the first local call and reused afterwards.
   */
  static Class class$com$sssw$jms$core$MessageIteratorOperations;
  public JMQMessage[] getMessages(int start, int count)
    throws javax.jms.JMSException
  {
    if (_is_local())
    {
      Class omgClass = (class$com$sssw$jms$core$MessageIteratorOperations == null ? (class$com$sssw$jms$core$MessageIteratorOperations = class$("com.syrorio.jms.core.MessageIteratorOperations")) : class$com$sssw$jms$core$MessageIteratorOperations);
      org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("getMessages", omgClass);
      if (so != null)
      {
        try
        {
          // On the local path the servant's array is returned directly, without being marshaled
          // through a stream.
          return ((MessageIteratorOperations)so.servant).getMessages(start,count);
        }
        finally
        {
          _servant_postinvoke(so);
        }
      }
    }
    String operationName = "getMessages";
    org.omg.CORBA.portable.InputStream in = null;
    try
    {
      org.omg.CORBA.portable.OutputStream out = _request(operationName, true);
      out.write_long(start);
      // The order start, then count, must match the reads in case 0 of the servant base.
      out.write_long(count);
      in = _invoke(out);
      return JMQMessagesHelper.read(in);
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
      // Retries with the same start and count by calling itself.
      return getMessages(start,count);
    }
    finally
    {
      _releaseReply(in);
    }
  }
  public void close()
    throws javax.jms.JMSException
  {
    if (_is_local())
    {
      Class omgClass = (class$com$sssw$jms$core$MessageIteratorOperations == null ? (class$com$sssw$jms$core$MessageIteratorOperations = class$("com.syrorio.jms.core.MessageIteratorOperations")) : class$com$sssw$jms$core$MessageIteratorOperations);
      org.omg.CORBA.portable.ServantObject so = _servant_preinvoke("close", omgClass);
      if (so != null)
      {
        try
        {
          ((MessageIteratorOperations)so.servant).close();
        }
        finally
        {
          _servant_postinvoke(so);
        }
        // Returning here keeps a local close from also sending a remote close request.
        return;
      }
    }
    String operationName = "close";
    org.omg.CORBA.portable.InputStream in = null;
    try
    {
      org.omg.CORBA.portable.OutputStream out = _request(operationName, true);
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
      close();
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
   * Turns ClassNotFoundException into NoClassDefFoundError, so the class cache expressions can
   * call it without a checked exception.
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
