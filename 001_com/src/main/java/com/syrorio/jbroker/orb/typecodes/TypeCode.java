/*
 * Base type code for this ORB: it holds the kind, answers the parameter-free kinds directly and
 * supplies defaults that the subclasses for constructed kinds override. equal walks two type codes
 * recursively, unwrapping aliases and recording compared pairs so self-referencing types stop,
 * then hands the kind-specific comparison to equalValues. create picks a blank subclass for a kind
 * so that read can fill it. The static tables map kinds to shared primitive instances and Java
 * classes to type codes, and they are filled once at class load.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.GIOP.obv.ObvUtil;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.ArrayList;

import java.util.Hashtable;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public class TypeCode
   extends org.omg.CORBA.TypeCode
{
   /**
    * Caches both kind classifications so isEmpty and supportsNesting need no switch later.
    */
   public TypeCode(int tk)
   {
      _tcKind = tk;
      _isEmpty = isEmpty(_tcKind);
      _supportsNesting = supportsNesting(_tcKind);
   }
   public boolean equal(org.omg.CORBA.TypeCode other)
   {
      return equal(this, (TypeCode)other, null);
   }
   public boolean equivalent(org.omg.CORBA.TypeCode other)
   {
      //REVIEW: not same as equal
      return equal(other);
   }
   public org.omg.CORBA.TypeCode get_compact_typecode()
   {
      //REVIEW: no wstrings
      return null;
   }
   /**
    * Any object that is not this package's TypeCode is unequal; otherwise the recursive equal
    * decides.
    */
   public boolean equals(Object o)
   {
      if (o instanceof TypeCode)
         return equal((TypeCode)o);
      else
         return false;
   }

   /**
    * pairs holds compared type codes flattened as a,b,a,b; each even index and the one after it
    * form a pair, matched in either order. Example: with [A,B,C,D], n is 3, so i takes 0 and 2 and
    * checks (A,B) and then (C,D).
    */
   private static final boolean alreadyWorkingOn(Object a, Object b, ArrayList pairs)
   {
      int n = pairs.size() - 1;
      for (int i=0; i < n; i+=2)
      {
         Object pa = pairs.elementAt(i);
         Object pb = pairs.elementAt(i+1);
         if (pa == a && pb == b
             || pa == b && pb == a)
            return true;
      }
      return false;
   }

   /**
    * Identity and null checks come first. A pair already in progress counts as equal, which ends
    * recursion on a self-referencing type. An alias on either side is replaced by its content and
    * compared through the public equal, so an alias equals its target. Otherwise the kinds must
    * match, the pair is recorded and equalValues compares the parameters.
    */
   static boolean equal(TypeCode a, TypeCode b, ArrayList pairs)
   {
      // must handle recursion
      if (a == b)
         return true;
      if (a == null || b == null)
         return false;
      if (pairs != null && alreadyWorkingOn(a, b, pairs))
         return true;

      try
      {
         if (a._tcKind == TCKind._tk_alias)
            return ((AliasTypeCode)a).content_type().equal(b);
         if (b._tcKind == TCKind._tk_alias)
            return ((AliasTypeCode)b).content_type().equal(a);
      }
      catch (BadKind ex)
      {
         // never happen
      }
      if (a._tcKind != b._tcKind)
         return false;
      // The list is created on the first call that reaches a kind match and is then shared by
      // every nested call made from equalValues.
      if (pairs == null)
         pairs = new ArrayList(10);
      pairs.addElement(a);
      pairs.addElement(b);
      return a.equalValues(b, pairs);
   }
   /**
    * Parameter-free kinds are equal once their kinds match.
    */
   protected boolean equalValues(TypeCode other, ArrayList seen)
   {
      return true;
   }
   /**
    * Only the kind is written; subclasses with parameters append an encapsulation after it.
    */
   public void write(OutputStream os)
   {
      os.write_long(_tcKind);
   }
   /**
    * Nothing follows the kind for parameter-free kinds.
    */
   public void read(ORB orb, InputStream is)
   {
   }
   /**
    * Returns a new, unfilled instance on which the caller then calls read. Principal, TypeCode and
    * any kind not listed get the plain base class.
    */
   public static TypeCode create(int kind)
   {
      switch (kind)
      {
         case TCKind._tk_struct:
            return new StructTypeCode();
         case TCKind._tk_union:
            return new UnionTypeCode();
         case TCKind._tk_sequence:
            return new SequenceTypeCode();
         case TCKind._tk_array:
            return new ArrayTypeCode();
         case TCKind._tk_alias:
            return new AliasTypeCode();
         case TCKind._tk_enum:
            return new EnumTypeCode();
         case TCKind._tk_except:
            return new ExceptTypeCode();
         case TCKind._tk_Principal:
         case TCKind._tk_TypeCode:
            return new TypeCode(kind);
         case TCKind._tk_objref:
            return new ObjrefTypeCode();
         case TCKind._tk_value:
            return new ValueTypeCode();
         case TCKind._tk_string:
            return new StringTypeCode();
         case TCKind._tk_wstring:
            return new WStringTypeCode();
         case TCKind._tk_value_box:
            return new BoxValueTypeCode();
         case TCKind._tk_abstract_interface:
            return new AbstractTypeCode();
         default:
           return new TypeCode(kind);
      }
   }
   public final TCKind kind()
   {
      return TCKind.from_int(_tcKind);
   }
   /**
    * These accessors throw BadKind unless a subclass for a kind that has the parameter overrides
    * them.
    */
   public String id() throws BadKind
   {
      throw new BadKind();
   }
   public String name() throws BadKind
   {
      throw new BadKind();
   }
   public int member_count() throws BadKind
   {
      throw new BadKind();
   }
   public String member_name(int index) throws BadKind, Bounds
   {
      throw new BadKind();
   }
   public org.omg.CORBA.TypeCode member_type(int index) throws BadKind, Bounds
   {
      throw new BadKind();
   }
   public Any member_label(int index) throws BadKind, Bounds
   {
      throw new BadKind();
   }
   /**
    * Unlike the accessors around them, these three return a neutral value instead of throwing.
    */
   public short member_visibility(int index) throws BadKind, Bounds
   {
      return 0;
   }
   public short type_modifier()
      throws BadKind
   {
      return 0;
   }
   public org.omg.CORBA.TypeCode concrete_base_type()
      throws BadKind
   {
      return null;
   }
   public short fixed_scale() throws BadKind
   {
      throw new BadKind();
   }
   public short fixed_digits() throws BadKind
   {
      throw new BadKind();
   }
   public org.omg.CORBA.TypeCode discriminator_type() throws BadKind
   {
      throw new BadKind();
   }
   public int default_index() throws BadKind
   {
      throw new BadKind();
   }
   public int length() throws BadKind
   {
      throw new BadKind();
   }
   public org.omg.CORBA.TypeCode content_type() throws BadKind
   {
      throw new BadKind();
   }

   /**
    * Indexes the shared table by kind value; constructed kinds give null, and a value above
    * _tk_abstract_interface falls outside the array.
    */
   public static org.omg.CORBA.TypeCode get_primitive_tc(TCKind tcKind)
   {
      return _primitive[tcKind.value()];
   }

   public final boolean isEmpty()
   {
      return _isEmpty;
   }
   public final boolean supportsNesting()
   {
      return _supportsNesting;
   }
   /**
    * True for kinds whose type codes contain other type codes.
    */
   public static final boolean supportsNesting(int tk)
   {
      switch (tk)
      {
         case TCKind._tk_struct:
         case TCKind._tk_union:
         case TCKind._tk_sequence:
         case TCKind._tk_array:
         case TCKind._tk_alias:
         case TCKind._tk_except:
         case TCKind._tk_value:
            return true;
         default:
            return false;
      }
   }
   /**
    * True for kinds whose type code carries nothing but the kind.
    */
   public static final boolean isEmpty(int tk)
   {
      switch (tk)
      {
         case TCKind._tk_short:
         case TCKind._tk_long:
         case TCKind._tk_ushort:
         case TCKind._tk_ulong:
         case TCKind._tk_float:
         case TCKind._tk_double:
         case TCKind._tk_boolean:
         case TCKind._tk_char:
         case TCKind._tk_octet:
         case TCKind._tk_any:
         case TCKind._tk_TypeCode:
         case TCKind._tk_Principal:
         case TCKind._tk_null:
         case TCKind._tk_void:
         case TCKind._tk_longlong:
         case TCKind._tk_ulonglong:
         case TCKind._tk_longdouble:
         case TCKind._tk_wchar:
            return true;
         default:
            return false;
      }
   }
   /**
    * Looks the class up in the cache first. An array class becomes a value box, named by its RMI
    * repository id, around an unbounded sequence of the component type, which is found
    * recursively; the result is cached. For int[] that is a box around a sequence of long. Any
    * other class not in the table gets one shared empty value type code, which is not cached.
    */
   public static TypeCode getTypeCodeForClass(Class cls, ORB orb)
   {
      TypeCode tc = (TypeCode)_classTypeCodes.get(cls);
      if (tc == null)
      {
         if (cls.isArray())
         {
            TypeCode elem = getTypeCodeForClass(cls.getComponentType(), orb);
            TypeCode arTC = (TypeCode)orb.create_sequence_tc(0, elem);
            tc = (TypeCode)orb.create_value_box_tc(ObvUtil.getRMIRepositoryId(cls), "", arTC);
            _classTypeCodes.put(cls, tc);
         }
         else
            // REVIEW: make TC for each remote class as 
            // abstract value under ovision org.omg.Corba.Object
            tc = _emptyValueTc;
      }
      return tc;
   }
   /**
    * The kind value, read by equal and by the subclass write methods.
    */
   protected int _tcKind;
   private boolean _isEmpty;
   private boolean _supportsNesting;

   private static final TypeCode _emptyValueTc = new ValueTypeCode();

   private static final Hashtable _classTypeCodes = new Hashtable();

   /**
    * Sized so that every kind value up to _tk_abstract_interface is a valid index; unset slots
    * stay null.
    */
   private static final TypeCode[] _primitive = new TypeCode[TCKind._tk_abstract_interface+1];

   static Class stringClass;

   /**
    * Fills the primitive table before the class map, because the class map reuses those primitive
    * instances.
    */
   static
   {
      _primitive[TCKind._tk_null] = new TypeCode(TCKind._tk_null);
      _primitive[TCKind._tk_void] = new TypeCode(TCKind._tk_void);
      _primitive[TCKind._tk_short] = new TypeCode(TCKind._tk_short);
      _primitive[TCKind._tk_long] = new TypeCode(TCKind._tk_long);
      _primitive[TCKind._tk_ushort] = new TypeCode(TCKind._tk_ushort);
      _primitive[TCKind._tk_ulong] = new TypeCode(TCKind._tk_ulong);
      _primitive[TCKind._tk_float] = new TypeCode(TCKind._tk_float);
      _primitive[TCKind._tk_double] = new TypeCode(TCKind._tk_double);
      _primitive[TCKind._tk_boolean] = new TypeCode(TCKind._tk_boolean);
      _primitive[TCKind._tk_char] = new TypeCode(TCKind._tk_char);
      _primitive[TCKind._tk_octet] = new TypeCode(TCKind._tk_octet);
      _primitive[TCKind._tk_any] = new TypeCode(TCKind._tk_any);
      _primitive[TCKind._tk_TypeCode] = new TypeCode(TCKind._tk_TypeCode);
      _primitive[TCKind._tk_Principal] = new TypeCode(TCKind._tk_Principal);
      _primitive[TCKind._tk_objref] = new ObjrefTypeCode("IDL:omg.org/CORBA/Object:1.0",
                                                         "Object");
      _primitive[TCKind._tk_string] = new StringTypeCode(0);
      // TCKind._tk_struct,_null because never primitive
      // TCKind._tk_union,_null because never primitive
      // TCKind._tk_enum,_null because never primitive
      // TCKind._tk_sequence,_null because never primitive
      // TCKind._tk_array,_null because never primitive
      // TCKind._tk_alias,_null because never primitive
      // TCKind._tk_except,_null because never primitive
      _primitive[TCKind._tk_longlong] = new TypeCode(TCKind._tk_longlong);
      _primitive[TCKind._tk_ulonglong] = new TypeCode(TCKind._tk_ulonglong);
      _primitive[TCKind._tk_longdouble] = new TypeCode(TCKind._tk_longdouble);
      _primitive[TCKind._tk_wchar] = new TypeCode(TCKind._tk_wchar);
      _primitive[TCKind._tk_wstring] = new WStringTypeCode();
      // TCKind._tk_fixed,null because never primitive
      _primitive[TCKind._tk_value] = new ValueTypeCode();
      // _tk_value_box,_null because never primitive
      _primitive[TCKind._tk_abstract_interface] = new TypeCode(TCKind._tk_abstract_interface);

      // set up default typecodes for java classes
      _classTypeCodes.put(boolean.class, _primitive[TCKind._tk_boolean]);
      _classTypeCodes.put(byte.class, _primitive[TCKind._tk_octet]);
      // Java char maps to wchar, int to long and long to longlong, matching Java's 16, 32 and
      // 64-bit sizes.
      _classTypeCodes.put(char.class, _primitive[TCKind._tk_wchar]);
      _classTypeCodes.put(double.class, _primitive[TCKind._tk_double]);
      _classTypeCodes.put(float.class, _primitive[TCKind._tk_float]);
      _classTypeCodes.put(int.class, _primitive[TCKind._tk_long]);
      _classTypeCodes.put(long.class, _primitive[TCKind._tk_longlong]);
      _classTypeCodes.put(short.class, _primitive[TCKind._tk_short]);
      // String maps to a box named WStringValue around wstring, not to the string primitive;
      // stringClass is loaded on first use through classForName.
      _classTypeCodes.put(stringClass != null ? stringClass
                                              : (stringClass = classForName("java.lang.String")),
                          new BoxValueTypeCode("IDL:omg.org/CORBA/WStringValue:1.0",
                                               "WStringValue",
                                               _primitive[TCKind._tk_wstring]));
   }

   /**
    * Turns a missing class into NoClassDefFoundError, which the static initializer may throw where
    * a checked exception is not allowed.
    */
   static Class classForName(String name)
   {
      try
      {
         return java.lang.Class.forName(name);
      }
      catch (ClassNotFoundException ex)
      {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
