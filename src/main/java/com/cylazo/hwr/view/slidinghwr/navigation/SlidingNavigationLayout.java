/*
 * Hosts the handwriting navigation bar: a language-switch button, a settings button, a scrolling
 * text strip, and three background views (left, center, right). The background views switch
 * between opaque and transparent gradient backgrounds. init must run first, because it looks up
 * every child view and binds the strip with its callbacks; before that, every other method
 * dereferences null fields. The strip calls back into applyNormalBackground and
 * applyTransparentBackground through the listener interface, and most public methods forward
 * straight to it. Colors and drawables load lazily on first use and stay cached for the view's
 * lifetime.
 */
package com.cylazo.hwr.view.slidinghwr.navigation;

import app.callback.Callback;

import navigation.NavigationCallbacks;

import navigation.SlidingNavigationListener;

import app.language2.LanguageManager;

import ime.input.KeyboardTypeDetector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.SettingsActivity;

public class SlidingNavigationLayout extends FrameLayout implements SlidingNavigationListener {

	private SlidingNavigationTextViewLayout textViewLayout = null;
	private View leftBackgroundView = null;
	private View centerBackgroundView = null;
	private View rightBackgroundView = null;
	private Drawable leftGradientDrawable = null;
	private Drawable leftTransparentGradientDrawable = null;
	private Drawable rightGradientDrawable = null;
	private Drawable rightTransparentGradientDrawable = null;
	/**
	 * Integer.MIN_VALUE is the "not loaded yet" marker for both center colors; any other value is
	 * taken as already read from resources.
	 */
	private int centerColor = Integer.MIN_VALUE;
	private int centerTransparentColor = Integer.MIN_VALUE;
    private LanguageManager languageSwitcher;
    private ImageButton languageButton;
    private ImageButton settingButton;

	public SlidingNavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The first call reads the color resource and later calls return the cached int, so repeated
	 * background swaps do not hit resources again.
	 */
	private int getNavigationBackgroundCenterColor() {
		if(centerColor == Integer.MIN_VALUE) {
			centerColor = getResources().getColor(R.color.navigation_bg_gradient_in_color);
		}
		return centerColor;
	}
	
	private int getNavigationBackgroundCenterTransparentColor() {
		if(centerTransparentColor == Integer.MIN_VALUE) {
			centerTransparentColor = getResources().getColor(R.color.navigation_bg_transparent_gradient_in_color);
		}
		return centerTransparentColor;
	}
	
	/**
	 * These four getters follow one pattern: load the gradient drawable once and hand back the
	 * same instance on every later swap.
	 */
	private Drawable getNavigationBackgroundLeftDrawable() {
		if(leftGradientDrawable == null) {
			leftGradientDrawable = getResources().getDrawable(R.drawable.navigation_bg_left_gradient_xml);
		}
		return leftGradientDrawable;
	}

	private Drawable getNavigationBackgroundLeftTransparentDrawable() {
		if(leftTransparentGradientDrawable == null) {
			leftTransparentGradientDrawable = getResources().getDrawable(R.drawable.navigation_bg_left_gradient_transparent_xml);
		}
		return leftTransparentGradientDrawable;
	}
	
	private Drawable getNavigationBackgroundRightDrawable() {
		if(rightGradientDrawable == null) {
			rightGradientDrawable = getResources().getDrawable(R.drawable.navigation_bg_right_gradient_xml);
		}
		return rightGradientDrawable;
	}
	
	private Drawable getNavigationBackgroundRightTransparentDrawable() {
		if(rightTransparentGradientDrawable == null) {
			rightTransparentGradientDrawable = getResources().getDrawable(R.drawable.navigation_bg_right_gradient_transparent_xml);
		}
		return rightTransparentGradientDrawable;
	}	
	
	/**
	 * The strip calls this when a flick ends. It restores the opaque gradients on all three views,
	 * so the background views must already be set by init.
	 */
	@Override
	public void applyNormalBackground() {
		leftBackgroundView.setBackground(getNavigationBackgroundLeftDrawable());
		centerBackgroundView.setBackgroundColor(getNavigationBackgroundCenterColor());
		rightBackgroundView.setBackground(getNavigationBackgroundRightDrawable());
	}	
	
	/**
	 * The strip calls this while a move is being tracked as a scroll. It uses the transparent
	 * variants so the content behind shows through.
	 */
	@Override
	public void applyTransparentBackground() {
		leftBackgroundView.setBackground(getNavigationBackgroundLeftTransparentDrawable());
		centerBackgroundView.setBackgroundColor(getNavigationBackgroundCenterTransparentColor());
		rightBackgroundView.setBackground(getNavigationBackgroundRightTransparentDrawable());
	}
	
	public void clearText() {
		textViewLayout.clearText();
	}
	
	/**
	 * This resets the scroll of this whole frame only. The strip's own scroll is moved through
	 * scrollNaviTo and animateScroll.
	 */
	public void resetScroll() {
		setScrollX(0);
	}
	
	/**
	 * Views are found by id, so the layout's children must already be inflated. The strip is bound
	 * before this layout registers as its listener, and the background views are assigned last, so
	 * a touch arriving mid-call would still find them null.
	 */
	public void init(Callback slidingHwrBody, NavigationCallbacks callbacks) {
        languageSwitcher = LanguageManager.getInstance(getContext());

        languageButton = (ImageButton) findViewById(R.id.sliding_navi_func_language_btn);
        languageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                languageSwitcher.nextLanguage();
            }
        });

        settingButton = (ImageButton) findViewById(R.id.sliding_navi_func_setting_btn);
        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), SettingsActivity.class);
                // This flag is required to start an activity from a context that is not an
                // Activity; without it, startActivity throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        textViewLayout = (SlidingNavigationTextViewLayout) findViewById(R.id.sliding_navi_textview_layout);
		textViewLayout.bind(slidingHwrBody, callbacks);		
		textViewLayout.setOnSlidingNavigationListener(this);
		leftBackgroundView = findViewById(R.id.navigation_background_left_view);
		centerBackgroundView = findViewById(R.id.navigation_background_center_view);
		rightBackgroundView = findViewById(R.id.navigation_background_right_view);
	}
	
	public void scrollNaviTo(int x, int y) {
		textViewLayout.scrollTo(x, y);
	}
	
	public int getNaviScrollX() {
		return textViewLayout.getScrollX();
	}
	
	public int getNaviScrollY() {
		return textViewLayout.getScrollY();
	}
	
	public int getScrollState() {
		return textViewLayout.getScrollState();
	}
	
	public Paint getTextViewPaint() {
		return textViewLayout.getTextViewPaint();
	}

    /**
     * Only the enabled flag changes here, whereas setLanguageButtonState also swaps the icon.
     */
    public void updateLanguageButtonEnabled() {
        if (KeyboardTypeDetector.isPasswordMode()) {
            languageButton.setEnabled(false);
        } else {
            languageButton.setEnabled(true);
        }
    }

	/**
	 * Non-password mode restores the unmasked raw text from the composing model.
	 */
	public void refreshTextView() {
		if (KeyboardTypeDetector.isPasswordMode()) {
			// In password mode every character is shown as "*"; -1 masks all.
			textViewLayout.maskExcept(-1);
		} else {
			textViewLayout.refreshText();
		}
	}
	
	/**
	 * The icon is changed together with the enabled state, so a disabled button also looks
	 * disabled.
	 */
	public void setLanguageButtonState(boolean enable) {		
		if (enable == true) {
            languageButton.setEnabled(true);
            languageButton.setImageDrawable(getResources().getDrawable(R.drawable.sliding_hwr_language_button_icon_xml));
		} else {
            languageButton.setEnabled(false);
            languageButton.setImageDrawable(getResources().getDrawable(R.drawable.language_icon_disable));
		}
	}

	/**
	 * This forwards to the strip, where -1 masks everything and any other index stays visible for
	 * 2 s.
	 */
	public void maskTextExcept(int index) {
		textViewLayout.maskExcept(index);
	}
	/**
	 * The strip animates its scrollX to the anchor position computed from the active glyph.
	 */
	public void animateScroll() {
		textViewLayout.scrollToDestination();
	}
}
