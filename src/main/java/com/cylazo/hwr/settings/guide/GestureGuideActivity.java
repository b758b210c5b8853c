/*
 * Shows the gesture guide as a standalone screen by adding SettingsGestureGuideFragment to the
 * container of the direct settings layout. It then pads the action bar home icon on its left when
 * that view exists.
 */
package com.cylazo.hwr.settings.guide;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.ImageView;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.SettingsGestureGuideFragment;

public class GestureGuideActivity extends Activity
{
	private ImageView homeIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.direct_settings_layout);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment fragment = new SettingsGestureGuideFragment();
		transaction.add(R.id.direct_settings_container, fragment);
		transaction.commit();
		
		// findViewById on android.R.id.home can return null, hence the check below.
		homeIcon = (ImageView)findViewById(android.R.id.home);
		
		int homeIconPadding = (int)getResources().getDimension(R.dimen.actionbar_home_icon_padding);
		if (homeIcon != null)
		{
			homeIcon.setPadding(homeIconPadding, 0, 0, 0);
		}
	}
}
