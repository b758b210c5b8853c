/*
 * Exercises SparseObjectArray as an int-keyed map kept in ascending key order, read by key or by
 * index, whose deletes close their gaps and whose clone is independent.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseObjectArrayTest {

    @Test
    public void keepsKeysSortedWhateverTheInsertOrder() {
        // Capacity 0 means storage grows from empty, and the shuffled keys, one negative, force
        // inserts at the front and middle.
        SparseObjectArray map = new SparseObjectArray(0);
        int[] keys = {50, 3, 17, -4, 99, 8, 23, 1, 64, 12, 5, 40};
        for (int key : keys) {
            map.put(key, "v" + key);
        }
        // A second put on 17 replaces its value, so size stays at the 12 distinct keys.
        map.put(17, "replaced");
        assertEquals(keys.length, map.size());
        int previous = Integer.MIN_VALUE;
        for (int i = 0; i < map.size(); i++) {
            int key = map.keyAt(i);
            assertEquals(i, map.indexOfKey(key));
            assertEquals(key == 17 ? "replaced" : "v" + key, map.valueAt(i));
            assertEquals(true, key > previous);
            previous = key;
        }
        assertNull(map.get(2));
        assertEquals("none", map.get(2, "none"));
        assertEquals(true, map.indexOfKey(2) < 0);
    }

    @Test
    public void deletedEntriesAreCompactedAndTheirSlotsReused() {
        SparseObjectArray map = new SparseObjectArray();
        for (int key = 0; key < 10; key++) {
            map.put(key * 10, key);
        }
        // delete and remove of 30 count once: keys 0 to 90 minus 30 and 70 leave 8, and 40 moves
        // up to index 3.
        map.delete(30);
        map.remove(30);
        map.delete(70);
        assertNull(map.get(30));
        assertEquals(8, map.size());
        assertEquals(40, map.keyAt(3));
        assertEquals(4, map.valueAt(3));

        // 35 sorts between 20 and 40, so it takes index 3 back.
        map.put(35, "in the gap");
        assertEquals(9, map.size());
        assertEquals(35, map.keyAt(3));
        assertEquals("in the gap", map.get(35));
    }

    @Test
    public void cloneIsIndependentOfTheOriginal() {
        SparseObjectArray map = new SparseObjectArray();
        map.put(1, "a");
        map.put(2, "b");
        SparseObjectArray copy = map.clone();
        copy.put(3, "c");
        copy.remove(1);
        map.put(2, "B");
        assertEquals(2, map.size());
        assertEquals("a", map.get(1));
        assertEquals("b", copy.get(2));
        assertEquals(2, copy.size());
    }
}
