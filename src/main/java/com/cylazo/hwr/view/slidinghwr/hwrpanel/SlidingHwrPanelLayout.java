package com.cylazo.hwr.view.slidinghwr.hwrpanel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.view.slidinghwr.password.SlidingHwrPanelPasswordLayout;

import app.callback.Callback;
import ime.input.KeyboardTypeDetector;
import app.language2.LanguageItem;
import app.language2.LanguageListener;
import app.language2.LanguageManager;

/**
 * Sliding hwr panel layout contains the sliding textview and password layout nested inside of it.
 *
 */
public class SlidingHwrPanelLayout extends FrameLayout implements LanguageListener {
	// parent views
	private ImageView passwordImage;
	
	// hwr panel views
	private SlidingHwrPanelTextViewLayout textViewLayout;
	private SlidingHwrPanelPasswordLayout passwordLayout;
	private SlidingHwrPanelInsertLayout insertLayout;

	private LanguageItem language;
	private TextView languageNameView;
	private LanguageManager hwrManager;
	
	public SlidingHwrPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void resetInputs() {
		textViewLayout.clearText();
		passwordLayout.resetScroll();
	}

	public void resetScrollX() {
		setScrollX(0);
	}

	public void clearTextView() {
		textViewLayout.startSlideAnimation();
	}

	public void resumeTextView() {
		textViewLayout.commitSlide();
	}

	public void scrollHwrTo(int x, int y) {
		textViewLayout.scrollTo(x, y);
	}

	public void setupPanel(Callback insertListener) {
		// The language name is written before the child layouts are set up. Outside number mode it
		// needs the language, which addListener hands over at once through setLanguage.
		languageNameView = ((TextView) findViewById(R.id.sliding_panel_language_name));
		hwrManager = LanguageManager.getInstance(getContext());
		// This layout is registered for language changes, which arrive through setLanguage.
		hwrManager.addListener(this);
		
		if (KeyboardTypeDetector.isNumberMode()) {
			// In number mode the label shows "123" rather than a language name.
			languageNameView.setText("123");
		} else {
			languageNameView.setText(language.language.getName());
		}
		
		textViewLayout = ((SlidingHwrPanelTextViewLayout) findViewById(R.id.sliding_hwr_textview_layout));
		textViewLayout.initViews(insertListener);
		
		insertLayout = ((SlidingHwrPanelInsertLayout) findViewById(R.id.sliding_hwr_insert_layout));
		insertLayout.setupInsertLayout(insertListener);
		
		passwordLayout = ((SlidingHwrPanelPasswordLayout) findViewById(R.id.sliding_hwr_password_layout));
		passwordLayout.initialize(insertListener);
		
		passwordImage = ((ImageView) findViewById(R.id.sliding_panel_password_img));
	}
	
	public void finishInput() {
		textViewLayout.scrollBackward();
	}
	
	public ObjectAnimator getAutoSlideAnimator() {
		return textViewLayout.getAutoSlideAnimator();
	}
	
	public int getHwrScrollX() {
		// Password mode scrolls the password layout. Every other mode scrolls the text view.
		if (KeyboardTypeDetector.isPasswordMode()) {
			return passwordLayout.getScrollX();
		} else {
			return textViewLayout.getScrollX();
		}
	}
	
	public int getHwrScrollY() {
		// Vertical scroll always comes from the text view, even in password mode.
		return textViewLayout.getScrollY();
	}
	
	public Paint getTextViewPaint() {
		return textViewLayout.getTextViewPaint();
	}
	
	public void setPasswordText(String text) {
    	passwordLayout.replaceSelected(text);
    }
	
	public void scrollHwrBy(int scrollValue) {
		if (KeyboardTypeDetector.isPasswordMode()) {
			passwordLayout.updateHwrPanel(scrollValue);
		} else {
			textViewLayout.scrollByAmount(scrollValue);
		}
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		textViewLayout.invalidate();
	}
	
	public void setSlidingEnabled(boolean slide) {
		if (KeyboardTypeDetector.isPasswordMode()) {
			passwordLayout.setSlidingEnabled(slide);
		} else {
			textViewLayout.slideToInsertPoint(slide);
		}
	}
	
	public void setPasswordMessage(String text, int index) {
		passwordLayout.insertAt(index, text);
	}
	
	public void setHwrTextArea(RectF r, int mask) {
		textViewLayout.slideOutWithText(r, mask);
	}
	
	/**
	 * This method will switch between showing the password layout or the textview layout basing on the text field type.
	 */
	public void switchPanelMode() {
		if (KeyboardTypeDetector.isPasswordMode()) {
			textViewLayout.setVisibility(View.GONE);
			passwordLayout.setVisibility(View.VISIBLE);
			// The password items are rebuilt each time password mode is entered.
			passwordLayout.rebuildItems();
			
			passwordImage.setVisibility(View.VISIBLE);
			// The password image replaces the language label while in password mode.
			languageNameView.setVisibility(View.GONE);
		} else {
			textViewLayout.setVisibility(View.VISIBLE);
			passwordLayout.setVisibility(View.GONE);
			
			passwordImage.setVisibility(View.GONE);
			languageNameView.setVisibility(View.VISIBLE);
		}
	}
	
	public void clearPanel() {
		if (KeyboardTypeDetector.isPasswordMode()) {
			passwordLayout.syncWithText();
		} else {
			textViewLayout.refreshText();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered again for language changes after a detach.
		if (hwrManager != null) {
			hwrManager.addListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (hwrManager != null) {
			hwrManager.removeListener(this);
		}
		super.onDetachedFromWindow();
	}

	public void setPasswordCursor(int count) {
		passwordLayout.refreshItems(count);
	}
	
	public void updatePanel() {
		if (KeyboardTypeDetector.isPasswordMode()) {
			passwordLayout.alignIfFull();
		} else {
			textViewLayout.onWordComplete();
		}
	}

	@Override
	public void setLanguage(LanguageItem language) {
		// The language is stored even in number mode, so it is available when the mode changes.
		this.language = language;
		
		if (KeyboardTypeDetector.isNumberMode()) {
			languageNameView.setText("123");
		} else {
			languageNameView.setText(language.language.getName());
		}
	}
}
