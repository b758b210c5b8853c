package navigation;

/** What the navigation bar asks of the keyboard. */
public interface NavigationCallbacks {
    /** A drag step: scrolls the HWR text by dx and moves the cursor. */
    void updateHwrPanel(int dx);

    /** A tap: slides to the insertion point; true is after the end of the text. */
    void setSlidingEnabled(boolean toEnd);

    /** A drag ended: reloads editor text when the cursor reached the buffer's edge. */
    void onCursorMoved();
}
