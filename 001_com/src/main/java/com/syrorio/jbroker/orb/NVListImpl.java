/*
 * NVList whose backing list is created on the first add, with the constructor's count used only as
 * its initial capacity. Each add method appends a new NamedValueImpl, with an empty AnyImpl unless
 * a value is supplied, and returns it; item and remove turn any failure into Bounds.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * Implementation of NVList
 */
public final class NVListImpl
   extends NVList
{
   private ORB _orb;
   private ArrayList _list;
   private int _count;
   
   NVListImpl (ORB orb, int count)
   {
      _orb = orb;
      _count = count;
      // _list will be initialized if it's ever added to.
   }

   /**
    * Reports entries actually added, so a list created with count 5 and never added to returns 0.
    */
   public int count ()
   {
      return _list == null ? 0 : _list.size ();
   }

   public NamedValue add (int flags)
   {
      if (_list == null) {
	 _list = new ArrayList (_count);
      }
      NamedValueImpl nv = new NamedValueImpl (null, new AnyImpl (_orb), flags);
      _list.addElement (nv);
      return nv;
   }

   public NamedValue add_item (String item_name, int flags)
   {
      if (_list == null) {
	 _list = new ArrayList (_count);
      }
      NamedValueImpl nv = new NamedValueImpl (item_name, new AnyImpl (_orb), flags);
      _list.addElement (nv);
      return nv;
   }

   public NamedValue add_value (String item_name, Any val, int flags)
   {
      if (_list == null) {
	 _list = new ArrayList (_count);
      }
      NamedValueImpl nv = new NamedValueImpl (item_name, val, flags);
      _list.addElement (nv);
      return nv;
   }

   /**
    * Before the first add the list is null, so every index, even 0, ends in Bounds.
    */
   public NamedValue item (int index) throws Bounds
   {
      try {
	 return (NamedValue)_list.elementAt (index);
      } catch (Exception ex) {
	 throw new Bounds ();
      }
   }

   public void remove (int index) throws Bounds
   {
      try {
	 _list.removeElementAt (index);
      } catch (Exception ex) {
	 throw new Bounds ();
      }
   }
   
}
