/*
 * Sizes backing arrays to lengths that suit the allocator and searches sorted int keys; both take
 * an explicit size, so only part of a longer array may be in use.
 */
package util;

/**
 * Array helpers for SparseObjectArray.
 */
public class ArrayUtils {

    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /** A size of at least need ints whose byte count is a power of two less 12. */
    public static int idealIntArraySize(int need) {
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                // Example: need 5 is 20 bytes, 32 less 12 is 20, so 5 ints; need 6 is 24 bytes,
                // which fits 64 less 12, so 13 ints. need 0 still gives 1.
                return ((1 << i) - 12) / 4;
            }
        }
        return need;
    }

    /**
     * Searches key in the sorted a[0..size). Returns its index, or the bitwise complement of the
     * index where it would be inserted.
     */
    public static int binarySearch(int[] a, int size, int key) {
        int lo = 0;
        // Only the first size entries count; size 0 skips the loop and returns -1.
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift gives the right midpoint even when lo + hi passes
            // Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            int value = a[mid];
            if (value < key) {
                lo = mid + 1;
            } else if (value > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // lo is the insertion point, and ~lo is always negative, so any negative result means the
        // key is absent. Example: {2, 5, 9}, key 6: mid 1 gives lo 2, mid 2 gives hi 1, so the
        // result is ~2, which is -3.
        return ~lo;
    }
}
