/*
 * Shows a splash layout, then opens GuideActivity with a fade after 500 ms. The delayed launch is
 * posted in onPostResume and removed on pause and on back, so leaving the splash early never
 * starts the guide. Coming back to the splash restarts the delay with a new Handler.
 */
package com.cylazo.hwr.settings.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;

import com.cylazo.diopen.script.R;

public class IntroActivity extends Activity {

	private SharedPreferences prefs;
	private Handler handler;
	
	private Runnable launchGuideTask = new Runnable() {
		
		@Override
		public void run() {
			Intent intent = new Intent(IntroActivity.this, GuideActivity.class);
			startActivity(intent);
			
			finish();
			
			// Must follow startActivity and finish so the fade applies to this transition.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		handler.removeCallbacks(launchGuideTask);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro_layout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPostResume posts the launch again when the splash screen comes back.
		handler.removeCallbacks(launchGuideTask);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		handler = new Handler();
		handler.postDelayed(launchGuideTask, 500);
	}
}
