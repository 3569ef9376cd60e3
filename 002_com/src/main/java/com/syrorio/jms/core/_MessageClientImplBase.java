/*
 * Receives remote calls on the client callback interface and hands them to the subclass's isAlive,
 * getClientId, onException, receiveEnvelope and receiveMessage. The ORB calls _invoke with an
 * operation name, and the static table turns that name into a case number. Each case reads its
 * arguments from the request stream in the order the stub wrote them and calls the method. It then
 * writes either a normal reply or a reply that carries a JMSException. _ids lists the repository
 * ids this servant answers to.
 */
package com.syrorio.jms.core;

public abstract class _MessageClientImplBase extends org.omg.CORBA.portable.ObjectImpl implements MessageClient, org.omg.CORBA.portable.InvokeHandler
{
  /**
   * Maps each operation name to its switch case; it is filled once in the static block and only
   * read afterwards.
   */
  private static final java.util.Map _mtable = new java.util.HashMap();

  static
  {
    _mtable.put("isAlive", new Integer(0));
    _mtable.put("getClientId", new Integer(1));
    _mtable.put("onException", new Integer(2));
    _mtable.put("receiveEnvelope", new Integer(3));
    _mtable.put("receiveMessage", new Integer(4));
  }

  public org.omg.CORBA.portable.OutputStream _invoke(String operation_name, org.omg.CORBA.portable.InputStream stream, org.omg.CORBA.portable.ResponseHandler handler)
  {
    org.omg.CORBA.portable.OutputStream istream = null;
    Integer opt = (Integer) _mtable.get(operation_name);
    // An operation name that is not in the table, for example "isalive" in the wrong case, has no
    // case and is rejected with BAD_OPERATION.
    if (opt == null) throw new org.omg.CORBA.BAD_OPERATION();

    switch (opt.intValue())
    {
      case 0:
      {
        boolean r = isAlive();

        istream = handler.createReply();
        istream.write_boolean(r);
        break;
      }

      case 1:
      {

        try
        {
          String r = getClientId();

          istream = handler.createReply();
          istream.write_wstring(r);
        }
        catch (javax.jms.JMSException e)
        {
          istream = handler.createExceptionReply();
          javax.jms.JMSExceptionHelper.write(istream,e);
        }
        break;
      }

      case 2:
      {
        // onException has no exception reply path: the argument is decoded, the method is called
        // and an empty reply is sent.
        javax.jms.JMSException exception = javax.jms.JMSExceptionHelper.read(stream);

        onException(exception);
        istream = handler.createReply();
        break;
      }

      case 3:
      {
        EnvelopMember[] members = MessageEnvelopeHelper.read(stream);

        try
        {
          receiveEnvelope(members);
          istream = handler.createReply();
        }
        catch (javax.jms.JMSException e)
        {
          istream = handler.createExceptionReply();
          javax.jms.JMSExceptionHelper.write(istream,e);
        }
        break;
      }

      case 4:
      {
        JMQMessage message = null;
        try
        {
          message = JMQMessageHelper.read(stream);
        }
        catch (javax.jms.JMSException e)
        {
          // A JMSException while decoding the message becomes a MARSHAL system exception with the
          // same text, so the caller sees a CORBA error and not an application exception reply.
          throw new org.omg.CORBA.MARSHAL(e.getMessage());
        }
        // The long follows the message on the stream, so it can be read only after the message is
        // fully decoded; this order must match the stub's writes.
        long value = stream.read_longlong();

        try
        {
          receiveMessage(message,value);
          istream = handler.createReply();
        }
        catch (javax.jms.JMSException e)
        {
          istream = handler.createExceptionReply();
          javax.jms.JMSExceptionHelper.write(istream,e);
        }
        break;
      }

    }

    return istream;
  }

  public String[] _ids()
  {
    return __ids;
  }

  private static final String[] __ids = 
  {
    "IDL:com/syrorio/jms/core/MessageClient:1.0",
    "IDL:com/syrorio/jms/core/HeartBeat:1.0",
    "IDL:com/syrorio/jms/core/ClientReceiveBox:1.0"
  };
}
