/*
 * Receives remote calls on the message iterator and hands them to the subclass's getMessages and
 * close. _invoke looks the operation name up in the static table, reads any arguments and calls
 * the method. It then writes a normal reply or, when a JMSException is thrown, an exception reply
 * encoded with the JMSException helper.
 */
package com.syrorio.jms.core;

public abstract class _MessageIteratorImplBase extends org.omg.CORBA.portable.ObjectImpl implements MessageIterator, org.omg.CORBA.portable.InvokeHandler
{
  private static final java.util.Map _mtable = new java.util.HashMap();

  static
  {
    _mtable.put("getMessages", new Integer(0));
    _mtable.put("close", new Integer(1));
  }

  public org.omg.CORBA.portable.OutputStream _invoke(String operation_name, org.omg.CORBA.portable.InputStream stream, org.omg.CORBA.portable.ResponseHandler handler)
  {
    org.omg.CORBA.portable.OutputStream istream = null;
    Integer opt = (Integer) _mtable.get(operation_name);
    // Any name other than the two registered operations raises BAD_OPERATION.
    if (opt == null) throw new org.omg.CORBA.BAD_OPERATION();

    switch (opt.intValue())
    {
      case 0:
      {
        // start is read before count, matching the stub's write order; both are 32-bit IDL longs
        // read as Java ints.
        int start = stream.read_long();
        int count = stream.read_long();

        try
        {
          JMQMessage[] r = getMessages(start,count);

          istream = handler.createReply();
          JMQMessagesHelper.write(istream,r);
        }
        catch (javax.jms.JMSException e)
        {
          istream = handler.createExceptionReply();
          javax.jms.JMSExceptionHelper.write(istream,e);
        }
        break;
      }

      case 1:
      {

        try
        {
          close();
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
    "IDL:com/syrorio/jms/core/MessageIterator:1.0"
  };
}
