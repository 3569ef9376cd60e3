/*
 * Keeps a synchronized sorted map keyed by XidImpl, with this object as the TreeMap comparator, so
 * lookups use XidImpl.compare rather than equals or hashCode.
 */
package com.syrorio.jms.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class XidMap implements Comparator {
   private final Map _map;

   public XidMap() {
      _map = Collections.synchronizedMap(new TreeMap(this));
   }

   public boolean containsKey(XidImpl key) {
      return _map.containsKey(key);
   }
   public Object get(XidImpl key) {
      return _map.get(key);
   }
   public void put(XidImpl key, Object value) {
      _map.put(key, value);
   }
   public void remove(XidImpl key) {
      _map.remove(key);
   }

   public int size() {
      return _map.size();
   }

   /**
    * Casts both keys to XidImpl, so a key of any other type throws ClassCastException.
    */
   public int compare(Object o1, Object o2) {
      return XidImpl.class.cast(o1).compare(XidImpl.class.cast(o2));
   }

   public Set keySet() {
      return _map.keySet();
   }

   public Collection values() {
      return _map.values();
   }

   public String toString() {
      return _map.toString();
   }

   private final static XidImpl[] _type = new XidImpl[] { null };
}
