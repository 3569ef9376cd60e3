package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

import org.omg.CORBA.INTERNAL;

/**
 * A helper class that encapsulates a list of {@link TaggedComponent}'s.
 */
public
class
TaggedComponentList {

  /**
   * variables.
   */
  private int _size = 0;
  private TaggedComponent[] _components;

  
  /**
   * Creates a new <code>TaggedComponentList</code> with a default initial
   * number of slots of 2.
   */
  public
  TaggedComponentList() {
    this(2);
  }//TaggedComponentList

  /**
   * Creates a new <code>TaggedComponentList</code> with the given
   * initial capacity.
   *
   * @param initialCapacity the initial number of slots for components.
   */
  public
  TaggedComponentList(int initialCapacity) {
    _size = 0;
    _components = new TaggedComponent[initialCapacity];
  }//TaggedComponentList


  /**
   * Returns <code>true</code> if this component list is empty; that is,
   * it contains no components.
   *
   * @return <code>true</code> if this component list is empty; that is,
   * it contains no components.
   */
  public final
  boolean
  isEmpty() {
    return(_size == 0);
  }//isEmpty


  /**
   * Returns the first {@link TaggedComponent} with the given component id.
   *
   * @param id an <code>int</code> component id.
   * @return A {@link TaggedComponent} whose id matches the given id or
   * <code>null</code> if none was found.
   */
  public final
  TaggedComponent
  getComponentWithId(int id) {
    TaggedComponent result = null;
    for (int i = 0; i<_size; i++)
      if (_components[i].id() == id) {
        result = _components[i];
        break;
      }//if
    return result;
  }//getComponentWithId

  
  /**
   * Removes the {@link TaggedComponent}s with the given id found while
   * scanning the list.
   * 
   * @param id an <code>int</code> component id.
   * @return the last {@link TaggedComponent} removed;
   * <code>null</code> if none was removed.
   */
  public final
  TaggedComponent
  removeComponentWithId(int id) {
    TaggedComponent result = null;
    for(int i = 0; i<_size; i++)
      if(_components[i].id() == id) {
	result = _components[i];
	removeComponent(i--);
      }//if
    return result;
  }//removeComponentWithId

  
  /**
   * Returns the {@link TaggedComponent} at the given slot index of
   * this list.
   *
   * @param index an <code>int</code> slot index.
   * @return a {@link TaggedComponent}.
   * @throws INTERNAL if the index is not below the list size.
   */
  public final
  TaggedComponent
  getComponent(int index) {
    if (index >= _size) throw new INTERNAL();
    return _components[index];
  }//getComponent

  /**
   * Removes a TaggedComponent at the given index.
   */
  
  public final
  void
  removeComponent(int index) {
    _size--;
    for(int i=index;i<_size;i++)
      _components[i] = _components[i+1];
  }//removeComponent

  
  public final
  int
  size() {
    return _size;
  }//size

  
  public final
  TaggedComponentList
  add(TaggedComponent[] components) {
    for (int i=0;i<components.length;i++) {
      TaggedComponent component = components[i];
      if (component!=null) add(component);
    }//for
    return this;
  }//add

  /**
   * Appends the specified component at the end of this
   * <code>TaggedComponentList</code>. Grows the list if necessary.
   */
  public final
  TaggedComponentList
  add(TaggedComponent component) {
    int length = _components.length;
    if (_size+1 >= length) {
      TaggedComponent[] newComs = new TaggedComponent[2*length];
      for (int i=0;i<length;i++) newComs[i] = _components[i];
      _components = newComs;
    }//if
    _components[_size++] = component;
    return this;
  }//add


  public final static
  TaggedComponentList
  read(InputStream istream_) {
    TaggedComponentList list = null;
    int n = istream_.read_long();
    
    if (n > 0){
      list = new TaggedComponentList();
      for (int i=0; i<n; i++) 
        list.add(TaggedComponent.read(istream_));
    }//if
    
    return list;
  }//read

  
  public final static
  void
  write(TaggedComponentList list_, OutputStream ostream_) {
    if (list_ == null) ostream_.write_long(0);
    else {
      ostream_.write_long(list_._size);
      for (int i = 0; i<list_._size; i++)
        list_._components[i].write(ostream_);
    }//else
  }//write


}//TaggedComponentList
