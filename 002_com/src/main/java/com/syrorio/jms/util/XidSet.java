/*
 * Keeps a synchronized sorted set of XidImpl, ordered and deduplicated by XidImpl.compare through
 * this object's compare method.
 */
package com.syrorio.jms.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class XidSet implements Comparator {
   private final Set _set;
   public XidSet() {
      _set = Collections.synchronizedSet(new TreeSet(this));
   }
   public void add(XidImpl key) {
      _set.add(key);
   }
   public boolean contains(XidImpl key) {
      return _set.contains(key);
   }
   public void remove(XidImpl key) {
      _set.remove(key);
   }
   public int size() {
      return _set.size();
   }

   public int compare(Object o1, Object o2) {
      return XidImpl.class.cast(o1).compare(XidImpl.class.cast(o2));
   }
   /**
    * Passing a zero-length XidImpl array makes toArray return a new array of that runtime type, so
    * the cast holds.
    */
   public XidImpl[] keys() {
      return (XidImpl[])_set.toArray(_type);
   }

   private final static XidImpl[] _type = new XidImpl[0];
}
