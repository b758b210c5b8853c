/*
 * One process-wide instance from getInstance is fed by the bar's touch handling: onTouchDown
 * records the start x, onTouchMove switches to dragging past the slop, onClickHandled marks a tap,
 * and onTouchUp schedules the return to idle. backToIdle runs on the main looper after a fixed
 * delay, and reset or a new lift cancels a pending run first.
 */
package navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewConfiguration;

/**
 * Tells a drag of the navigation bar from a tap. The scroll state is 0 when idle or tapping, 1
 * while dragging and 2 once a tap has moved the cursor; the keyboard ignores selection updates in
 * states 1 and 2. After the finger lifts, the state returns to 0 once the editor has echoed the
 * selection.
 */
public class TouchController {
    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_CLICKED = 2;
    /**
     * Half a second for the editor's selection echo to arrive before selection updates count
     * again.
     */
    private static final long ECHO_DELAY_MS = 500;

    /**
     * Built from the first context passed in; contexts passed later are ignored.
     */
    private static TouchController instance;

    private final int touchSlop;
    /**
     * Bound to the main looper, so backToIdle runs on the main thread whatever thread calls
     * onTouchUp.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable backToIdle = new Runnable() {
        @Override
        public void run() {
            scrollState = STATE_IDLE;
        }
    };
    private int touchDownX;
    private int scrollState = STATE_IDLE;

    private TouchController(Context context) {
        // The platform's scaled slop in pixels for this display's density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static synchronized TouchController getInstance(Context context) {
        if (instance == null) {
            instance = new TouchController(context);
        }
        return instance;
    }

    public void reset() {
        handler.removeCallbacks(backToIdle);
        scrollState = STATE_IDLE;
    }

    public void onTouchDown(int x) {
        touchDownX = x;
        // A backToIdle still pending from the previous lift is not cancelled here; if it fires
        // during a drag, the next move past the slop sets dragging again.
        scrollState = STATE_IDLE;
    }

    /** Returns 1 while the finger drags, once it has moved past the touch slop. */
    public int onTouchMove(int x) {
        // Once dragging, the state stays so even if the finger comes back within the slop; a move
        // past the slop also ends a clicked state. Example: slop 16, down at x 100, a move to 117
        // is 17 away and starts a drag.
        if (scrollState != STATE_DRAGGING && Math.abs(x - touchDownX) > touchSlop) {
            scrollState = STATE_DRAGGING;
        }
        return scrollState == STATE_DRAGGING ? 1 : 0;
    }

    public void onClickHandled() {
        scrollState = STATE_CLICKED;
    }

    public int getScrollState() {
        return scrollState;
    }

    public int getTouchDownX() {
        return touchDownX;
    }

    /**
     * Removing first leaves one pending run, so the delay counts from the last lift.
     */
    public void onTouchUp() {
        handler.removeCallbacks(backToIdle);
        handler.postDelayed(backToIdle, ECHO_DELAY_MS);
    }
}
