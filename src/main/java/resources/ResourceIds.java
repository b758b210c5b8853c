/*
 * Holds two fixed integer resource ids as constants for other code.
 */
package resources;

public abstract class ResourceIds {
    public static final int firstResId     = 0x7f070075;
    public static final int secondResId    = 0x7f070076;
}
