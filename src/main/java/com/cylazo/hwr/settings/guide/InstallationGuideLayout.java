/*
 * Drives the three setup steps of the installation guide: enabling the keyboard in the system
 * input method settings, choosing it in the input method picker, and opening the language
 * settings. initialize must be called after inflation; it binds each InstallationGuideItemLayout,
 * restores saved states from shared preferences, then recomputes them from the system.
 * refreshItemStates derives each row's active state and overlay from whether this package is among
 * the enabled input methods and is the default one. It then asks the hosting GuideActivity to
 * update its done item, so the context must be that activity. States are saved when the view
 * leaves its window.
 */
package com.cylazo.hwr.settings.guide;

import java.util.List;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.SettingsLanguageFragment;

public class InstallationGuideLayout extends LinearLayout {

	private String[] titles;
	private String[] summaries;

	private InstallationGuideItemLayout keyboardActivationItem;
	private InstallationGuideItemLayout keyboardChangeItem;
	private InstallationGuideItemLayout languageSettingItem;
	private SharedPreferences prefs;
	
	private boolean pendingRefresh = false;
	
	public InstallationGuideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void restoreItemStates() {
		// Restoring only turns rows on; the refreshItemStates call that follows in initialize
		// overrides these values with the live system state.
		if (prefs.getBoolean("keyboard_activation", false)) {
			keyboardActivationItem.hideFrontOverlay();
			keyboardActivationItem.setItemLayoutActive(true);
		}
		
		if (prefs.getBoolean("keyboard_change", false)) {
			keyboardChangeItem.hideFrontOverlay();
			keyboardChangeItem.setItemLayoutActive(true);
		}
		
		if (prefs.getBoolean("language_setting", false) ) {
			languageSettingItem.hideFrontOverlay();
			languageSettingItem.setItemLayoutActive(true);
		}
	}
	
	private void saveItemStates() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("keyboard_activation", keyboardActivationItem.isActive());
		editor.putBoolean("keyboard_change", keyboardChangeItem.isActive());
		editor.putBoolean("language_setting", languageSettingItem.isActive());
		editor.commit();
	}

	public void initialize() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		titles = getResources().getStringArray(R.array.installataion_guide_title);
		summaries = getResources().getStringArray(R.array.installataion_guide_summary);

		keyboardActivationItem = (InstallationGuideItemLayout)findViewById(R.id.installation_guide_keyboard_activation_layout);
		keyboardActivationItem.setTexts(titles[0], summaries[0]);
		keyboardChangeItem = (InstallationGuideItemLayout)findViewById(R.id.installation_guide_keyboard_change_layout);
		keyboardChangeItem.setTexts(titles[1], summaries[1]);
		languageSettingItem = (InstallationGuideItemLayout)findViewById(R.id.installation_guide_language_setting_layout);
		languageSettingItem.setTexts(titles[2], summaries[2]);

		keyboardActivationItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity)InstallationGuideLayout.this.getContext()).startActivityForResult(
						new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), 1);
				// The settings screen opens asynchronously, so this immediate refresh still sees
				// the old state; the real update comes from onActivityResult in GuideActivity with
				// request code 1.
				refreshItemStates();
			}
		});

		keyboardChangeItem.setTag(languageSettingItem);
		keyboardChangeItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imeMgr = (InputMethodManager)InstallationGuideLayout.this.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imeMgr.showInputMethodPicker();
				
				// The picker is a system dialog that returns no result, so the refresh waits until
				// this window regains focus, in onWindowFocusChanged.
				pendingRefresh = true;
			}
		});

		languageSettingItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = ((Activity)getContext()).getFragmentManager()
						.beginTransaction();
				Fragment fragment = new SettingsLanguageFragment();
				transaction.replace(R.id.guide_container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();

				// The row is marked active before the refresh. When this keyboard is the default
				// one, refreshItemStates leaves the row's active flag alone; otherwise it sets the
				// row back to inactive.
				languageSettingItem.setItemLayoutActive(true);
				refreshItemStates();
			}
		});
		
		restoreItemStates();
		refreshItemStates();
	}

	public boolean areRequiredItemsActive() {
		// The language step is not required; only the first two rows decide this.
		return keyboardActivationItem.isActive() && keyboardChangeItem.isActive();
	}

	public void refreshItemStates() {
		boolean isEnabled = false;

		InputMethodManager inputMethodMgr = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> list = inputMethodMgr.getEnabledInputMethodList();
		for (InputMethodInfo item : list) {
			if (item.getPackageName().equals("com.cylazo.diopen.script")) {
				isEnabled = true;
			}
		}

		// Example: if the package is enabled but the default input method names another package,
		// the inner else below activates only the first row and covers the third with its overlay.
		String currIme = Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		// The package is not enabled, or no default is recorded: only the first row is uncovered,
		// and all three rows are inactive.
		if (currIme == null || isEnabled == false) {
			keyboardActivationItem.setItemLayoutActive(false);
			keyboardChangeItem.setItemLayoutActive(false);
			languageSettingItem.setItemLayoutActive(false);
			keyboardActivationItem.hideFrontOverlay();
			keyboardChangeItem.showFrontOverlay();
			languageSettingItem.showFrontOverlay();
		} else {
			// Substring test on the default input method id, which contains the package name of
			// its service.
			if (currIme.contains("com.cylazo.diopen.script")) {
				keyboardActivationItem.setItemLayoutActive(true);
				keyboardChangeItem.setItemLayoutActive(true);
				keyboardActivationItem.hideFrontOverlay();
				keyboardChangeItem.hideFrontOverlay();
				languageSettingItem.hideFrontOverlay();
			} else {
				keyboardActivationItem.setItemLayoutActive(true);
				keyboardChangeItem.setItemLayoutActive(false);
				languageSettingItem.setItemLayoutActive(false);
				keyboardActivationItem.hideFrontOverlay();
				keyboardChangeItem.hideFrontOverlay();
				languageSettingItem.showFrontOverlay();
			}
		}
		
		((GuideActivity)getContext()).updateDoneMenu();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		saveItemStates();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		if (hasWindowFocus && pendingRefresh) {
			refreshItemStates();
			pendingRefresh = false;
		}
	}
}
