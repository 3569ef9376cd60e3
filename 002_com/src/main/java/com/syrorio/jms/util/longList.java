/*
 * A growable list of primitive long values kept in the first _count slots of a backing array, with
 * no boxed Long objects.
 */
package com.syrorio.jms.util;

public final class longList {
   private int _count;
   private long _array[];
   static final int INITIAL_SIZE = 3;

   public longList() {
      this(INITIAL_SIZE);
   }
   public longList(int intitialSize) {
      _array = new long[intitialSize];
   }

   /**
    * Uses the given array itself as storage with every slot counted, so the next add reallocates,
    * while removals before that shift values inside the caller's array.
    */
   public longList(long[] intitial) {
      _array = intitial;
      _count = _array.length;
   }

   /**
    * intitialSize must be at least the length of intitial, or arraycopy throws.
    */
   public longList(int intitialSize, long[] intitial) {
      this(intitialSize);
      System.arraycopy(intitial, 0, _array, 0, intitial.length);
      _count = intitial.length;
   }

   public void add(long item) {
      if (_count == _array.length) {
         // Doubles capacity when full, e.g. 3 to 6; a full list of zero capacity grows to
         // INITIAL_SIZE instead, since doubling zero would leave no room.
         long[] temp = _count == 0 ? new long[INITIAL_SIZE] : new long[_count * 2];
         System.arraycopy(_array, 0, temp, 0, _count);
         _array = temp;
      }
      _array[_count++] = item;
   }

   public boolean remove(long item) {
      for (int i = 0; i < _count; i++) {
         if (_array[i] == item) {
            removeElementAt(i);
            return true;
         }
      }
      return false;
   }

   public long removeElementAt(int index) {
      if (index < _count) {
         long ret = _array[index];
         // Shifts later values down one slot to keep them contiguous and in order.
         for (int i = index; i < _count - 1; i++) {
            _array[i] = _array[i+1];
         }
         _count--;
         return ret;
      }
      throw new ArrayIndexOutOfBoundsException();
   }

   public void clear() {
      _array = new long[INITIAL_SIZE];
      _count = 0;
   }

   public long get(int index) {
      if (index < _count) {
         return _array[index];
      }
      throw new ArrayIndexOutOfBoundsException();
   }

   public long[] elements() {
      long[] ary = new long[_count];
      System.arraycopy(_array, 0, ary, 0, _count);
      return ary;
   }

   public int size() {
      return _count;
   }

   public boolean isEmpty() {
      return (_count == 0);
   }

   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("[");
      for (int i = 0; i < _count; i++) {
         buf.append(_array[i]);
         if (i < _count-1) {
            buf.append(",");
         }
      }
      buf.append("]");
      return buf.toString();
   }
}
