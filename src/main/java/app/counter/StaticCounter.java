package app.counter;

/**
 * This abstract class holds a static counter property.
 */
public abstract class StaticCounter {
    /**
     * Current count
     */
    private static int count = 0;

    /**
     * Get the current count.
     *
     * @return current count
     */
    public static int getCount() {
        // The field is private and has no setter here, so only code in this class can change the
        // count.
        return count;
    }
}
