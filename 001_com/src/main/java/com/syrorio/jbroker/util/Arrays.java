package com.syrorio.jbroker.util;

import java.lang.reflect.Array;

/**
 * This class provides the array utility functions.
 */
public class Arrays 
{
    private Arrays() {}

    /**
     * Sort an array of objects.
     */
    public static void sort(Object[] a)
    {
        // The clone gives mergeSort a second buffer with identical contents. Recursion alternates
        // the two buffers, so they must start equal.
        mergeSort((Object[])a.clone(), a, 0, a.length);
    }


    /** 
     * Sort a range of an array of objects.
     */
    public static void sort(Object[] a, int fromIndex, int toIndex) 
    {
        // fromIndex is inclusive and toIndex exclusive. An empty range (from == to) is allowed.
        rangeCheck(a.length, fromIndex, toIndex);
        mergeSort((Object[])a.clone(), a, fromIndex, toIndex);
    }
    
    
    /**
     * Sort a range of the given array of objects using the merge sort algorithm.
     */
    private static void mergeSort(Object src[], Object dest[], int low, int high)
    {
        // Elements must implement Comparable and be mutually comparable, else a ClassCastException
        // is thrown.
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7)
        {
            for (int i = low; i < high; i++)
                for (int j = i; 
                     j > low && ((Comparable)dest[j-1]).compareTo((Comparable)dest[j])>0;
                     j--)
                    swap(dest, j, j-1);
            return;
        }

        // Recursively sort halves of dest into src 
        int mid = (low + high)/2;
        // src and dest swap roles at each level: halves are sorted into src, then merged back into
        // dest. For length 20, mid is 10, and each half of 10 splits into 5 and 5, which fall to
        // insertion sort.
        mergeSort(dest, src, low, mid);
        mergeSort(dest, src, mid, high);

        // If list is already sorted, just copy from src to dest. 
        // This is an optimization that results in faster sorts for nearly ordered lists.
        if (((Comparable)src[mid-1]).compareTo((Comparable)src[mid]) <= 0) 
        {
            System.arraycopy(src, low, dest, low, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = low, p = low, q = mid; i < high; i++) 
        {
            // Taking the left element on ties (<= 0) keeps equal elements in their original order,
            // so the sort is stable.
            if (q >= high || p < mid && ((Comparable)src[p]).compareTo(src[q]) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }


    /**
     * Swap two elemens in the given array.
     */
    private static void swap(Object[] a, int i, int j) 
    {
        Object t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
    
    
    /**
     * Sort an array of objects using a given Comparator.
     */
    public static void sort(Object[] a, Comparator c)
    {
        mergeSort((Object[])a.clone(), a, 0, a.length, c);
    }
    
    
    /**
     * Sort a range of an array of objects using a given Comparator.
     */
    public static void sort(Object[] a, int fromIndex, int toIndex, Comparator c)
    {
        rangeCheck(a.length, fromIndex, toIndex);
        mergeSort((Object[])a.clone(), a, fromIndex, toIndex, c);
    }
    
    
    /**
     * Sort a range of the given array of objects using a given Comparator.
     */
    private static void mergeSort(Object src[], Object dest[], int low, int high, Comparator c) 
    {
        // Same algorithm as the Comparable version; only the ordering comes from c.
        int length = high - low;

        // Insertion sort on smallest arrays
        if (length < 7) 
        {
            for (int i=low; i<high; i++)
                for (int j=i; j>low && (c.compare(dest[j-1], dest[j])>0) ; j--)
                    swap(dest, j, j-1);
            return;
        }

        // Recursively sort halves of dest into src 
        int mid = (low + high)/2;
        mergeSort(dest, src, low, mid, c);
        mergeSort(dest, src, mid, high, c);

        // If list is already sorted, just copy from src to dest. 
        // This is an optimization that results in faster sorts for nearly ordered lists.
        if (c.compare(src[mid-1], src[mid]) <= 0)
        {
            System.arraycopy(src, low, dest, low, length);
            return;
        }

        // Merge sorted halves (now in src) into dest
        for (int i = low, p = low, q = mid; i < high; i++) 
        {
            if (q >= high || p < mid && c.compare(src[p], src[q]) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }


    /** 
     * Check that fromIndex and toIndex are in range, and throw an exception if they aren't. 
     */
    private static void rangeCheck(int arrayLen, int fromIndex, int toIndex) 
    {
        if (fromIndex > toIndex)
            throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex+")");
        if (fromIndex < 0)
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        if (toIndex > arrayLen)
            throw new ArrayIndexOutOfBoundsException(toIndex);
    }


    /**
     * Search an array of objects for the given key.
     */
    public static int binarySearch(Object[] array, Object key)
    {
        // The array must already be sorted ascending; otherwise the result has no meaning. With
        // duplicates, any matching index may be returned.
        int low = 0;
        int high = array.length-1;

        while (low <= high)
        {
            int mid = (low + high) / 2;
            int cmp = ((Comparable)array[mid]).compareTo(key);

            if (cmp < 0)
            {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        // Encodes the insertion point as -(point + 1) so a miss is always negative, even at point
        // 0. For [1,3,5] and key 4, low ends at 2 and -3 is returned. An empty array returns -1.
        return -(low + 1);  // key not found.
    }
    
    
    /**
     * Search an array of objects for the given key using a given Comparator.
     */
    public static int binarySearch(Object[] array, Object key, Comparator c)
    {
        int low = 0;
        int high = array.length-1;

        while (low <= high)
        {
            int mid = (low + high) / 2;
            int cmp = c.compare(array[mid], key);

            if (cmp < 0)
            {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        return -(low + 1);  // key not found.
    }


    /**
     * Add two arrays together to form one.
     */
    public static Object add(Object arrayOne, Object arrayTwo)
    {
        // Reflection makes this work for primitive arrays as well as object arrays.
        int arrayOneLen = Array.getLength(arrayOne);
        int arrayTwoLen = Array.getLength(arrayTwo);
        // The result type comes from arrayOne alone. Elements of arrayTwo that are not assignable
        // to it make arraycopy throw ArrayStoreException.
        Class c = arrayOne.getClass().getComponentType();
        Object result = Array.newInstance(c, arrayOneLen + arrayTwoLen);

        System.arraycopy(arrayOne, 0, result, 0, arrayOneLen);
        System.arraycopy(arrayTwo, 0, result, arrayOneLen, arrayTwoLen);

        return result;
    }


    /**
     * Return true if the given array contains the given object.
     */
    public static boolean contains(Object[] array, Object obj)
    {
        // Uses equals() on each element, unlike ArrayList, which compares by identity.
        boolean result = false;
        for (int i = 0; i < array.length; i++)
        {
            if (array[i].equals(obj))
            { 
                result = true;
                break;
            }
        }
        return result;
    }
    
    
    /**
     * Return true if the given array contains the given objects.
     */
    public static boolean contains(Object[] array, Object[] objs)
    {
        // True for an empty objs. Each element is checked on its own, so duplicates in objs need
        // only one match.
        boolean result = true;
        for (int i = 0; i < objs.length; i++)
            result &= contains(array, objs[i]);
        return result;
    }
    
    
    /**
     * Return true if the given two arrays are equal.
     */
    public static boolean equal(Object[] array1, Object[] array2)
    {
        // Mutual containment ignores order and repeat counts, so {a,a,b} equals {b,a}.
        return (contains(array1, array2) && contains(array2, array1));
    }
}
