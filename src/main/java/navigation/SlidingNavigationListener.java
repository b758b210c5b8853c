/*
 * Two calls that switch the bar's background between its normal and see-through looks.
 */
package navigation;

/** The navigation bar's background while it is dragged, and after. */
public interface SlidingNavigationListener {
    void applyNormalBackground();

    void applyTransparentBackground();
}
