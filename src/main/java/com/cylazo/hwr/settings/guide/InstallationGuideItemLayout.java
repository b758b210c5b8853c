/*
 * One step row in the installation guide. setTexts must run before any other method, because it
 * both fills the title and summary and looks up the child views the rest depend on. The active
 * flag is tracked together with the enabled state of the icon and both texts. The front overlay
 * and the row's own enabled state are switched separately by showFrontOverlay and
 * hideFrontOverlay.
 */
package com.cylazo.hwr.settings.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.diopen.script.R;

public class InstallationGuideItemLayout extends FrameLayout {

	private ImageView button;
	private TextView titleView;
	private TextView summaryView;
	private ImageView frontBg;

	/**
	 * Indicator for tracking the state of this item layout. True if this item
	 * layout is active.
	 */
	private boolean active;

	public InstallationGuideItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		active = false;
	}

	public void showFrontOverlay() {
		frontBg.setVisibility(View.VISIBLE);
		
		setEnabled(false);
	}

	public void hideFrontOverlay() {
		frontBg.setVisibility(View.GONE);
		
		setEnabled(true);
	}

	/**
	 * Every child starts disabled, matching the initial active value of false.
	 */
	public void setTexts(String title, String summary) {
		button = (ImageView)findViewById(R.id.installation_guide_btn);
		button.setEnabled(false);

		titleView = (TextView)findViewById(R.id.installation_guide_title);
		titleView.setText(title);
		titleView.setEnabled(false);

		summaryView = (TextView)findViewById(R.id.installation_guide_summary);
		summaryView.setText(summary);
		summaryView.setEnabled(false);

		frontBg = (ImageView)findViewById(R.id.installation_front_bg);
	}

	public boolean isActive() {
		return active;
	}

	public void setItemLayoutActive(boolean active) {
		if (active) {
			button.setEnabled(true);
			titleView.setEnabled(true);
			summaryView.setEnabled(true);
		} else {
			button.setEnabled(false);
			titleView.setEnabled(false);
			summaryView.setEnabled(false);
		}
		this.active = active;
	}
}
