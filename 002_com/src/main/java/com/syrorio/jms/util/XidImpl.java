/*
 * Holds an XA transaction identifier as a format id plus copies of a global transaction id and a
 * branch qualifier, each capped at 64 bytes. It converts between the Xid interface, the otid_t
 * form and a flat byte array, always placing the global id before the branch and recording only
 * the branch length, so the global length is whatever remains. Instances never change after
 * construction. Equality and ordering use all three values, while the hash uses only the two id
 * arrays.
 */
package com.syrorio.jms.util;

import com.syrorio.jbroker.util.BytesUtil;
import com.syrorio.jms.core.otid_t;

import java.io.EOFException;
import java.io.Serializable;

import javax.transaction.xa.Xid;

public final class XidImpl implements Xid, Serializable {

   public static final int MAXGTXNSIZE = 64;
   public static final int MAXBQUALSIZE = 64;
   /**
    * Format id marking an absent transaction. Such an instance has empty id arrays and zero
    * lengths.
    */
   public static final int NULL_XID = -1;

   private final int _formatId;
   private final byte[] _branchQual;
   private final byte[] _globalId;
   // branchqual length, globalid length
   private final int _bqLen, _gtLen;

   /**
    * Copies from any Xid, and a null argument or NULL_XID format gives the empty form. An id
    * longer than 64 bytes keeps only its first 64 bytes.
    */
   public XidImpl(Xid glob) {
      if (glob == null || glob.getFormatId() == NULL_XID) {
         _formatId = NULL_XID;
         _globalId = new byte[0];
         _branchQual = new byte[0];
         _gtLen = 0;
         _bqLen = 0;
      } else {
         _formatId = glob.getFormatId();

         byte[] bytes = glob.getBranchQualifier();
         _bqLen = (bytes.length > MAXBQUALSIZE) ? MAXBQUALSIZE : bytes.length;
         _branchQual = new byte[_bqLen];
         System.arraycopy(bytes, 0, _branchQual, 0, _bqLen);

         bytes = glob.getGlobalTransactionId();
         _gtLen = (bytes.length > MAXGTXNSIZE) ? MAXGTXNSIZE : bytes.length;
         _globalId = new byte[_gtLen];
         System.arraycopy(bytes, 0, _globalId, 0, _gtLen);
      }
   }

   /**
    * tid holds the global id followed by the branch, so a 12-byte tid with bqual_length 4 yields a
    * global id from bytes 0-7 and a branch from bytes 8-11.
    */
   public XidImpl(otid_t jts) {
      _formatId = jts.formatID;
      _bqLen = (jts.bqual_length > MAXBQUALSIZE) ? MAXBQUALSIZE : jts.bqual_length;
      _gtLen =
         (jts.tid.length - jts.bqual_length > MAXGTXNSIZE)
           ? MAXGTXNSIZE
           : jts.tid.length - jts.bqual_length;
      _branchQual = new byte[_bqLen];
      _globalId = new byte[_gtLen];
      System.arraycopy(jts.tid, 0, _globalId, 0, _gtLen);
      System.arraycopy(jts.tid, _gtLen, _branchQual, 0, _bqLen);
   }

   /**
    * Parses the layout written by toByteArray: big-endian format id at offset 0, branch length at
    * offset 4, then global id, then branch. A 20-byte array with branch length 4 gives a global
    * length of 20-4-8 = 8. Fewer than 8 bytes, or a negative derived length, throws
    * IllegalArgumentException.
    */
   public XidImpl(byte[] writeable) {
      try {
         _formatId = readInt(writeable, 0);
         _bqLen = (readInt(writeable, 4) > MAXBQUALSIZE) ? MAXBQUALSIZE : readInt(writeable, 4);
         _gtLen =
            ((writeable.length - _bqLen - 8) > MAXGTXNSIZE)
               ? MAXGTXNSIZE
               : (writeable.length - _bqLen - 8);
      } catch (EOFException eof) {
         throw (new IllegalArgumentException("not a valid xid"));
      }

      if (_gtLen < 0) {
         throw (new IllegalArgumentException("not a valid xid"));
      }
      if (_bqLen < 0) {
         throw (new IllegalArgumentException("not a valid xid"));
      }

      _branchQual = new byte[_bqLen];
      _globalId = new byte[_gtLen];
      System.arraycopy(writeable, 8, _globalId, 0, _gtLen);
      System.arraycopy(writeable, 8+_gtLen, _branchQual, 0, _bqLen);
   }

   /**
    * Cached hash where -1 means not yet computed, so a string hash that really is -1 is recomputed
    * on every call.
    */
   private int _hashCode = -1;
   public int hashCode() {
      if (_hashCode == -1) {
         _hashCode = toString().hashCode();
      }
      return _hashCode;
   }
   public boolean equals(Object x) {
      if (!(x instanceof Xid)) {
         return false;
      }
      Xid xx = (Xid) x;
      // A NULL_XID instance is unequal to every object, itself included.
      if (xx == null || _formatId == NULL_XID) {
         return false;
      } else {
         return _formatId == xx.getFormatId()
            && compareBranch(xx.getBranchQualifier()) == 0
            && compareGlobal(xx.getGlobalTransactionId()) == 0;
      }
   }

   /* compare 2 xid's
      negative is less than
      0 is equal
      positive is greater than
   */
   public int compare(Object x) {
      if (!(x instanceof Xid)) {
         return -1;
      }
      Xid xx = (Xid) x;
      if (xx == null || _formatId == NULL_XID) {
         return -1;
      }
      if (xx == this) {
         return 0;
      }
      // Orders by format id first, then by branch qualifier, and only then by global id.
      if (_formatId != xx.getFormatId()) {
         return _formatId - xx.getFormatId();
      }

      int bqCompare = compareBranch(xx.getBranchQualifier());
      if (bqCompare == 0) {
         return compareGlobal(xx.getGlobalTransactionId());
      } else {
         return bqCompare;
      }
   }

   public String toString() {
      if (_formatId == NULL_XID) {
         return "NULL_XID";
      } else {
         // Hex of the global id followed by hex of the branch; the format id is left out.
         return new StringBuffer(
            new String(BytesUtil.toHexBytes(_globalId))).append(new String(
            BytesUtil.toHexBytes(_branchQual))).toString();
      }
   }

   /**
    * Returns a fresh copy, so callers cannot change the stored id.
    */
   public byte[] getGlobalTransactionId() {
      byte[] copy = new byte[_gtLen];
      System.arraycopy(_globalId, 0, copy, 0, _gtLen);
      return copy;
   }

   public byte[] getBranchQualifier() {
      byte[] copy = new byte[_bqLen];
      System.arraycopy(_branchQual, 0, copy, 0, _bqLen);
      return copy;
   }

   public int getFormatId() {
      return _formatId;
   }


   public otid_t toJTS() {
      otid_t otid = new otid_t();
      otid.formatID = _formatId;
      otid.bqual_length = _bqLen;
      otid.tid = new byte[_bqLen + _gtLen];
      System.arraycopy(_globalId, 0, otid.tid, 0, _gtLen);
      System.arraycopy(_branchQual, 0, otid.tid, _gtLen, _bqLen);
      return otid;
   }

   /**
    * Size is 8 header bytes plus both ids, e.g. an 8-byte global id and a 4-byte branch give 20
    * bytes.
    */
   public byte[] toByteArray() {
      byte writeable[] = new byte[_bqLen + _gtLen + 8];
      writeInt(writeable, _formatId, 0);
      writeInt(writeable, _bqLen, 4);
      System.arraycopy(_globalId, 0, writeable, 8, _gtLen);
      System.arraycopy(_branchQual, 0, writeable, 8+ _gtLen, _bqLen);
      return writeable;
   }

   //negative is less than
   //0 is equal
   //positive is greater than
   private int compareGlobal(byte[] lhs) {
      // A null argument counts as equal only when the stored id is empty.
      if (lhs == null) {
         return (_gtLen == 0 ? 0 : -1);
      }
      return compareBytes(_globalId, lhs);
   }

   //negative is less than
   //0 is equal
   //positive is greater than
   private int compareBranch(byte[] lhs) {
      if (lhs == null) {
         return (_bqLen == 0 ? 0 : -1);
      }
      return compareBytes(_branchQual, lhs);
   }

   //negative is less than
   //0 is equal
   //positive is greater than
   private static int compareBytes(byte[] rhs, byte[] lhs) {
      // Length decides first, so a shorter array sorts lower whatever its contents; equal lengths
      // compare bytewise as signed values, so (byte)0x80 (-128) sorts below 0x01.
      if (rhs.length != lhs.length) {
         return rhs.length - lhs.length;
      }
      for (int j = 0; j < rhs.length; j++) {
         if (rhs[j] < lhs[j]) {
            return -1;
         }
         if (rhs[j] > lhs[j]) {
            return 1;
         }
      }
      return 0;
   }

   private static final int readInt(byte in[], int indx) throws EOFException {
      // Needs four bytes from indx; the EOFException becomes IllegalArgumentException in the
      // byte-array constructor.
      if (indx + 4 > in.length) {
          throw new EOFException();
      }
      // Big-endian; each shifted byte is masked to drop sign extension, so bytes 00 00 01 02 read
      // as 258 and a low byte of FF adds 255, not -1.
      return
         (((int)in[indx++]) << 24) & 0xFF000000 |
         (((int)in[indx++]) << 16) & 0x00FF0000 |
         (((int)in[indx++]) <<  8) & 0x0000FF00 |
         (((int)in[indx++])      ) & 0x000000FF;
   }

   private static final void writeInt(byte in[], int value, int indx) {
      in[indx++] = (byte)((value >>> 24) & 0x000000FF);
      in[indx++] = (byte)((value >>> 16) & 0x000000FF);
      in[indx++] = (byte)((value >>>  8) & 0x000000FF);
      in[indx++] = (byte)((value       ) & 0x000000FF);
   }
}
