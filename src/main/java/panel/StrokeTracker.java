/*
 * Holds two values that a drawing panel sets and reads back: the pointer index, which
 * getPendingCount returns unchanged, and whether strokes are accepted, true until
 * setAccepting(false).
 */
package panel;

import android.content.Context;

/**
 * Touch state of one pointer of a drawing panel. Only pointer 0 draws: a tracker's pending count
 * is its pointer index. It accepts strokes until a touch arrives while the panel is locked.
 */
public class StrokeTracker {
    private int index;
    private boolean accepting = true;

    public StrokeTracker(Context context) {
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Equal to the index, so 0 means this tracker's pointer is the one that draws.
     */
    public int getPendingCount() {
        return index;
    }

    public boolean isAccepting() {
        return accepting;
    }

    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }
}
