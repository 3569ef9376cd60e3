package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.INTERNAL;

public final
class
ServerResponse
extends OutputStreamImpl
implements Response {
  
  final
  ReplyHeader _header;
  
  boolean _headerMarshalled = false;
  int _headerOffset;

  
  public
  ServerResponse(ORB orb_,
		 ServiceContextList list_,
		 int requestId_,
		 int status_,
		 byte[] buffer_,
		 boolean endian_,
		 byte major_,
		 byte minor_) {
    
    super(orb_, endian_, buffer_, 0, major_, minor_);
    _header = ReplyHeader.create(requestId_, status_, major_, minor_, list_);
    
    // GIOP reply message header; the message size is filled in by write()
    MessageHeader.write(this, (byte) 1, major_, minor_);
    
  }//ServerResponse
  

  public
  ServerResponse(ClientResponse response_) {
    super(response_._orb,
          response_._endian,
          response_._buffer,
          MessageHeader.getTotalMessageLength(response_._buffer,
                                              response_._endian),
          response_._major,
          response_._minor);
    _header = response_.header();
  }//ServerResponse

  
  public final
  ReplyHeader
  header() {
    return _header;
  }//header

  
  public final
  void
  marshalHeader() {
    if (_headerMarshalled) throw new INTERNAL();
    _header.write(this);
    
    _headerOffset = _cursor;
    
    _headerMarshalled = true;
  }//marshalHeader
  

  public final
  byte
  messageType() {
    return 1;
  }//messageType
  

  public final
  int
  requestId() {
    return _header.requestId();
  }//requestId

  
  public final
  void
  write(java.io.OutputStream s)
    throws IOException {
    
    //Write message size (excluding the 12 byte GIOP header)
    write_long(_cursor - 12, 8);
    
    if (_dump) {
      System.out.println("Response: ->");
      dump(System.out);
    }//if
    
    super.write(s);
  }//write

  
  public final
  void
  modifyRequestIdInBuffer(int requestId) {
    int offset = 12;//GIOP header of 12 bytes
    
    //bytes for the service context count
    offset = offset + 4;

    ServiceContextList list = _header.serviceContextList();
    if (list != null) {
      for (int i = 0;i<list.size();i++) {
        //bytes for context id and data length
        offset = offset + 8;
        offset = align(offset + list.getContext(i).data().length, 4);
      }//for
    }//if
    
    write_long(requestId,offset);
    _header.requestId(requestId);
  }//modifyRequestIdInBuffer

}//ServerResponse
