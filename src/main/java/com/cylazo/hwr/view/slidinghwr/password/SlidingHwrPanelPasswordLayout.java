/*
 * Row of password slots that scrolls horizontally with the handwriting composing engine's cursor.
 * initialize reads the screen width and slot sizes, fetches the shared ComposingManager and builds
 * the animators; rebuildItems then fills the row with enough slots to span the screen. insertAt
 * and replaceSelected change the engine text and pass the index to the callback listener, while
 * syncWithText and refreshItems copy the engine's active text into the slots. updateHwrPanel
 * handles drag distances, and scrollToCursor and setSlidingEnabled animate scrollX toward the
 * cursor, clamped between 0 and the content width minus the screen width.
 */
package com.cylazo.hwr.view.slidinghwr.password;

import app.callback.Callback;
import navigation.NavigationCallbacks;
import composition.ComposingManager;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cylazo.diopen.script.R;

public class SlidingHwrPanelPasswordLayout extends LinearLayout implements NavigationCallbacks {

    private ComposingManager engine = null;

    private ObjectAnimator scrollAnimator = null;

    private ObjectAnimator alignAnimator = null;

    private Callback listener = null;

    private int screenWidth;

    private int itemWidth;

    private int itemMargin;

    private int startPadding;

    private int itemCount = 0;

    private int visibleItems = 0;

    /**
     * Set by insertAt; -1 means nothing is selected, and replaceSelected then does nothing.
     */
    private int selectedIndex = -1;

    private PopupWindow popupWindow;

    /**
     * Start padding plus width and margin of every slot added since the last rebuildItems; used as
     * the right edge when clamping scrollX.
     */
    private int contentWidth = 0;

    public SlidingHwrPanelPasswordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void addItem() {
        // Caps the row at 50 slots; further calls add no view and leave itemCount and contentWidth
        // unchanged.
        if (this.getChildCount() >= 50)
            return;

        SlidingHwrPanelPasswordItemLayout item = (SlidingHwrPanelPasswordItemLayout) View.inflate(getContext(),
                R.layout.slidinghwr_password_item_layout, null);
        // itemCount numbers slots from 0 in insertion order, so after rebuildItems each slot's
        // getId equals its child position.
        item.setup(itemCount);
        this.addView(item);
        itemCount++;
        contentWidth += (itemWidth + itemMargin);
    }

    private void initAnimators() {
        scrollAnimator = new ObjectAnimator();
        scrollAnimator.setTarget(this);
        // Both animators drive the view's scrollX property; only the end value is set before each
        // start, so every animation begins from the current scroll.
        scrollAnimator.setPropertyName("scrollX");
        scrollAnimator.setInterpolator(new AccelerateInterpolator());
        scrollAnimator.setInterpolator(new BounceInterpolator());
        scrollAnimator.setDuration(800);

        alignAnimator = new ObjectAnimator();
        alignAnimator.setTarget(this);
        alignAnimator.setPropertyName("scrollX");
        alignAnimator.setDuration(300);
    }

    /**
     * Width of the start padding plus all added items.
     */
    private int getLayoutWidth() {
        return contentWidth;
    }

    private void scrollToCursor() {
        if (scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }

        int layoutWidth = getLayoutWidth();
        float scrollX = 0;
        int cursorX = (int) engine.getCursorRect().left;

        // scroll to cursor position
        if (cursorX > 0) {
            // Example: cursorX 300, itemWidth 80, itemMargin 10 gives scrollX 300 - 40 - 10 = 250.
            scrollX = cursorX - itemWidth / 2 - itemMargin;
        }

        // nope, don't scroll too far away
        if (cursorX + screenWidth > layoutWidth) {
            scrollX = layoutWidth - screenWidth;
        }

        // no scroll to the left
        if (scrollX < 0) {
            scrollX = 0;
        }
        scrollAnimator.setIntValues((int) scrollX);
        scrollAnimator.start();
    }

    @Override
    public void updateHwrPanel(int distanceX) {
        // update anchar.
        int anchar = engine.getAnchor() + distanceX;
        // The anchor stays between 1 and the engine's layer right edge plus one space width, and
        // the selection follows it before any scrolling.
        if (anchar < 1) {
            anchar = 1;
        } else if (anchar > (int) engine.getLayerRight() + engine.getSpaceWidth()) {
            anchar = (int) (engine.getLayerRight() + engine.getSpaceWidth());
        }
        engine.selectTo(anchar);

        int scrollX = getScrollX();
        int layoutWidth = getLayoutWidth();
        // Before any slot exists there is no content width, so the selection still moves but the
        // row does not scroll.
        if (layoutWidth == 0)
            return;
        int maxScrollX = layoutWidth - screenWidth;
        // distanceX is trimmed so the new scroll stays in range: at scrollX 100 a drag of -150
        // becomes -100 and stops at 0; at scrollX 250 with a maximum of 280 a drag of 50 becomes
        // 30.
        if (scrollX + distanceX >= 0) {
            if (scrollX + distanceX > maxScrollX) {
                int diff = scrollX + distanceX - maxScrollX;
                distanceX -= diff;
            }
        } else {
            distanceX -= (scrollX + distanceX);
        }

        scrollBy(distanceX, getScrollY());

    }

    public void resetScroll() {
        selectedIndex = -1;
        this.setScrollX(0);
    }

    public void rebuildItems() {
        itemCount = 0;
        contentWidth = startPadding;

        // One slot more than fit fully: a 720 px screen with 80 px slots and 10 px margins gives
        // 720 / 90 + 1 = 9 slots. initialize must run first, or both sizes are 0 and the division
        // throws.
        visibleItems = (screenWidth / (itemWidth + itemMargin)) + 1;

        this.removeAllViews();
        for (int i = 0; i < visibleItems; i++) {
            this.addItem();
        }
    }

    public void initialize(Callback listener) {
        this.listener = listener;
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;

        setWillNotDraw(false);

        itemWidth = (int) this.getResources().getDimension(R.dimen.password_view_width);
        itemMargin = (int) this.getResources().getDimension(R.dimen.password_horizental_margin);
        startPadding = this.getPaddingLeft();

        engine = ComposingManager.getInstance();
        popupWindow = new PopupWindow(getContext());

        initAnimators();
    }

    public void replaceSelected(String ch) {
        SpannableStringBuilder builder = this.engine.getActiveText();
        if (selectedIndex == -1)
            return;

        builder.replace(selectedIndex, selectedIndex + 1, ch);
        this.engine.appendToActive(builder.toString());
        this.engine.deleteForward(selectedIndex);
        listener.setMode(selectedIndex);
    }

    public void insertAt(int index, String text) {
        if (index == -1) {
            return;
        }

        // Adds slots when the index lies past the text: with a 5-character raw string and index 7,
        // diff is 3 and three slots are added, up to the 50-slot cap.
        int diff = index - engine.getRawString().length() + 1;
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                addItem();
            }
        }
        // Stored before the engine edit so a later replaceSelected changes this same position.
        selectedIndex = index;
        engine.insertAt(text, index);
        engine.deleteForward(index);
        listener.setMode(index);
        scrollToCursor();
    }

    @Override
    public void onCursorMoved() {
        // Do nothing here
    }

    /**
     * Adds items for the current text if needed and refreshes them.
     */
    public void syncWithText() {
        int charCount = this.engine.getRawString().length();
        int diff = this.getChildCount() - charCount;

        // diff counts spare slots. When fewer than a screen's worth remain, charCount more slots
        // are added: 9 slots and 3 characters give diff 6, below 9, so 3 slots are added for 12.
        if (diff < visibleItems) {
            for (int i = 0; i < charCount; i++) {
                this.addItem();
            }
        }
        // -1 matches no slot, so every character is written without first being made visible.
        refreshItems(-1);
    }

    /**
     * Refresh items from the active text; the item at the given index is shown.
     * 
     * @param index index of the item to show, or -1 for none
     */
    public void refreshItems(int index) {
        SpannableStringBuilder builder = this.engine.getActiveText();

        // Characters past the last slot are not shown. Each showCharacter call schedules its own
        // one-second hide.
        for (int i = 0; i < builder.length() && i < getChildCount(); i++) {
            ((SlidingHwrPanelPasswordItemLayout) this.getChildAt(i)).setEnabled(false);

            // Only this slot is made visible and enabled again; the others get the new character
            // but keep their current visibility.
            if (i == index) {
                ((SlidingHwrPanelPasswordItemLayout) this.getChildAt(i)).showCharacter(
                        String.valueOf(builder.charAt(i)), true);
            } else {
                ((SlidingHwrPanelPasswordItemLayout) this.getChildAt(i)).showCharacter(
                        String.valueOf(builder.charAt(i)), false);
            }
        }

        // Slots past the end of the text are cleared, made visible and enabled, so shorter text
        // leaves no old characters behind.
        if (builder.length() < getChildCount()) {
            for (int i = builder.length(); i < getChildCount(); i++) {
                ((SlidingHwrPanelPasswordItemLayout) this.getChildAt(i)).reset();
            }
        }

    }

    public void alignIfFull() {
        // A cursor at the end of the raw string aligns the row to the right edge of the last
        // character; any other position aligns it to the cursor.
        if (engine.getCursor() == engine.getRawString().length()) {
            setSlidingEnabled(true);
        } else {
            setSlidingEnabled(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissed here so the popup does not stay on screen after the row leaves its window.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setSlidingEnabled(boolean toEnd) {
        if (alignAnimator.isRunning()) {
            alignAnimator.cancel();
        }

        int layoutWidth = getLayoutWidth();
        float cursorX = toEnd ? engine.getRectAt(engine.getRawString().length() - 1).right : engine.getCursorRect().left;
        int anchor = (int) cursorX;
        int targetX = anchor - itemWidth / 2 - itemMargin;
        // The anchor is stored before targetX is clamped, so updateHwrPanel continues from the cursor
        // position itself.
        engine.setAnchor(anchor);

        // Don't scroll too far away
        if (anchor + screenWidth > layoutWidth) {
            // Same right-edge rule as scrollToCursor: anchor 500 gives targetX 450, but with
            // content 1000 and screen 720 the target becomes 280.
            targetX = layoutWidth - screenWidth;
        }

        // No scroll to the left
        if (targetX < 0) {
            targetX = 0;
        }
        alignAnimator.setIntValues(targetX);
        alignAnimator.start();
    }
}
