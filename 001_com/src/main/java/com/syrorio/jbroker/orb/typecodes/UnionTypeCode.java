/*
 * Describes a union type code: id, name, discriminator type, ordered members that each have a
 * label, name and type, and the index of the default member, or -1 if there is none. The
 * constructor finds the default by its octet label. write and read carry the fields in the same
 * encapsulated order, and TypeCode.equal reaches equalValues once kinds match. Util.copy_value
 * uses the labels and the default index to pick the active member when it copies a value.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.UnionMember;

public class UnionTypeCode
   extends TypeCode
{
   UnionTypeCode()
   {
      // for read
      super(TCKind._tk_union);
   }
   /**
    * A member whose label Any holds an octet marks the default case. If several do, the last index
    * wins; with none, _defaultIx stays -1.
    */
   public UnionTypeCode(String id, String name, org.omg.CORBA.TypeCode disc, UnionMember[] members)
   {
      super(TCKind._tk_union);
      _id = id;
      _name = name;
      _discriminator = (TypeCode)disc;
      _members = members;
      for (int i=0; i < _members.length; i++)
      {
         if (_members[i].label.type().kind() == TCKind.tk_octet)
            _defaultIx = i;
      }
   }
   /**
    * Checks the count, the discriminator and the default index, then each label and member type in
    * order; ids, names and member names are ignored.
    */
   public boolean equalValues(TypeCode other, ArrayList seen)
   {
      UnionTypeCode otc = (UnionTypeCode)other;
      if (otc._members.length != _members.length)
         return false;
      if (!equal(otc._discriminator, _discriminator, seen))
         return false;
      if (_defaultIx != otc._defaultIx)
         return false;

      for (int i=0; i < _members.length; i++)
      {
         if (!_members[i].label.equal(otc._members[i].label))
            return false;
         if (!equal((TypeCode)_members[i].type, (TypeCode)otc._members[i].type, seen))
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
      os.write_TypeCode(_discriminator);
      // The default index comes before the members so that read knows which label is an octet
      // before it reaches it.
      os.write_long(_defaultIx);
      os.write_long(_members.length);
      for (int i=0; i < _members.length; i++)
      {
         _members[i].label.write_value(os);
         os.write_string(_members[i].name);
         os.write_TypeCode(_members[i].type);
      }
      os.endEncapsulation(mark);
   }
   public void read(ORB orb, InputStream is)
   {
      boolean be = is.startEncapsulation();
      _id = is.read_string();
      _name = is.read_string();
      _discriminator = (TypeCode)is.read_TypeCode();
      _defaultIx = is.read_long();
      int count = is.read_long();
      if (count < 0)
         throw new MARSHAL();
      ArrayList members = new ArrayList(10);
      for (int i=0; i < count; i++)
      {
         UnionMember member = new UnionMember();
         member.label = orb.create_any();
         // The default member's label is an octet whatever the discriminator is, and every other
         // label is decoded with the discriminator type. Example: with default index 2, member 2
         // reads one octet, while members 0 and 1 read discriminator values.
         if (i == _defaultIx)
            member.label.insert_octet(is.read_octet());
         else
            member.label.read_value(is, _discriminator);
         member.name = is.read_string();
         member.type = is.read_TypeCode();
         members.addElement(member);
      }
      _members = new UnionMember[members.size()];
      for (int i=0; i < _members.length; i++)
         _members[i] = (UnionMember)members.elementAt(i);
      is.endEncapsulation(be);
   }
   public String id()
      throws BadKind
   {
      return _id;
   }
   public String name()
      throws BadKind
   {
      return _name;
   }
   public int member_count()
      throws BadKind
   {
      return _members.length;
   }
   public String member_name(int i)
      throws BadKind, Bounds
   {
      if (i < _members.length)
         return _members[i].name;
      else
         throw new Bounds();
   }
   public org.omg.CORBA.TypeCode member_type(int i)
      throws BadKind, Bounds
   {
      if (i < _members.length)
         return _members[i].type;
      else
         throw new Bounds();
   }
   public Any member_label(int i)
      throws BadKind, Bounds
   {
      if (i < _members.length)
         return _members[i].label;
      else
         throw new Bounds();
   }
   public org.omg.CORBA.TypeCode discriminator_type()
      throws BadKind
   {
      return _discriminator;
   }
   public int default_index()
      throws BadKind
   {
      return _defaultIx;
   }
   private String _id;
   private String _name;
   private UnionMember[] _members;
   private TypeCode _discriminator;
   /**
    * -1 means no default member; read replaces it with the encoded value.
    */
   private int _defaultIx = -1;
}
