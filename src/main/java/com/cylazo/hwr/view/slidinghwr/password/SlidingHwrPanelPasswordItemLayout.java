/*
 * Password slot in the sliding handwriting row: showCharacter puts one character into a text view,
 * and a task posted on the slot's own handler hides it again after one second. setup must run once
 * after inflation. It finds the child views, styles the text, sets the index that getId returns
 * and creates the bounds that onLayout fills. Hiding makes the text invisible and disables the
 * inner layout, and reset, setTextViewEnabled(true) or a showing call reverses both.
 */
package com.cylazo.hwr.view.slidinghwr.password;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cylazo.diopen.script.R;

import app.font.FontManager;

public class SlidingHwrPanelPasswordItemLayout extends FrameLayout {
    @SuppressWarnings("unused")
    private static final String TAG = SlidingHwrPanelPasswordLayout.class.getSimpleName();

    private int index = 0;

    private FrameLayout textLayout = null;
    private TextView textView = null;

    private FontManager fontHelper;

    private float bottomPadding;

    private RectF bounds = null;

    /**
     * Created with the looper of the constructing thread, so the hide tasks run on that thread one
     * second after posting.
     */
    private Handler handler = new Handler();

    public SlidingHwrPanelPasswordItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        textLayout.setEnabled(true);
        textView.setVisibility(View.VISIBLE);
        textView.setText("");
    }

    public void setup(int id) {
        index = id;
        bounds = new RectF();
        fontHelper = FontManager.getInstance(getContext());

        bottomPadding = getResources().getDimension(R.dimen.password_base_line_bottom_padding);
        textLayout = (FrameLayout) findViewById(R.id.sliding_hwr_password_textview_layout);
        textView = (TextView) findViewById(R.id.sliding_hwr_password_textview);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHelper.getFontSize(R.string.english_us));
        textView.setTypeface(fontHelper.getTypeface(R.string.english_us));
        textView.setTextScaleX(1.0f);
        // The bottom padding is bottomPadding minus the paint's descent, so padding plus descent
        // equals the configured dimension: 20 px with a descent of 6 gives 14 px.
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(),
                textView.getPaddingRight(), (int) (bottomPadding - textView.getPaint().descent()));
    }

    /**
     * Sets the character and hides it again after one second.
     *
     * @param ch the character to display
     * @param show whether to make the character visible first
     */
    public void showCharacter(String ch, boolean show) {
        if (show) {
            textLayout.setEnabled(true);
            textView.setVisibility(View.VISIBLE);
        }

        textView.setText(ch);

        // Hide tasks already queued are left in place, and every call adds one more, whatever the
        // value of show.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                textView.setVisibility(View.INVISIBLE);
                textLayout.setEnabled(false);
            }
        }, 1000);
    }

    @Override
    public int getId() {
        // Returns the slot index passed to setup, or 0 before setup, in place of the view id.
        return index;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // bounds is created only in setup, so a changed layout before setup would dereference
        // null; it is rewritten only when position or size changed.
        if (changed) {
            bounds.left = left;
            bounds.right = right;
            bounds.top = top;
            bounds.bottom = bottom;
        }
    }

    public void setTextViewEnabled(boolean enabled) {
        textView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        textLayout.setEnabled(enabled);
    }
}
