/*
 * Static helpers for streams of type codes and values. copy_value moves one value from an input
 * stream to an output stream by walking its type code: aliases are unwrapped, primitive kinds are
 * read and rewritten directly, and struct, exception, union, array and sequence values recurse
 * into their parts. Failures other than CORBA system exceptions come out as INTERNAL.
 * typeCodeToString and stringToTypeCode turn a type code into prefixed Base64 text of its
 * encapsulated encoding and back.
 */
package com.syrorio.jbroker.orb.typecodes;

import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.Base64Encoder;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class Util
{
   public static void copy_value(ORB orb,
                                 org.omg.CORBA.TypeCode tc,
                                 InputStream istream,
                                 OutputStream ostream)
   {
      try
      {
         // Follows alias chains to the first kind that is not an alias, so an alias of an alias
         // resolves to its final content.
         for (int ik = tc.kind().value();
              ik == TCKind._tk_alias;
              ik = tc.kind().value())
         {
            tc = tc.content_type();
         }
      }
      catch (BadKind ignore)
      {
         // can never happen
      }
      TCKind kind = tc.kind();
      switch (kind.value())
      {
         case TCKind._tk_null:
         case TCKind._tk_void:
            break;
         case TCKind._tk_short:
         case TCKind._tk_ushort:
         case TCKind._tk_wchar:
            // wchar shares the short read and write path.
            ostream.write_short(istream.read_short());
            break;
         case TCKind._tk_long:
         case TCKind._tk_ulong:
         // Enum values travel as a long.
         case TCKind._tk_enum:
            ostream.write_long(istream.read_long());
            break;
        	case TCKind._tk_longlong :
        	case TCKind._tk_ulonglong :
            ostream.write_longlong(istream.read_longlong());
            break;
         case TCKind._tk_float:
            ostream.write_float(istream.read_float());
            break;
         case TCKind._tk_double:
            ostream.write_double(istream.read_double());
            break;
         case TCKind._tk_boolean:
            ostream.write_boolean(istream.read_boolean());
            break;
         case TCKind._tk_char:
            ostream.write_char(istream.read_char());
            break;
         case TCKind._tk_octet:
            ostream.write_octet(istream.read_octet());
            break;
         case TCKind._tk_any:
            ostream.write_any(istream.read_any());
            break;
         case TCKind._tk_TypeCode:
            ostream.write_TypeCode(istream.read_TypeCode());
            break;
         case TCKind._tk_Principal:
            ostream.write_Principal(istream.read_Principal());
            break;
         case TCKind._tk_objref:
            ostream.write_Object(istream.read_Object());
            break;
         case TCKind._tk_except:
            // repository id, then the members like a struct
            ostream.write_string(istream.read_string());
         // Reached directly for structs and by fall-through for exceptions; the members are copied
         // one by one in declaration order.
         case TCKind._tk_struct:
            try
            {
               for (int memberCnt = tc.member_count(), idx = 0;
                    idx < memberCnt;
                    ++idx)
               {
                  org.omg.CORBA.TypeCode member = tc.member_type(idx);
                  copy_value(orb, member, istream, ostream);
               }
            }
            catch (Exception e)
            {
               // System exceptions from nested copies pass through unchanged, while checked ones
               // such as BadKind or Bounds become INTERNAL carrying their text.
               if (e instanceof SystemException)
                  throw (SystemException)e;
               throw new INTERNAL(e.toString());
            }
            break;
         case TCKind._tk_union:
            try
            {
               // The discriminator is copied first, and the same Any is then compared with each
               // member label to find the active case; the first equal label wins.
               Any any = orb.create_any();
               any.read_value(istream, tc.discriminator_type());
               any.write_value(ostream);
               org.omg.CORBA.TypeCode caseType = null;
               for (int memberCnt = tc.member_count(), idx = 0;
                    idx < memberCnt;
                    ++idx)
               {
                  if (any.equal(tc.member_label(idx)))
                  {
                     caseType = tc.member_type(idx);
                     break;
                  }
               }
               if (caseType == null)
               {
                  // check if there is a default
                  if (tc.default_index() == -1)
                  {
                     // no default, marshalling problem
                     throw new MARSHAL();
                  }
                  caseType = tc.member_type(tc.default_index());
               }
               copy_value(orb, caseType, istream, ostream);
            }
            catch (Exception e)
            {
               if (e instanceof SystemException)
                  throw (SystemException)e;
               throw new INTERNAL(e.toString());
            }
            break;

         case TCKind._tk_string:
            ostream.write_string(istream.read_string());
            break;
         case TCKind._tk_array:
         case TCKind._tk_sequence:
            try
            {
               // An array's length is fixed by the type code and is not on the stream, while a
               // sequence carries its own length, which is copied ahead of the elements. Example:
               // a sequence of three shorts copies the long 3 and then three shorts.
               int len = (kind.value() == TCKind._tk_array)
                         ? tc.length()
                         : istream.read_long();
               if (kind.value() == TCKind._tk_sequence)
                  ostream.write_long(len);

               org.omg.CORBA.TypeCode elem_tc = tc.content_type();
               for (int idx = 0; idx < len; idx++)
               {
                  copy_value(orb, elem_tc, istream, ostream);
               }
            }
            catch (Exception e)
            {
               if (e instanceof SystemException)
                  throw (SystemException)e;
               throw new INTERNAL(e.toString());
            }
            break;
         case TCKind._tk_wstring:
            ostream.write_wstring(istream.read_wstring());
            break;
         case TCKind._tk_fixed:
            ostream.write_fixed(istream.read_fixed());
            break;
         // Both streams must be the CORBA 2.3 portable stream types, or the casts fail.
         case TCKind._tk_value:
            // reads and writes as value
            ((org.omg.CORBA_2_3.portable.OutputStream)ostream)
                         .write_value(((org.omg.CORBA_2_3.portable.InputStream)istream).read_value());
            break;
         case TCKind._tk_alias:
         case TCKind._tk_longdouble:
            // Long double raises NO_IMPLEMENT instead of being copied.
            throw new NO_IMPLEMENT("type code "
                                   + kind.value()
                                   + " not"
                                   + " supported",
                                   896,
                                   CompletionStatus.COMPLETED_NO);
      }
   }
   /**
    * Encodes the type code into an encapsulation and puts TC: before the Base64 text of its bytes.
    */
   public static String typeCodeToString(ORB orb, org.omg.CORBA.TypeCode tc)
   {
      OutputEncapsulation out = new OutputEncapsulation(orb);
      out.write_TypeCode(tc);
      return "TC:" + Base64Encoder.encode(out.toBytes());
   }
   /**
    * Drops as many leading characters as the TC: prefix has and decodes the rest, so the input is
    * expected to come from typeCodeToString.
    */
   public static org.omg.CORBA.TypeCode stringToTypeCode(ORB orb, String s)
   {
      byte data[] = Base64Encoder.decode(s.substring("TC:".length()));
      InputEncapsulation in = new InputEncapsulation(orb, data);
      return in.read_TypeCode();
   }
}
