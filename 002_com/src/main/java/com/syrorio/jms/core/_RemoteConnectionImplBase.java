/*
 * Serves the RemoteConnection operations on the server side of a CORBA connection. The ORB hands
 * _invoke an operation name, an argument stream and a reply handler. _invoke maps the name to a
 * case number through a static table, unmarshals the arguments in wire order, and calls the
 * matching abstract method, which a concrete subclass supplies. It then marshals either the result
 * or a JMSException into the reply. The operation table and the repository ID list are static and
 * shared by every instance. Arguments must be fully read before the method runs, and the reply
 * stream must be created before anything is written to it.
 */
package com.syrorio.jms.core;

/**
 * Extending ObjectImpl gives the servant its CORBA object identity. Implementing InvokeHandler is
 * what lets the ORB route incoming requests to _invoke. The RemoteConnection methods stay abstract
 * here, so only a concrete subclass can be registered as a servant.
 */
public abstract class _RemoteConnectionImplBase extends org.omg.CORBA.portable.ObjectImpl
         implements RemoteConnection, org.omg.CORBA.portable.InvokeHandler
{
    /**
     * Maps each operation name, exactly as it arrives on the wire, to the case number _invoke
     * switches on. Keys must match the names callers send, including the underscored spellings
     * such as get_timeout, xa_end and one_phase, or the request is rejected as BAD_OPERATION. The
     * map is filled once and only read afterwards.
     */
    private static final java.util.Map _mtable = new java.util.HashMap ();
    /**
     * Fills the table once at class load with 44 entries numbered 0 to 43. Each number has exactly
     * one case in _invoke, so adding an operation means adding both a map entry and a case with
     * the same number.
     */
    static
    {
       _mtable.put ("isAlive", new java.lang.Integer (0));
       _mtable.put ("send", new java.lang.Integer (1));
       _mtable.put ("bulkSend", new java.lang.Integer (2));
       _mtable.put ("forward", new java.lang.Integer (3));
       _mtable.put ("commit", new java.lang.Integer (4));
       _mtable.put ("getDestinationNum", new java.lang.Integer (5));
       _mtable.put ("getDestinationProps", new java.lang.Integer (6));
       _mtable.put ("setDestinationProps", new java.lang.Integer (7));
       _mtable.put ("getTopics", new java.lang.Integer (8));
       _mtable.put ("getQueues", new java.lang.Integer (9));
       _mtable.put ("createDestination", new java.lang.Integer (10));
       _mtable.put ("deleteDestination", new java.lang.Integer (11));
       _mtable.put ("createTempDestination", new java.lang.Integer (12));
       _mtable.put ("deleteTempDestination", new java.lang.Integer (13));
       _mtable.put ("getDurableSubscribers", new java.lang.Integer (14));
       // The timeout operations keep underscores in their wire names while most others are camel
       // case, so a lookup for "getTimeout" would miss.
       _mtable.put ("get_timeout", new java.lang.Integer (15));
       _mtable.put ("set_timeout", new java.lang.Integer (16));
       _mtable.put ("xa_end", new java.lang.Integer (17));
       _mtable.put ("one_phase", new java.lang.Integer (18));
       _mtable.put ("xa_prepare", new java.lang.Integer (19));
       _mtable.put ("xa_commit", new java.lang.Integer (20));
       _mtable.put ("xa_rollback", new java.lang.Integer (21));
       _mtable.put ("xa_forget", new java.lang.Integer (22));
       _mtable.put ("xa_recover", new java.lang.Integer (23));
       _mtable.put ("receive", new java.lang.Integer (24));
       _mtable.put ("bulkReceive", new java.lang.Integer (25));
       _mtable.put ("acknowledge", new java.lang.Integer (26));
       _mtable.put ("bulkAcknowledge", new java.lang.Integer (27));
       _mtable.put ("bulkAcknowledgeSession", new java.lang.Integer (28));
       _mtable.put ("registerConsumer", new java.lang.Integer (29));
       _mtable.put ("deregisterConsumer", new java.lang.Integer (30));
       _mtable.put ("setConsumerMode", new java.lang.Integer (31));
       _mtable.put ("getIterator", new java.lang.Integer (32));
       _mtable.put ("unsubscribe", new java.lang.Integer (33));
       _mtable.put ("startConsumer", new java.lang.Integer (34));
       _mtable.put ("initialize", new java.lang.Integer (35));
       _mtable.put ("start", new java.lang.Integer (36));
       _mtable.put ("stop", new java.lang.Integer (37));
       _mtable.put ("close", new java.lang.Integer (38));
       _mtable.put ("disable", new java.lang.Integer (39));
       _mtable.put ("getClientId", new java.lang.Integer (40));
       _mtable.put ("getMessageClient", new java.lang.Integer (41));
       _mtable.put ("getSecurityAdmin", new java.lang.Integer (42));
       _mtable.put ("getInfo", new java.lang.Integer (43));
    }

    /**
     * Repository IDs of RemoteConnection followed by seven further interfaces. _ids returns this
     * array itself, so type queries against this object can match any of these eight IDs.
     */
    private static final String[] __ids = {
        "IDL:com/syrorio/jms/core/RemoteConnection:1.0", 
        "IDL:com/syrorio/jms/core/HeartBeat:1.0", 
        "IDL:com/syrorio/jms/core/ServerSendBox:1.0", 
        "IDL:com/syrorio/jms/core/TxServerSession:1.0", 
        "IDL:com/syrorio/jms/core/DestinationFactory:1.0", 
        "IDL:com/syrorio/jms/core/RemoteXAResource:1.0", 
        "IDL:com/syrorio/jms/core/ServerReceiveBox:1.0", 
        "IDL:com/syrorio/jms/core/ServerSession:1.0"};

    /**
     * Dispatches one request: $method is the operation name, in holds the marshalled arguments,
     * and $rh creates either the normal or the exception reply. The returned stream is the reply
     * for the ORB to send back.
     */
    public org.omg.CORBA.portable.OutputStream _invoke (String $method,
                                org.omg.CORBA.portable.InputStream in,
                                org.omg.CORBA.portable.ResponseHandler $rh)
    {
       // Every case assigns this whenever the called method returns or throws JMSException, so it
       // stays null only in the default branch.
       org.omg.CORBA.portable.OutputStream out = null;
       java.lang.Integer __method = (java.lang.Integer)_mtable.get ($method);
       // An unknown name fails here with the CORBA system exception BAD_OPERATION, before any
       // argument is read; for example, a request for "getTimeout" instead of "get_timeout".
       if (__method == null)
         throw new org.omg.CORBA.BAD_OPERATION ();

       // The case numbers below must stay in step with the values stored in _mtable; a mismatch
       // would run the wrong operation on the wrong argument layout.
       switch (__method.intValue ())
       {
         case 0:  // core::RemoteConnection::isAlive
         {
           // isAlive has no JMSException catch here, so anything it throws leaves _invoke without
           // a reply being created. getClientId and getMessageClient follow the same pattern.
           boolean $result = false;
           $result = this.isAlive ();
           out = $rh.createReply();
           out.write_boolean ($result);
           break;
         }

         case 1:  // core::RemoteConnection::send
         {
           JMQMessage message = null;
           try
           {
             // Reading the message can itself raise JMSException, which is handled separately from
             // a failure of send.
             message = JMQMessageHelper.read (in);
           }
           catch (final javax.jms.JMSException $ex)
           {
             // A decoding failure is rethrown as a CORBA MARSHAL system exception carrying only
             // the message text. It is not sent as a JMSException reply, so the caller can tell a
             // bad request apart from send failing.
             throw new org.omg.CORBA.MARSHAL ($ex.getMessage ());
           }
           try
           {
             this.send (message);
             // createReply runs only after send returns normally. If send throws, this line is
             // skipped and an exception reply is built instead.
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             // The exception reply must be created before JMSExceptionHelper.write, so the
             // JMSException is marshalled into that reply's body. Every case with a catch below
             // repeats this two-step order.
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 2:  // core::RemoteConnection::bulkSend
         {
           // No catch surrounds this read, unlike the single-message read in send; whatever
           // JMQMessagesHelper.read throws leaves _invoke directly.
           JMQMessage messages[] = JMQMessagesHelper.read (in);
           try
           {
             this.bulkSend (messages);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 3:  // core::RemoteConnection::forward
         {
           // Arguments are read in the order the caller wrote them: the destination name first,
           // then the message array. Swapping these two reads would misparse the stream.
           String destinationName = in.read_wstring ();
           JMQMessage messages[] = JMQMessagesHelper.read (in);
           try
           {
             this.forward (destinationName, messages);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 4:  // core::RemoteConnection::commit
         {
           // Both the messages and the session acknowledgements are read before commit runs, so
           // the implementation receives them together in one call.
           JMQMessage messages[] = JMQMessagesHelper.read (in);
           JMQSessionAcks acks = JMQSessionAcksHelper.read (in);
           try
           {
             this.commit (messages, acks);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 5:  // core::RemoteConnection::getDestinationNum
         {
           String destinationName = in.read_wstring ();
           // This zero default is never marshalled. write_longlong runs only after
           // getDestinationNum returns, and a JMSException produces an exception reply instead.
           long $result = (long)0;
           try
           {
             $result = this.getDestinationNum (destinationName);
             out = $rh.createReply();
             out.write_longlong ($result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 6:  // core::RemoteConnection::getDestinationProps
         {
           String destinationName = in.read_wstring ();
           Property $result[] = null;
           try
           {
             $result = this.getDestinationProps (destinationName);
             out = $rh.createReply();
             // Written with PropertiesHelper, the same helper cases 7 and 10 use to read property
             // arrays, so the layout is identical in both directions.
             PropertiesHelper.write (out, $result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 7:  // core::RemoteConnection::setDestinationProps
         {
           String destinationName = in.read_wstring ();
           // The properties follow the destination name in the request; createDestination in case
           // 10 reads the same two arguments in the same order.
           Property props[] = PropertiesHelper.read (in);
           try
           {
             this.setDestinationProps (destinationName, props);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 8:  // core::RemoteConnection::getTopics
         {
           String $result[] = null;
           try
           {
             $result = this.getTopics ();
             out = $rh.createReply();
             // Topic names, and queue names in case 9, are both marshalled as a plain string
             // sequence with StringSeqHelper.
             StringSeqHelper.write (out, $result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 9:  // core::RemoteConnection::getQueues
         {
           String $result[] = null;
           try
           {
             $result = this.getQueues ();
             out = $rh.createReply();
             StringSeqHelper.write (out, $result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 10:  // core::RemoteConnection::createDestination
         {
           String destinationName = in.read_wstring ();
           Property props[] = PropertiesHelper.read (in);
           try
           {
             org.omg.CORBA.Object $result = null;
             $result = this.createDestination (destinationName, props);
             out = $rh.createReply();
             // The new destination goes back as a CORBA object reference through write_Object, not
             // as a name; getSecurityAdmin in case 42 uses the same form.
             out.write_Object ($result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 11:  // core::RemoteConnection::deleteDestination
         {
           String destinationName = in.read_wstring ();
           try
           {
             this.deleteDestination (destinationName);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 12:  // core::RemoteConnection::createTempDestination
         {
           try
           {
             String $result = null;
             $result = this.createTempDestination ();
             out = $rh.createReply();
             // The temporary destination is returned as a wide string, the same form case 13 reads
             // back for deleteTempDestination.
             out.write_wstring ($result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 13:  // core::RemoteConnection::deleteTempDestination
         {
           String name = in.read_wstring ();
           try
           {
             this.deleteTempDestination (name);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 14:  // core::RemoteConnection::getDurableSubscribers
         {
           String topic = in.read_wstring ();
           SubscriberInfo $result[] = null;
           try
           {
             $result = this.getDurableSubscribers (topic);
             out = $rh.createReply();
             SubscriberInfoSeqHelper.write (out, $result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 15:  // core::RemoteConnection::get_timeout
         {
           try
           {
             int $result = (int)0;
             $result = this.get_timeout ();
             out = $rh.createReply();
             // The timeout travels as a CORBA long, which is 32 bits and matches the Java int.
             // set_timeout reads it the same way and replies with the boolean the implementation
             // returns.
             out.write_long ($result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 16:  // core::RemoteConnection::set_timeout
         {
           int timeout = in.read_long ();
           try
           {
             boolean $result = false;
             $result = this.set_timeout (timeout);
             out = $rh.createReply();
             out.write_boolean ($result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 17:  // core::RemoteConnection::xa_end
         {
           // The transaction id is unmarshalled by otid_tHelper.read as formatID, bqual_length and
           // the tid octets. Each XA case from 17 to 22 begins with this read before any other
           // argument.
           otid_t txnId = otid_tHelper.read (in);
           JMQSessionAcks acks = JMQSessionAcksHelper.read (in);
           try
           {
             this.xa_end (txnId, acks);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 18:  // core::RemoteConnection::one_phase
         {
           // Read order is transaction id, then messages, then acknowledgements, so one_phase
           // receives all three in a single request.
           otid_t txnId = otid_tHelper.read (in);
           JMQMessage messages[] = JMQMessagesHelper.read (in);
           JMQSessionAcks acks = JMQSessionAcksHelper.read (in);
           try
           {
             this.one_phase (txnId, messages, acks);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 19:  // core::RemoteConnection::xa_prepare
         {
           otid_t txnId = otid_tHelper.read (in);
           JMQMessage messages[] = JMQMessagesHelper.read (in);
           // jtsFlow is read after the message array, making it the last field of the xa_prepare
           // request.
           boolean jtsFlow = in.read_boolean ();
           try
           {
             this.xa_prepare (txnId, messages, jtsFlow);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 20:  // core::RemoteConnection::xa_commit
         {
           otid_t txnId = otid_tHelper.read (in);
           try
           {
             this.xa_commit (txnId);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 21:  // core::RemoteConnection::xa_rollback
         {
           otid_t txnId = otid_tHelper.read (in);
           try
           {
             this.xa_rollback (txnId);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 22:  // core::RemoteConnection::xa_forget
         {
           otid_t txnId = otid_tHelper.read (in);
           try
           {
             this.xa_forget (txnId);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 23:  // core::RemoteConnection::xa_recover
         {
           try
           {
             otid_t $result[] = null;
             $result = this.xa_recover ();
             out = $rh.createReply();
             // The recovered ids are marshalled with xidsHelper as a sequence of otid_t values; if
             // xa_recover throws, an exception reply is sent instead.
             xidsHelper.write (out, $result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 24:  // core::RemoteConnection::receive
         {
           // Both values are 64-bit CORBA long longs read in this order; the timeout is passed to
           // receive unchanged.
           long consumerId = in.read_longlong ();
           long timeout = in.read_longlong ();
           try
           {
             JMQMessage $result = null;
             $result = this.receive (consumerId, timeout);
             out = $rh.createReply();
             // The received message is written with JMQMessageHelper.write, the counterpart of the
             // read that send uses.
             JMQMessageHelper.write (out, $result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 25:  // core::RemoteConnection::bulkReceive
         {
           long consumerId = in.read_longlong ();
           int maxMessages = in.read_long ();
           int maxSize = in.read_long ();
           long timeout = in.read_longlong ();
           // byteSize is an out parameter. The holder starts at 0, bulkReceive may set its value,
           // and that value is written after the message array. The caller must therefore read the
           // messages first and the size second.
           org.omg.CORBA.IntHolder byteSize = new org.omg.CORBA.IntHolder ();
           try
           {
             JMQMessage $result[] = null;
             $result = this.bulkReceive (consumerId, maxMessages, maxSize, timeout, byteSize);
             out = $rh.createReply();
             JMQMessagesHelper.write (out, $result);
             // Written only on success; an exception reply carries neither the messages nor the
             // size.
             out.write_long (byteSize.value);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 26:  // core::RemoteConnection::acknowledge
         {
           // Two 64-bit ids are read in this order and passed straight to acknowledge.
           long connectionId = in.read_longlong ();
           long messageId = in.read_longlong ();
           try
           {
             this.acknowledge (connectionId, messageId);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 27:  // core::RemoteConnection::bulkAcknowledge
         {
           long consumerId = in.read_longlong ();
           // The message ids follow the consumer id as a sequence of 64-bit values read by
           // JavaLongsHelper.
           long messageIds[] = JavaLongsHelper.read (in);
           try
           {
             this.bulkAcknowledge (consumerId, messageIds);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 28:  // core::RemoteConnection::bulkAcknowledgeSession
         {
           // The whole set of session acknowledgements arrives as a single JMQSessionAcks
           // structure, the same type that commit, xa_end and one_phase read.
           JMQSessionAcks acks = JMQSessionAcksHelper.read (in);
           try
           {
             this.bulkAcknowledgeSession (acks);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 29:  // core::RemoteConnection::registerConsumer
         {
           // Five arguments are read in fixed order: three wide strings, then the noLocal and
           // persistent flags. The reply carries the 64-bit value returned by registerConsumer,
           // the same type as the consumerId that receive, deregisterConsumer and startConsumer
           // read.
           String name = in.read_wstring ();
           String useableName = in.read_wstring ();
           String selector = in.read_wstring ();
           boolean noLocal = in.read_boolean ();
           boolean persistent = in.read_boolean ();
           try
           {
             long $result = (long)0;
             $result = this.registerConsumer (name, useableName, selector, noLocal, persistent);
             out = $rh.createReply();
             out.write_longlong ($result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 30:  // core::RemoteConnection::deregisterConsumer
         {
           long consumerId = in.read_longlong ();
           try
           {
             this.deregisterConsumer (consumerId);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 31:  // core::RemoteConnection::setConsumerMode
         {
           long consumerId = in.read_longlong ();
           // The mode is unmarshalled with ModeHelper after the consumer id.
           Mode mode = ModeHelper.read (in);
           try
           {
             this.setConsumerMode (consumerId, mode);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 32:  // core::RemoteConnection::getIterator
         {
           String destinationName = in.read_wstring ();
           String selector = in.read_wstring ();
           try
           {
             MessageIterator $result = null;
             $result = this.getIterator (destinationName, selector);
             out = $rh.createReply();
             // The iterator is marshalled with MessageIteratorHelper after a normal reply is
             // created.
             MessageIteratorHelper.write (out, $result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 33:  // core::RemoteConnection::unsubscribe
         {
           String durableName = in.read_wstring ();
           try
           {
             this.unsubscribe (durableName);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 34:  // core::RemoteConnection::startConsumer
         {
           long consumerId = in.read_longlong ();
           try
           {
             this.startConsumer (consumerId);
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 35:  // core::RemoteConnection::initialize
         {
           try
           {
             // initialize, like start, stop, close and disable below, takes no arguments and
             // returns nothing, so a successful reply has an empty body.
             this.initialize ();
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 36:  // core::RemoteConnection::start
         {
           try
           {
             this.start ();
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 37:  // core::RemoteConnection::stop
         {
           try
           {
             this.stop ();
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 38:  // core::RemoteConnection::close
         {
           try
           {
             this.close ();
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 39:  // core::RemoteConnection::disable
         {
           try
           {
             this.disable ();
             out = $rh.createReply();
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 40:  // core::RemoteConnection::getClientId
         {
           String $result = null;
           // No try here: getClientId has no JMSException reply path, so only the string result is
           // ever written.
           $result = this.getClientId ();
           out = $rh.createReply();
           out.write_wstring ($result);
           break;
         }

         case 41:  // core::RemoteConnection::getMessageClient
         {
           MessageClient $result = null;
           $result = this.getMessageClient ();
           out = $rh.createReply();
           // Like case 40, there is no exception reply path; the client reference is marshalled
           // with MessageClientHelper.
           MessageClientHelper.write (out, $result);
           break;
         }

         case 42:  // core::RemoteConnection::getSecurityAdmin
         {
           try
           {
             org.omg.CORBA.Object $result = null;
             $result = this.getSecurityAdmin ();
             out = $rh.createReply();
             out.write_Object ($result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         case 43:  // core::RemoteConnection::getInfo
         {
           try
           {
             ConsumerInfo $result[] = null;
             $result = this.getInfo ();
             out = $rh.createReply();
             // Consumer information is written as a sequence through ConsumerInfoSeqHelper.
             ConsumerInfoSeqHelper.write (out, $result);
           }
           catch (final javax.jms.JMSException $ex)
           {
             out = $rh.createExceptionReply ();
             javax.jms.JMSExceptionHelper.write (out, $ex);
           }
           break;
         }

         // Not reached while _mtable and the switch agree, since every value stored in the table
         // has its own case; reaching it would return a null reply.
         default:
           break;
       }

       return out;
    } // _invoke

    // Type-specific CORBA::Object operations
    public String[] _ids ()
    { return __ids; }

} // class _RemoteConnectionImplBase
