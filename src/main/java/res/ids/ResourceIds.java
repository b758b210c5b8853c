/*
 * Publishes three int resource ids as constants, each assigned exactly once in the static
 * initializer.
 */
package res.ids;

public abstract class ResourceIds {
    public static final int resourceIdOne;
    public static final int resourceIdTwo;
    public static final int resourceIdThree;

    static {
        resourceIdOne   = 2131034127;
        resourceIdTwo   = 2131034128;
        resourceIdThree = 2131034129;
    }
}
