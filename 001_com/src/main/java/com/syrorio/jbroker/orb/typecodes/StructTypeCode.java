/*
 * Describes a struct type code: repository id, name and an ordered array of members, each a name
 * and a type. Construction links sequence members whose content is a recursive placeholder with
 * this struct's id back to this struct. TypeCode.equal calls equalValues once kinds match. write
 * emits the kind and then an encapsulation, and read fills a blank instance from that
 * encapsulation. The protected constructors let subclasses reuse the layout under another kind.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public class StructTypeCode
   extends TypeCode
{
   StructTypeCode()
   {
      // for read
      super(TCKind._tk_struct);
   }
   protected StructTypeCode(int tk)
   {
      // for subclasses
      super(tk);
   }

   public StructTypeCode(String id, String name, StructMember[] members)
   {
      this(TCKind._tk_struct, id, name, members);
   }
   /**
    * Keeps the given array itself and then resolves placeholders, so the members and each member
    * type must be non-null instances of this package's TypeCode, since processAnyRecursion casts
    * them.
    */
   protected StructTypeCode(int tk, String id, String name, StructMember[] members)
   {
      super(tk);
      _id = id;
      _name = name;
      _members = members;
      processAnyRecursion();
   }

   private void processAnyRecursion()
   {
      if (_tcKind != TCKind._tk_struct)
         return;
      for (int i=0; i < _members.length; i++)
      {
         TypeCode t = (TypeCode)_members[i].type;
         // Placeholders are looked for only in members that are themselves sequences.
         if (t._tcKind == TCKind._tk_sequence)
         {
            SequenceTypeCode tc = (SequenceTypeCode)t;
            // complete(this) runs only when the placeholder's id equals this struct's id; a
            // BadKind from content_type is ignored.
            try
            {
               // -99 marks a recursive placeholder content type
               if (tc.content_type() != null && ((TypeCode)tc.content_type())._tcKind == -99
                   && tc.content_type().id().equals(_id))
                  tc.complete(this);
            }
            catch (BadKind ex)
            {
               // ignore
            }
         }
      }
   }
   /**
    * Compares the member count, then the member types pairwise in order, passing seen along so
    * recursive types stop. Member names, id and name are not compared.
    */
   public boolean equalValues(TypeCode other, ArrayList seen)
   {
      StructTypeCode otc = (StructTypeCode)other;
      if (otc._members.length != _members.length)
         return false;

      for (int i=0; i < _members.length; i++)
      {
         if (!equal((TypeCode)_members[i].type, (TypeCode)otc._members[i].type, seen))
            return false;
      }
      return true;
   }
   public void write(OutputStream os)
   {
      // The kind goes outside the encapsulation, while read starts at the encapsulation, so the
      // kind is consumed before read is called.
      os.write_long(_tcKind);
      int mark = os.startEncapsulation();
      os.write_string(_id);
      os.write_string(_name);
      os.write_long(_members.length);
      for (int i=0; i < _members.length; i++)
      {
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
      int count = is.read_long();
      // A negative count cannot be a length, so it is rejected before any member is read.
      if (count < 0)
         throw new MARSHAL();
      ArrayList members = new ArrayList(10);
      for (int i=0; i < count; i++)
      {
         StructMember member = new StructMember();
         member.name = is.read_string();
         member.type = is.read_TypeCode();
         members.addElement(member);
      }
      // The list grows past its initial 10 as needed; its elements are then copied into an array
      // of exactly the right size.
      _members = new StructMember[members.size()];
      for (int i=0; i < _members.length; i++)
         _members[i] = (StructMember)members.elementAt(i);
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
   public String member_name(int i) throws BadKind, Bounds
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
   protected String _id;
   protected String _name;
   protected StructMember[] _members;
}
