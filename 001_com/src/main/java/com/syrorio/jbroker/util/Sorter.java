package com.syrorio.jbroker.util;

/**
 * Object sorter that can sort any Object that
 * implements the Sortable interface or a primitive
 * wrapper type. This sorter is a real quicksort.
 */
public class Sorter
{
    /**
     * sort the array of sortables with strings sorted case-sensitively
     * @param list a list of Sortable objects
     * @return sorted	
     */
    public static Object[] sort(Object[] list)
    {
        // Sorts in place; the returned array is the one passed in.
        if (list != null) quickSort(list, 0, list.length - 1, true);
        return list;
    }

    /**
     * sort the array of sortables
     * @param list a list of Sortable objects
     * @param sensitive true if strings should be case-sensitive, otherwise false
     * @return sorted	
     */
    public static Object[] sort(Object[] list, boolean sensitive)
    {
        if (list != null) quickSort(list, 0, list.length - 1, sensitive);
        return list;
    }

    /**
     * sort the array of sortables
     * @param list a list of Sortable objects
     * @param sensitive true if strings should be case-sensitive, otherwise false
     * @return sorted	
     */
    public static Object[] sort(Object[] list, int start, int end, boolean sensitive)
    {
        // end is inclusive, and list must not be null here.
        quickSort(list, start, end, sensitive);
        return list;
    }

    /**
     * QuickSort method
     */
    private static void quickSort(Object[] list, int start, int end, boolean sensitive)
    {
        int i, j, startPos = start;
        Object swap, pivot;

        if (start < end) {
            // put pointers at either end of the array
            i = start;
            // j starts one past end because the back scan pre-decrements.
            j = end + 1;
            // pivot is always first element
            pivot = list[i];
            for(;;) {
                // look to swap from front
                while((++i <= end) && (compare(list[i], pivot, sensitive) < 0));
                // look to swap from back
                while((--j >= startPos) && (compare(list[j], pivot, sensitive) > 0));
                // if move is worth it, swap
                if (i < j) {
                    swap = list[i]; list[i] = list[j]; list[j] = swap;
                    continue;
                } 
                // swap elements to put pivot in correct place
                swap = list[j]; list[j] = list[start]; list[start] = swap;
                break;
            }
            // do subsorts, pivot is at j: sort from start to j - 1
            quickSort(list, startPos, j - 1, sensitive);
            // do next sort with start at j + 1, end at the end
            quickSort(list, j + 1, end, sensitive);
        } 
    }

    /**
     * compare two items
     */
    private static int compare(Object obj1, Object obj2, boolean sensitive)
    {
        // Pairs of different types, or any pair with null, compare as equal and keep no defined
        // order.
        int result = 0;
        if ((obj1 instanceof String) && (obj2 instanceof String)) {
                if (sensitive) {
                    result = ((String)obj1).compareTo((String)obj2);
                } else {
                    // Both sides are lowered using the default locale.
                    result = ((String)obj1).toLowerCase().compareTo(((String)obj2).toLowerCase());
                }
        } else if ((obj1 instanceof Integer) && (obj2 instanceof Integer)) {
            int i1 = ((Integer)obj1).intValue();
            int i2 = ((Integer)obj2).intValue();
            result = (i1 > i2) ? 1 : ((i1 < i2) ? -1 : 0);
        } else if ((obj1 instanceof Long) && (obj2 instanceof Long)) {
            long l1 = ((Long)obj1).longValue();
            long l2 = ((Long)obj2).longValue();
            result = (l1 > l2) ? 1 : ((l1 < l2) ? -1 : 0);
        } else if ((obj1 instanceof Float) && (obj2 instanceof Float)) {
            float f1 = ((Float)obj1).floatValue();
            float f2 = ((Float)obj2).floatValue();
            // NaN compares equal to every float, because both > and < are false.
            result = (f1 > f2) ? 1 : ((f1 < f2) ? -1 : 0);
        } else if ((obj1 instanceof Double) && (obj2 instanceof Double)) {
            double d1 = ((Double)obj1).doubleValue();
            double d2 = ((Double)obj2).doubleValue();
            result = (d1 > d2) ? 1 : ((d1 < d2) ? -1 : 0);
        } else if ((obj1 instanceof Character) && (obj2 instanceof Character)) {
            char c1 = ((Character)obj1).charValue();
            char c2 = ((Character)obj2).charValue();
            result = (c1 > c2) ? 1 : ((c1 < c2) ? -1 : 0);
        } else if ((obj1 instanceof Class) && (obj2 instanceof Class)) {
            Class c1 = (Class)obj1;
            Class c2 = (Class)obj2;
            // Classes sort by fully qualified name, using the same case rule.
            result = compare(c1.getName(), c2.getName(), sensitive);
        } else if ((obj1 instanceof Sortable) && (obj2 instanceof Sortable)) {
            result = ((Sortable)obj1).compareTo(obj2);
        }
        return result;			
    }
}
