package util;

/**
 * SparseObjectArrays map integers to Objects. Unlike a normal object array,
 *  sparse object arrays may contain gaps in the key range.
 */
public class SparseObjectArray implements Cloneable {
    /**
     * Marks a removed slot so removal costs no array shift; compact() later squeezes these slots
     * out.
     */
    private static final Object DELETED = new Object();
    /**
     * Set only when some slot holds DELETED; every index-based accessor compacts first while it is
     * true.
     */
    private boolean needsCompaction = false;

    /**
     * Creates a new SparseObjectArray with a default initial capacity.
     */
    public SparseObjectArray() {
        this(10);
    }

    /**
     * Creates a new SparseObjectArray containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * sparse array will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    public SparseObjectArray(int initialCapacity) {
        // A capacity of 0 shares the empty arrays; the first put() then allocates.
        if (initialCapacity == 0) {
            keys = ArrayUtils.EMPTY_INTS;
            values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayUtils.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
        size = 0;
    }

    @Override
    public SparseObjectArray clone() {
        SparseObjectArray clone = null;
        try {
            clone = (SparseObjectArray) super.clone();
            // The arrays are copied so that changes to either map leave the other intact; the
            // stored values themselves are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public Object get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    public Object get(int key, Object valueIfKeyNotFound) {
        // Works without compacting, because a removed key still sits in sorted position and is
        // recognised by its DELETED value.
        int i = ArrayUtils.binarySearch(keys, size, key);
        if (i < 0 || values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return values[i];
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(int key) {
        // A missing key or a second removal changes nothing and does not request compaction.
        int i = ArrayUtils.binarySearch(keys, size, key);
        if (i >= 0) {
            if (values[i] != DELETED) {
                values[i] = DELETED;
                needsCompaction = true;
            }
        }
    }

    /**
     * Alias for {@link #remove(int)}.
     */
    public void delete(int key) {
        remove(key);
    }

    /**
     * Returns the index for which {@link #keyAt} would return the
     * specified key, or a negative number if the specified
     * key is not mapped.
     */
    public int indexOfKey(int key) {
        // Indices count only live mappings, so gaps must be squeezed out before an index is
        // searched or returned.
        if (needsCompaction) {
            compact();
        }
        return ArrayUtils.binarySearch(keys, size, key);
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * SparseObjectArray stores.
     *
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public int keyAt(int index) {
        if (needsCompaction) {
            compact();
        }
        return keys[index];
    }

    /**
     * Return the Object that maps the key found at the given index.
     */
    public Object valueAt(int index) {
        if (needsCompaction) {
            compact();
        }
        return values[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(int key, Object value) {
        int i = ArrayUtils.binarySearch(keys, size, key);
        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;
            // The insertion point holds a removed entry whose neighbours already bracket this key,
            // so the slot can be reused in place without breaking the sort.
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }
            // Compacts only when the arrays are full, to free space before growing them.
            if (needsCompaction && size >= keys.length) {
                compact();
                // Search again because indices may have changed.
                i = ~ArrayUtils.binarySearch(keys, size, key);
            }
            if (size >= keys.length) {
                // Growth happens only when no free slot is left; the gap of removed entries is
                // reused first.
                int n = ArrayUtils.idealIntArraySize(size + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }
            // Shifts the tail one place right to open slot i; e.g. with size 5 and i 2, three
            // entries move.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }
            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Returns the number of key-value mappings that this
     * SparseObjectArray currently stores.
     */
    public int size() {
        // Compacts first so removed entries are not counted.
        if (needsCompaction) {
            compact();
        }
        return size;
    }

    /**
     * Moves live entries left in order, which keeps the keys sorted, and nulls each vacated value
     * slot so it no longer holds the moved reference.
     */
    private void compact() {
        int n = size;
        int[] keys = this.keys;
        Object[] values = this.values;
        int o = 0;
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        needsCompaction = false;
        size = o;
    }

    /**
     * Removes all key-value mappings from this SparseObjectArray.
     */
    public void clear() {
        int n = size;
        Object[] values = this.values;
        // Only values are cleared so they stop holding references; keys past size are never read.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        size = 0;
        needsCompaction = false;
    }

    /**
     * Returns a new <code>String</code> with a string representation of
     * this array.
     */
    @Override
    public String toString() {
        // Calls size() rather than reading the field so removed entries are compacted out before
        // the loop reads size.
        if (size() <= 0) {
            return "{}";
        }

        // About 28 characters per entry as a first guess at the buffer size.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map that contains itself would otherwise recurse forever in toString().
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    // bookkeeping data
    private int[] keys;
    private Object[] values;
    private int size;
}
