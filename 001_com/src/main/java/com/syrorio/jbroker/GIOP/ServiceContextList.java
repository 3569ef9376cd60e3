package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

import org.omg.CORBA.INTERNAL;

/**
 * Class ServiceContextList
 *
 */

public final
class
ServiceContextList {

  /**
   * variables.
   */
  private int _size = 0;
  private ServiceContext[] _contexts;


  /**
   * Creates a new <code>ServiceContextList</code> with a default initial
   * capacity of 5.
   */
  public
  ServiceContextList() {
    this(5);
  }//ServiceContextList


  /**
   * Creates a new <code>ServiceContextList</code> with the given initial
   * capacity.
   *
   * @param initialCapacity an <code>int</code> value.
   */
  public
  ServiceContextList(int initialCapacity) {
    _size = 0;
    _contexts = new ServiceContext[initialCapacity];
  }//ServiceContextList


  /**
   * Returns <code>true</code> if this list of contexts contains no elements.
   *
   * @return <code>true</code> if this list of contexts contains no elements.
   */
  public final
  boolean
  isEmpty() {
    return(_size == 0);
  }//isEmpty


  /**
   * Removes all elements from this list.
   */
  public final
  void
  clear() {
    _size = 0;
  }//clear


  /**
   * Returns the first <code>ServiceContext</code> with the given <tt>id</tt>.
   *
   * @param id an <code>int</code> id for which to search the list.
   * @return the first <code>ServiceContext</code> with the given id.
   */
  public final
  ServiceContext
  getContextWithId(int id) {
    ServiceContext result = null;
    for (int i = 0; i<_size; i++)
      if (_contexts[i].id() == id) {
        result = _contexts[i];
        break;
      }//if
    return result;
  }//getContextWithId


  /**
   * Removes the <code>ServiceContext</code>s with the given <tt>id</tt>
   * found while scanning the list.
   *
   * @param id an <code>int</code> id for which to remove a ServiceContext.
   * @return the last <code>ServiceContext</code> removed; <code>null</code>
   * if none was removed.
   */
  public final
  ServiceContext
  removeContextWithId(int id) {
    ServiceContext result = null;
    for(int i = 0; i<_size; i++)
      if(_contexts[i].id() == id) {
	result = _contexts[i];
        removeContext(i--);
      }//if
    return result;
  }//removeContextWithId


  public final
  ServiceContext
  getContext(int index) {
    if (index >= _size) throw new INTERNAL();
    return _contexts[index];
  }//getContext
  
  
  /**
   * Removes a ServiceContext at the given index.
   *
   * @param index an <code>int</code> index into this list.
   */
  public final
  void
  removeContext(int index) {
    _size--;
    for(int i=index;i<_size;i++)
      _contexts[i] = _contexts[i+1];
  }//removeContext


  /**
   * Returns the size of this list.
   *
   * @return an <code>int</code> elements count.
   */
  public final
  int
  size() {
    return _size;
  }//size

  
  /**
   * Adds a <code>ServiceContext</code> to the end of this list.
   *
   * @param context a <code>ServiceContext</code> to add to the list.
   */
  public final void add(ServiceContext context) {
    if (_size + 1 >= _contexts.length) {
      ServiceContext[] scList = new ServiceContext[2 * _contexts.length];
      for (int i=0; i<_contexts.length; i++) scList[i] = _contexts[i];
      _contexts = scList;
    }//if

    _contexts[_size++] = context;    
  }//add
  

  /**
   * Reads the given {@link InputStream} for a {@link ServiceContextList} that
   * was written with the {@link #write} method.
   *
   * @return a <code>ServiceContextList</code> that was read.
   */
  public final static
  ServiceContextList
  read(InputStream is) {
    ServiceContextList scList = null;
    int n = is.read_long();
    if (n > 0){
      scList = new ServiceContextList();
      for (int i=0; i<n; i++) scList.add(ServiceContext.read(is));
    }//if
    return scList;
  }//read


  /**
   * Write contents of the given <code>ServiceContextList</code> onto the
   * given {@link OutputStream}.
   *
   * @param scList Service Context List
   * @param os OutputStream to write on.
   */
  public final static
  void
  write(ServiceContextList scList, OutputStream os) {
    if (scList == null)
      os.write_long(0);
    else {
      os.write_long(scList._size);
      
      for (int i = 0; i<scList._size; i++)
	scList._contexts[i].write(os);
    }//else
  }//write


}//ServiceContextList
