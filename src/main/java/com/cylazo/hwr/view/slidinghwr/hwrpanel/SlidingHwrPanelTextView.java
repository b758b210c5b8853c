package com.cylazo.hwr.view.slidinghwr.hwrpanel;

import composition.ComposingManager;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This class is used in the textview part of the sliding panel layout.
 *
 */
public class SlidingHwrPanelTextView extends TextView {

	public SlidingHwrPanelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Bounds are in parent coordinates as onLayout receives them. They are sent only when the
		// layout actually changed.
		if (changed) {
			ComposingManager.getInstance().setBounds(new Rect(left, top, right, bottom)); 
		}
	}
}
