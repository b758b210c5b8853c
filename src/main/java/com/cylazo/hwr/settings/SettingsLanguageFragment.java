/*
 * Shows the language settings layout and listens to the shared LanguageManager for update results
 * while the fragment is resumed. A finished or failed update is posted to the handler, which hides
 * the progress overlay and then, in a second post, tells the layout that its language list
 * changed. Leaving the page unregisters the listener and reloads the manager.
 */
package com.cylazo.hwr.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.language.SettingLanguageLayout;

import app.language2.LanguageManager;

import app.tutorial.ChangeObserver;

public class SettingsLanguageFragment extends ParentFragment implements ChangeObserver {

	private SettingLanguageLayout languageLayout;
	private LanguageManager languageManager;
	private ProgressBar progressBar;
	/**
	 * Created with no looper argument, so its posts run on the thread that built the fragment.
	 */
	private Handler handler = new Handler();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		languageLayout.onConfigurationChange(newConfig);
	}

	public boolean canGoBack() {
		// True means the layout closed an open popup; SettingsActivity then treats the back press
		// as used and does not leave the page.
		return languageLayout.tryDismissPopup();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		languageManager = LanguageManager.getInstance(getActivity());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prepareView();
		languageLayout = (SettingLanguageLayout) inflater.inflate(R.layout.settings_language_layout, container, false);
		languageLayout.initViews();

		// Prepare progressbar
		progressBar = (ProgressBar)languageLayout.findViewById(R.id.setting_language_progressbar);
		FrameLayout progressBarParent = (FrameLayout)progressBar.getParent();
		// Returning true for every touch on the overlay keeps input from reaching the layout
		// underneath while it is visible.
		progressBarParent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { return true; } // to disable touch screen
		});

		return languageLayout;
	}

	@Override
	public void onUpdateComplete() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup parent = (ViewGroup)progressBar.getParent();
				parent.setVisibility(View.GONE);
				// Posted as a separate message, so the list refresh runs after the overlay has
				// been hidden.
				handler.post(hideProgressTask);
			}
		});
	}

	@Override
	public void onUpdateFailed() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup parent = (ViewGroup)progressBar.getParent();
				parent.setVisibility(View.GONE);
				handler.post(hideProgressTask);
			}
		});
	}

	@Override
	public void onPause() {
		// The language manager is reloaded every time this page is left, and stops reporting to it
		// until it resumes.
		languageManager.unregisterObserver(this);
		languageManager.reload();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so callbacks always find the views that onCreateView set
		// up.
		languageManager.registerObserver(this);
	}

	private Runnable hideProgressTask = new Runnable() {
		@Override
		public void run() {
			languageLayout.onLanguageListChanged();
		}
	};

}
