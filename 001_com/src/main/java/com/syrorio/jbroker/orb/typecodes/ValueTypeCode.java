/*
 * Describes a value type code: id, name, type modifier, concrete base type and ordered members
 * that each have a name, type and access. The no-argument constructor gives an empty description,
 * used for reading and as TypeCode's shared fallback for classes without their own type code.
 * write and read use one encapsulated field order, and TypeCode.equal calls equalValues after the
 * kinds match.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;

public class ValueTypeCode
   extends TypeCode
{
   public ValueTypeCode()
   {
      // for read
      super(TCKind._tk_value);
   }
   /**
    * A null concrete argument keeps the tk_null placeholder, so write still has a type code to
    * emit in that slot.
    */
   public ValueTypeCode(String id, String name, short modifier, org.omg.CORBA.TypeCode concrete, ValueMember[] members)
   {
      super(TCKind._tk_value);
      _id = id;
      _name = name;
      _members = members;
      _typeModifier = modifier;
      if (concrete != null)
         _concreteBase = (TypeCode)concrete;
   }
   /**
    * Compares the modifier and the concrete base, then each member's type and access in order;
    * ids, names and member names are not compared.
    */
   public boolean equalValues(TypeCode other, ArrayList seen)
   {
      ValueTypeCode otc = (ValueTypeCode)other;
      if (_typeModifier != otc._typeModifier)
         return false;
      if (!equal(_concreteBase, otc._concreteBase, seen))
         return false;
      if (otc._members.length != _members.length)
         return false;

      for (int i=0; i < _members.length; i++)
      {
         if (!equal((TypeCode)_members[i].type, (TypeCode)otc._members[i].type, seen))
            return false;
         if (_members[i].access != otc._members[i].access)
            return false;
      }
      return true;
   }
   public void write(OutputStream os)
   {
      os.write_long(_tcKind);
      int mark = os.startEncapsulation();
      os.write_string(_id);
      os.write_string(_name);
      os.write_short(_typeModifier);
      os.write_TypeCode(_concreteBase);
      os.write_long(_members.length);
      for (int i=0; i < _members.length; i++)
      {
         ValueMember vm = _members[i];
         os.write_string(vm.name);
         os.write_TypeCode(vm.type);
         os.write_short(vm.access);
      }
      os.endEncapsulation(mark);
   }
   public void read(ORB orb, InputStream is)
   {
      boolean be = is.startEncapsulation();
      _id = is.read_string();
      _name = is.read_string();
      _typeModifier = is.read_short();
      _concreteBase = (TypeCode)is.read_TypeCode();
      int count = is.read_long();
      if (count < 0)
         throw new MARSHAL();
      ArrayList members = new ArrayList(10);
      for (int i=0; i < count; i++)
      {
         ValueMember vm = new ValueMember();
         vm.name = is.read_string();
         // Each member's name, type and access are read in the same order that write emits them.
         vm.type = (TypeCode)is.read_TypeCode();
         vm.access = is.read_short();
         members.addElement(vm);
      }
      _members = new ValueMember[members.size()];
      for (int i=0; i < _members.length; i++)
         _members[i] = (ValueMember)members.elementAt(i);
      is.endEncapsulation(be);
   }
   private String _id = "";
   private String _name = "";
   private short _typeModifier;
   /**
    * These defaults let an instance that was never read still be written or compared, as having no
    * members and a tk_null base.
    */
   private TypeCode _concreteBase = _noConcreteBase;
   private ValueMember[] _members = _noMembers;
   private static final ValueMember[] _noMembers = new ValueMember[0];
   private static final TypeCode _noConcreteBase = new TypeCode(TCKind._tk_null);
}
