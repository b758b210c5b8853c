/*
 * Shows the composed text in a horizontally scrolling strip and turns touches on it into either a
 * scroll/flick or a tap on a character position. bind must run before anything else; it fetches
 * the shared composing model and the TextView and builds a 300 ms scrollX animator. Touch handling
 * keeps the active glyph near the middle of the visible width, passes move deltas to the host
 * callbacks, and at touch-up either handles a tap or ends a flick. In password mode the text is
 * shown as "*", and timed reveals run on one Handler, so each new reveal or mask cancels the
 * pending one.
 */
package com.cylazo.hwr.view.slidinghwr.navigation;

import composition.ComposingManager;

import app.callback.Callback;

import navigation.NavigationCallbacks;
import navigation.SlidingNavigationListener;
import navigation.TouchController;

import app.font.FontManager;

import ime.input.KeyboardTypeDetector;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylazo.diopen.script.R;

public class SlidingNavigationTextViewLayout extends LinearLayout {
	private SlidingNavigationListener navigationListener;

	private TextView textView;
	private ComposingManager navigationModel;
	private TouchController touchController;
	private NavigationCallbacks navigationCallbacks;
	private Callback gestureHost;
	/**
	 * This holds the previous event's x in text coordinates. dx = lastTouchX - x is positive when
	 * the finger moves left.
	 */
	private int lastTouchX = 0;
	private ObjectAnimator scrollAnimator;
	/**
	 * Visible width is screen width minus the text view's margins and paddings, and minus the
	 * system bar width in landscape. It is rounded half-up by adding 0.5 before truncating; e.g.
	 * 1080 - 16 - 8 - 16 - 8 = 1032. It is computed once, so later configuration changes do not
	 * update it.
	 */
	private int getTextViewVisibleWidth() {
		if(cachedVisibleWidth == Integer.MIN_VALUE) {
			float width = getResources().getDisplayMetrics().widthPixels
					- getResources().getDimension(R.dimen.navigation_layout_textview_margin_left)
					- getResources().getDimension(R.dimen.navigation_layout_textview_padding_left)
					- getResources().getDimension(R.dimen.navigation_layout_textview_margin_right)
					- getResources().getDimension(R.dimen.navigation_layout_textview_padding_right)
					- getSystemNavigationBarWidth();
			
			cachedVisibleWidth = (int) (width + 0.5f);
		}
		return cachedVisibleWidth;
	}
	private int cachedVisibleWidth = Integer.MIN_VALUE;
	/**
	 * One Handler serves both maskExcept and revealThenMask, so removeCallbacksAndMessages(null)
	 * in either cancels whichever delayed task is pending.
	 */
	private Handler handler = new Handler();

	public SlidingNavigationTextViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * touchController is created lazily, so it may still be null if no touch or scroll-state query
	 * has happened yet.
	 */
	public void clearText() {
		textView.setText("");
		if (touchController != null) {
			touchController.reset();
		}
	}

	/**
	 * textView and navigationModel stay null until this runs, so text, masking and touch handling
	 * all depend on it.
	 */
	public void bind(Callback slidingHwrBody, NavigationCallbacks callbacks) {
		gestureHost = slidingHwrBody;
		navigationCallbacks = callbacks;
		navigationModel = ComposingManager.getInstance();
		textView = (TextView) findViewById(R.id.sliding_navi_textview);
		textView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
		setupScrollAnimator();
	}
	
	/**
	 * Only an end value is set per start, so each animation begins from the current scrollX.
	 */
	private void setupScrollAnimator() {
		scrollAnimator = new ObjectAnimator();
		scrollAnimator.setTarget(this);
		scrollAnimator.setPropertyName("scrollX");
		scrollAnimator.setDuration(300);
	}
	public void refreshText() {
		textView.setText(navigationModel.getRawText());
	}
	
	public int getScrollState() {
		if(touchController == null) {
			touchController = TouchController.getInstance(getContext());
		}
		return touchController.getScrollState();
	}
	
	public Paint getTextViewPaint() {
		return textView.getPaint();
	}
	
	/**
	 * This builder is reused across calls and cleared first, so the masked text always starts from
	 * the current active text.
	 */
	private SpannableStringBuilder maskedText = new SpannableStringBuilder();
	private int maskIndex = -1;
	/**
	 * An index of -1 masks every character. Any other index keeps that one character visible for 2
	 * s, then everything is masked. Each replacement swaps one char for one "*", so the length and
	 * the loop bounds never change. An index at or past the end masks all. A pending mask from an
	 * earlier call is dropped.
	 */
	public void maskExcept(int index) {
		handler.removeCallbacksAndMessages(null);
		maskIndex = index;
		maskedText.clear();
		maskedText.append(navigationModel.getActiveText());
		if(index == -1) {
			for(int i = 0; i < maskedText.length(); i++) {
				maskedText.replace(i, 1+i, "*");
			}
		} else {
			for(int i = 0; i < index && i < maskedText.length(); i++) {
				maskedText.replace(i, 1+i, "*");
			}
			for(int i = index + 1; i < maskedText.length(); i++) {
				maskedText.replace(i, 1+i, "*");
			}
		}
		textView.setText(maskedText);
		if(index != -1) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					for(int i = 0; i < maskedText.length(); i++) {
						maskedText.replace(i, 1+i, "*");
					}
					textView.setText(maskedText);
				}
				
			}, 2000);
		}
	}
	/**
	 * Shows the raw text for 2 s, then masks all of it. A pending mask from an earlier call is
	 * dropped.
	 */
	private void revealThenMask() {
		handler.removeCallbacksAndMessages(null);
		refreshText();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				maskExcept(-1);
			}
		}, 2000);
	}
    /**
     * A running animation is cancelled before retargeting so it does not keep heading to an older
     * destination.
     */
    public void scrollToDestination() {
    	int destination = getDestinationScrollX();
    	if(scrollAnimator.isRunning()) { scrollAnimator.cancel(); }
    	scrollAnimator.setIntValues(destination);
    	scrollAnimator.start();
    }
	/** @return Where the scroll should be anchored **/
	private int getDestinationScrollX() {
		// Worked example with width 1000 (anchor 500) and raw right 2400: glyph left 1200 gives
		// scroll 700, and glyph left 2200 gives 1700, which is clamped to 2400 - 1000 = 1400. If
		// the text fits (raw right ≤ 1000) or the glyph is left of 500, the scroll is 0.
		int left = (int) navigationModel.getRawRect().left;
		int scrollGridWidth = getTextViewVisibleWidth();
		int anchor = (int)(0.5 * scrollGridWidth);
		int raw_right  = (int)navigationModel.getRawRight();
		int scroll = 0;
		if(raw_right > scrollGridWidth && left > anchor ) {
			scroll = left - anchor;
			if( scroll + scrollGridWidth > raw_right ) {
				scroll = raw_right - scrollGridWidth;	
			}
		}
		return scroll;	
	}
	
	/**
	 * This returns the platform's bar width only in landscape. It returns 0 in portrait or when
	 * getIdentifier finds no such resource and returns 0.
	 */
	private float getSystemNavigationBarWidth() {
		int orientation = getResources().getConfiguration().orientation;
		int resID;
		float width = 0;
		resID = getResources().getIdentifier("navigation_bar_width", "dimen", "android");
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && resID > 0) {
			width = getResources().getDimension(resID);
		}
		return width;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Subtracting the text view's left edge and padding puts x in the text's own coordinates.
		int x = (int)event.getX(0) - ( textView.getLeft()+ textView.getPaddingLeft());
		// While composing, the touch is consumed and nothing else happens, not even the lastTouchX
		// update.
		if(navigationModel.isComposing()) { return true; }
		if(touchController == null) {
			touchController = TouchController.getInstance(getContext());
		}
		int dx = lastTouchX - x;
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			touchController.reset();
			touchController.onTouchDown(x);
			break;
		case MotionEvent.ACTION_MOVE:
			// The strip scrolls to pull the active glyph's left edge toward the middle, clamped to
			// [0, rawRight - width]. Example: scrollX 0, width 1000, glyph left 800, raw right
			// 2000 gives x_glyph 300, within the 1000 bound, so it scrolls by 300.
			final int RIGHT_ANCHOR = (int) (navigationModel.getRawRight() - getTextViewVisibleWidth());
			final int LEFT_ANCHOR = 0;
			int x_pos = getScrollX() + getTextViewVisibleWidth() / 2;
			if (navigationModel.getRawRight() > getTextViewVisibleWidth() && navigationModel.getRawRect().left > x_pos) {
				int x_glyph = (int) (navigationModel.getRawRect().left - x_pos);
				int x_stage = (int) (getScrollX() + x_glyph);
				if (x_stage > RIGHT_ANCHOR) {
					int overshoot = x_stage - RIGHT_ANCHOR;
					x_glyph -= overshoot;
				}
				scrollBy(x_glyph, getScrollY());
			} else if (navigationModel.getRawRect().left <= x_pos) {
				int x_glyph = (int) (navigationModel.getRawRect().left - x_pos);
				int x_stage = (int) (getScrollX() + x_glyph);
				if (x_stage < LEFT_ANCHOR) {
					int overshoot = x_stage - LEFT_ANCHOR;
					x_glyph -= overshoot;
				}
				scrollBy(x_glyph, getScrollY());
			}			
			// Only when the controller returns 1 does the background turn transparent and dx go to
			// the handwriting panel.
			if(touchController.onTouchMove(x) == 1) {
				navigationListener.applyTransparentBackground();
				navigationCallbacks.updateHwrPanel(dx);
				gestureHost.setActive(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Scroll state 0 is treated as a tap; any other state ends a flick.
			if (touchController.getScrollState() == 0) {
				int stage_x = getScrollX() + x;
				int index = navigationModel.findPosition(stage_x);
				// An index at or past the end of the raw string deletes forward when lines exist.
				// An inside index counts as a click only if down and up are under 10 px apart, and
				// an index of -1 is ignored.
				if(index >= navigationModel.getRawString().length()) {
					if(navigationModel.getLines().size() > 0) {
						navigationModel.deleteForward(index);						
						touchController.onClickHandled();
						gestureHost.setActive(true);
						navigationCallbacks.setSlidingEnabled(true);
					}
				} else if(index != -1) {
					int x_delta = (int) (touchController.getTouchDownX() - x);
					int click_tolerance = 10;
					if(Math.abs(x_delta) < click_tolerance)	{
						scrollToDestination();
						touchController.onClickHandled();
						gestureHost.setActive(true);
						navigationCallbacks.setSlidingEnabled(false);
					}
				}
				if(KeyboardTypeDetector.isPasswordMode()) {
					revealThenMask();
				}
			} else { // flick ended
				navigationListener.applyNormalBackground();
				navigationCallbacks.onCursorMoved();
			}
			// This runs after both the tap and flick paths, so the controller always sees the
			// gesture end.
			touchController.onTouchUp();
			break;
		}
		lastTouchX = x;
		return true;
	}

	/**
	 * Must be set before a move or up event reaches the background calls, since they dereference
	 * it without a check.
	 */
	public void setOnSlidingNavigationListener(SlidingNavigationListener slidingNavigationListener) {
		this.navigationListener = slidingNavigationListener;
	}
	
	
}
