/*
 * Reads an incoming GIOP request as an input stream and builds the reply streams for it. The
 * raw-bytes constructor takes the GIOP version from header bytes 4 and 5, skips the 12-byte
 * message header, decodes the RequestHeader and drops some service contexts. Reply interceptors
 * are installed with setReplyInterceptors. Pre-reply interceptors fire from doPreReplyProcessing.
 * Each create*Reply method builds a ServerResponse that reuses this request's id, service context
 * list, buffer, byte order and version. It then fires the post-reply interceptors on the reply
 * header and marshals that header, so the caller writes only the body.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.interceptor.PostReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.Util;

import java.io.IOException;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

public final
class
ServerRequest
extends InputStreamImpl
implements Request,
           ResponseHandler {
 
  private final RequestHeader _header;
  private PreReplyInterceptor[] _preRep;
  private PostReplyInterceptor[] _postRep;

  private final static boolean _debug = false;
  
  
  public
  ServerRequest(ClientRequest other) {
    // Shares the ClientRequest's buffer, cursor and byte order, so no bytes are copied or parsed
    // again.
    super(other._orb, other._buffer, other._cursor, other._endian,
          other._major, other._minor);

    // Moves the cursor by the ClientRequest's header offset and reuses its decoded header instead
    // of reading the header a second time.
    advanceCursor(other._headerOffset);
    _header = other._header;
    PreReply(_header, (Policy[])null);
    
  }//ServerRequest
  
  
  public
  ServerRequest(ORB orb_, byte[] buffer_, boolean endian_) {
    this(orb_,buffer_,buffer_.length,endian_);
  }//ServerRequest

  
  private
  ServerRequest(ORB orb_, byte[] buffer_, int n_, boolean endian_) {
    // Bytes 4 and 5 of a GIOP message header hold the major and minor protocol version.
    super(orb_,buffer_,n_, endian_, buffer_[4], buffer_[5]);
    
    // Compute size of Message
    _size = MessageHeader.getTotalMessageLength(buffer_, endian_);
    
    // Dumps only when the flags show no more fragments follow, so a fragmented message is printed
    // once, at its last part.
    if (_dump && !MessageHeader.moreFragments(buffer_)) {
      System.out.println("Request: <-");
      dump(System.out);
    }//if

    // skip the 12 byte GIOP message header
    advanceCursor(12);
    // The version is passed because the request header layout differs between GIOP versions.
    _header = RequestHeader.read(this, _major, _minor);
    ServiceContextList serContList = _header.serviceContextList();
      
    // The list is null when the request carried no contexts. The replies built below reuse this
    // same list, so anything removed here is not sent back in a reply.
    if (serContList != null) {
      serContList.removeContextWithId(ServiceContext.SENDING_CONTEXT_RUNTIME);
      serContList.
        removeContextWithId(1313165056);
      serContList.removeContextWithId(ServiceContext.CODE_SETS_ID);
    }//if

  }//ServerRequest


  /**
   * Either array may be null; PreReply and PostReply skip a null array.
   */
  public void setReplyInterceptors(PreReplyInterceptor pre[],
                                   PostReplyInterceptor post[]) {
    _preRep = pre;
    _postRep = post;
  }//setReplyInterceptors
  
  
  public final void doPreReplyProcessing() {
    PreReply(_header, (Policy[])null);
  }//doPreReplyProcessing


  public final void doPreReplyProcessing(Policy[] requestingPolicy) {
    PreReply(_header, requestingPolicy);
  }//doPreReplyProcessing
  
  
  // Fire Pre Reply Interceptors
  private
  final void
  PreReply(RequestHeader hdr, Policy[] requestingPolicy) {
    if (_preRep != null){
      for (int i=0;i<_preRep.length;i++)
        _preRep[i].interceptPreReply(hdr, requestingPolicy);
    }//if
  }//PreReply

  
  // Fire Post Reply Interceptors
  private
  final void
  PostReply(ReplyHeader replyHdr, SystemException sysEx) {
    if (_postRep != null) {
      for(int i=0;i<_postRep.length;i++)
        _postRep[i].interceptPostReply(replyHdr, sysEx);
    }//if
  }//PostReply
  
  /**
   * Creates a new "normal" {@link ServerResponse}.
   */
  public final
  OutputStream
  createReply() {
    // Status 0 marks a normal reply, 1 a user exception, 2 a system exception and 3 a location
    // forward, as used by the factory methods below.
    ServerResponse stream =
      new ServerResponse(_orb,_header.serviceContextList(),
			 _header.requestId(), 0,
			 _buffer, _endian, _major, _minor);

    // Interceptors see the reply header before marshalHeader writes it; marshalHeader throws
    // INTERNAL if called twice on one stream.
    PostReply(stream.header(), null);
    stream.marshalHeader();

    return stream;
  }//createReply
  

  /**
   * Creates a new {@link ServerResponse} with an exception status.
   */
  public final
  OutputStream
  createExceptionReply() {
    ServerResponse stream =
      new ServerResponse(_orb,_header.serviceContextList(),
			 _header.requestId(), 1,
			 _buffer, _endian, _major, _minor);
    
    PostReply(stream.header(), null);
    stream.marshalHeader();

    return stream;
  }//createExceptionReply

  
  /**
   * Creates a new system exception reply.
   */ 
  public final
  OutputStream
  createSystemExceptionReply() {
    
    ServerResponse stream =
      new ServerResponse(_orb, _header.serviceContextList(),
			 _header.requestId(), 2,
			 _buffer, _endian, _major, _minor);

    PostReply(stream.header(), null);
    stream.marshalHeader();

    return stream;
  }//createSystemExceptionReply


  /**
   * Creates a new system exception reply containing the given exception.
   * For an {@link UnknownException} the original exception is also sent
   * in an UNKNOWN_EXCEPTION_INFO service context.
   */
  public final
  OutputStream
  createSystemExceptionReply(SystemException sysEx) {
    
    // The original throwable is encoded as a value inside an encapsulation and carried in an
    // UNKNOWN_EXCEPTION_INFO context.
    if (sysEx instanceof UnknownException) {
      Throwable origEx = ((UnknownException)sysEx).originalEx;
      com.syrorio.jbroker.orb.OutputStream os =
	new OutputEncapsulation(_orb);
      os.write_value(origEx);

      ServiceContext servCon =
	new ServiceContext(ServiceContext.UNKNOWN_EXCEPTION_INFO,
			   os.getBytes());
      ServiceContextList contextList = _header.serviceContextList();
      // A missing list is created and stored on the header before the response is built, because
      // the response takes its context list from the header.
      if (contextList == null) {
	contextList = new ServiceContextList();
	_header.serviceContextList(contextList);
      }//if
      contextList.add(servCon);
    }//if
    
    ServerResponse stream =
      new ServerResponse(_orb, _header.serviceContextList(),
			 _header.requestId(), 2,
			 _buffer, _endian, _major, _minor);
            
    // Only this factory passes the exception to the post-reply interceptors; the others pass null.
    PostReply(stream.header(), sysEx);
    stream.marshalHeader();
    
    // The exception body must follow the marshalled reply header in the stream.
    Util.writeSysException(sysEx,stream);

    return stream;
  }//createSystemExceptionReply
  
  
  /**
   * Creates a new reply forwarding the request to the given
   * <code>ior</code>.
   */
  public final
  OutputStream
  createLocationForwardReply(IOR ior) {
    ServerResponse stream =
      new ServerResponse(_orb, _header.serviceContextList(),
			 _header.requestId(), 3,
			 _buffer, _endian, _major, _minor);
    
    PostReply(stream.header(), null);
    stream.marshalHeader();
    
    // The forwarding target IOR forms the reply body.
    ior.write(stream);
    
    return stream;
  }//createLocationForwardReply
  
  
  public final
  RequestHeader
  header() {
    return _header;
  }//header

  
  public final
  void
  write(java.io.OutputStream stream)
    throws IOException {
    // A server-side request is never written out, so any call fails with INTERNAL.
    throw new INTERNAL();
  }//write


  public final
  byte
  messageType() {
    // 0 is the GIOP Request message type; ServerResponse reports 1 for Reply.
    return 0;
  }//messageType


  public final
  int
  requestId() {
    return _header.requestId();
  }//requestId

  
  public final
  boolean
  responseExpected() {
    return _header.responseExpected();
  }//responseExpected
  
  
}//ServerRequest
