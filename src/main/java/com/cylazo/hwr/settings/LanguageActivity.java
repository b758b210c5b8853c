/*
 * onCreate puts a SettingsLanguageFragment in the container, and back presses go to that fragment
 * first, so the page can close its own state before the activity finishes.
 */
package com.cylazo.hwr.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.cylazo.diopen.script.R;

/**
 * Hosts SettingsLanguageFragment in the shared direct-settings container; the keyboard opens it
 * when a language has an update.
 */
public class LanguageActivity extends Activity {
	private SettingsLanguageFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.direct_settings_layout);

		if (savedInstanceState == null) {
			fragment = new SettingsLanguageFragment();
			getFragmentManager().beginTransaction().add(R.id.direct_settings_container, fragment).commit();
		} else {
			// After a restore the framework adds the fragment back itself, so it is looked up
			// instead of added a second time.
			fragment = (SettingsLanguageFragment) getFragmentManager().findFragmentById(R.id.direct_settings_container);
		}

		ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
		// findViewById gives null when the window has no view with that id, so the padding is set
		// only when the icon is there.
		if (homeIcon != null) {
			homeIcon.setPadding((int) getResources().getDimension(R.dimen.actionbar_home_icon_padding), 0, 0, 0);
		}
	}

	@Override
	public void onBackPressed() {
		// The language page may first close its own state.
		if (fragment != null && fragment.canGoBack()) {
			return;
		}
		super.onBackPressed();
	}
}
