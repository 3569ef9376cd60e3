package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.OutputStream;

/**
 * Helper class for managing a pair of a long label id, and a byte[] specification.
 * This is the basis of IOP's TaggedProfile and ServiceContext.
 *
 */
public
class
TaggedData {
  
  /**
   * Constructs a new <code>TaggedData</code> with the given id and
   * data byte array.
   *
   * @param id_ an <code>int</code> value.
   * @param data_ a <code>byte[]</code> value.
   */
  public TaggedData(int id_, byte[] data_) {
    _id = id_;
    _data = data_;
  }//TaggedData

  
  /**
   * Returns the identifier of the data
   *
   * @return an <code>int</code> identifier.
   */
  public final
  int
  id(){
    return _id;
  }//id

  
  /**
   * Returns the specification data.
   *
   * @return a <code>byte[]</code> data.
   */
  public final
  byte[]
  data() {
    return _data;
  }//data

  
  public final
  void
  write(OutputStream stream_) {
    stream_.write_long(_id);
    stream_.write_long(_data.length);
    stream_.write_octet_array(_data,0,_data.length);
  }//write


  /**
   * an <code>int</code> identifier.
   */
  private int _id;
  /**
   * a <code>byte[]</code> data.
   */
  private byte[] _data;
  
}//TaggedData
