/*
 * Abstract unmarshalling stream that adds cursor, peek, encapsulation, alignment, offset, dump and
 * class-loader hooks for subclasses to the CORBA 2.3 portable InputStream. The DataInputStream
 * methods are met by forwarding to the portable read methods: read_Abstract and read_Value call
 * their lowercase counterparts. Each holder-based array reader unwraps the holder's value array
 * and calls the matching array reader. read_any_array is the one holder reader that loops by
 * itself, calling read_any once per element. Subclasses may override the holder readers to read
 * arrays in bulk.
 */
package com.syrorio.jbroker.orb;

import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The generic unmarshalling stream
 */
public abstract class InputStream
   extends org.omg.CORBA_2_3.portable.InputStream
   implements org.omg.CORBA.DataInputStream
{
   abstract public void advanceCursor (int count);

   abstract public String peekString ();
   abstract public int peekInt ();

   abstract public boolean atEnd ();

   /**
    * endEncapsulation takes a boolean of the same kind startEncapsulation returns, so the two
    * calls pair up around one encapsulated region.
    */
   abstract public boolean startEncapsulation ();
   abstract public void endEncapsulation (boolean enc);

   abstract public void align (int alignment);
   abstract public int get_offset ();
   abstract public void set_offset (int offset);

   // Implement public interface methods of DataInputStream
   //
   
   public Object	read_Abstract ()
   {
      return read_abstract_interface ();
   }

   public Serializable	read_Value ()
   {
      return read_value ();
   }

   abstract public void dump (java.io.OutputStream out);

   abstract public ObjectInputStream getObjectInputStream ();
   abstract public void setObjectInputStream (ObjectInputStream input);
   abstract public void setContextClassLoader (ClassLoader cl);
   abstract public ClassLoader getContextClassLoader ();

   /**
    * Fills seq.value[offset] through seq.value[offset + length - 1] with one read_any each, in
    * stream order. seq.value must already be allocated and long enough, and a length of 0 reads
    * nothing; for example, offset 2 and length 3 write indexes 2, 3 and 4.
    */
   public void read_any_array(org.omg.CORBA.AnySeqHolder seq, int offset, int length) {
       for(int i=0; i < length; i++) {
           seq.value[offset + i] = read_any ();
       }
   }

   //
   // All of the following can be overridden by the various implementations
   // that can process arrays better...
   //
   
   public void 	read_boolean_array (org.omg.CORBA.BooleanSeqHolder seq, int offset, int length)
   { 
      // The holder's array is not allocated here: it must already hold at least offset + length
      // elements, and the same rule applies to every holder overload below.
      read_boolean_array (seq.value, offset, length); 
   }
   public void 	read_char_array (org.omg.CORBA.CharSeqHolder seq, int offset, int length)
   { 
      read_char_array (seq.value, offset, length); 
   } 
   public void 	read_wchar_array (org.omg.CORBA.WCharSeqHolder seq, int offset, int length)
   { 
      read_wchar_array (seq.value, offset, length); 
   }
   public void 	read_octet_array (org.omg.CORBA.OctetSeqHolder seq, int offset, int length)
   { 
      read_octet_array (seq.value, offset, length); 
   }
   public void 	read_short_array (org.omg.CORBA.ShortSeqHolder seq, int offset, int length)
   { 
      read_short_array (seq.value, offset, length); 
   } 
   public void 	read_ushort_array (org.omg.CORBA.UShortSeqHolder seq, int offset, int length)
   { 
      read_ushort_array (seq.value, offset, length); 
   }
   public void 	read_long_array (org.omg.CORBA.LongSeqHolder seq, int offset, int length)
   { 
      read_long_array (seq.value, offset, length); 
   }
   public void 	read_ulong_array (org.omg.CORBA.ULongSeqHolder seq, int offset, int length)
   { 
      read_ulong_array (seq.value, offset, length); 
   }
   public void 	read_longlong_array (org.omg.CORBA.LongLongSeqHolder seq, int offset, int length)
   { 
      read_longlong_array (seq.value, offset, length); 
   }
   public void 	read_ulonglong_array (org.omg.CORBA.ULongLongSeqHolder seq, int offset, int length)
   { 
      read_ulonglong_array (seq.value, offset, length); 
   }
   public void 	read_float_array (org.omg.CORBA.FloatSeqHolder seq, int offset, int length)
   { 
      read_float_array (seq.value, offset, length); 
   }
   public void 	read_double_array (org.omg.CORBA.DoubleSeqHolder seq, int offset, int length)
   { 
      read_double_array (seq.value, offset, length); 
   }   

   //
   // Implement _truncatable_ids for org.omg.CORBA.portable.ValueBase
   //

   final private static String _ids[] = { "IDL:omg.org/CORBA/DataInputStream:1.0" };
   
   /**
    * Returns the shared static array itself, so changing its contents changes it for every stream.
    */
   public String[] _truncatable_ids()
   {
      return _ids;
   }

}
