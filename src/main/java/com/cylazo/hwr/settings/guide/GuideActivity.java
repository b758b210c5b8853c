/*
 * Runs the first-launch setup screen. It hosts GuideFragment in guide_container, enables the
 * menu's done item only when an InstallationGuideLayout reports the required steps active, and
 * shows a terms-of-service dialog until the user agrees. onCreate inflates and initializes that
 * layout just to read the setup state; if the steps are done and the terms were agreed, it starts
 * SettingsActivity and finishes. The terms dialog is shown from onResume, dismissed in onPause and
 * rebuilt after a configuration change. Agreeing stores a preference and sets the shared
 * DictionaryExtractor.copied flag, which makes later checks skip the dialog.
 */
package com.cylazo.hwr.settings.guide;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import app.dict.DictionaryExtractor;
import app.guide.GuideFragment;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.SettingsActivity;
import com.cylazo.hwr.settings.SettingsLanguageFragment;
import com.cylazo.hwr.settings.license.TermOfServiceLayout;

public class GuideActivity extends Activity
{
	private InstallationGuideLayout guideLayout = null;
	private Fragment attachedFragment = null;
	private Dialog termsDialog;
	private ImageView homeButton;
	private Context activityContext;
	private MenuItem doneMenuItem;
	
	public static final int[] expandedStateSet = { android.R.attr.state_expanded };
	public static final int[] emptyStateSet = { android.R.attr.state_empty };
	
	public static final int[][] stateIndexGroups = {
			{ 0 }, { 1 }, { 2 }
	};
	
	/**
	 * tutorialAnimResIds pairs by index with tutorialTitleResIds, and gestureAnimResIds with
	 * gestureTitleResIds. The counts below come from the animation arrays, so each title array
	 * must keep the same length and order.
	 */
	public static final int[] tutorialAnimResIds = {
			R.drawable.tutorial_iuput_anim_xml,
			R.drawable.tutorial_scroll_anim_xml };
	public static final int[] tutorialTitleResIds = {
			R.string.installation_wizard_tutorial_tutorial_mage_title_input,
			R.string.installation_wizard_tutorial_tutorial_image_title_scroll
			};
	public static final int[] gestureAnimResIds = {
			R.drawable.gesture_delete_anim_xml,
			R.drawable.gesture_delete_l_to_r_anim_xml,
			R.drawable.gesture_overwrite_anim_xml,
			R.drawable.gesture_close_up_anim_xml,
			R.drawable.gesture_space_anim_xml,
			R.drawable.gesture_insert_between_anim_xml,
			R.drawable.gesture_enter_anim_xml,
			R.drawable.gesture_backspace_anim_xml };
	public static final int[] gestureTitleResIds = {
			R.string.installation_wizard_tutorial_gesture_image_title_delete_single,
			R.string.installation_wizard_tutorial_gesture_image_title_delete_multiple,
			R.string.installation_wizard_tutorial_gesture_image_title_overwrite,
			R.string.installation_wizard_tutorial_gesture_image_title_close_up,
			R.string.installation_wizard_tutorial_gesture_image_title_insert_a_space, 
			R.string.installation_wizard_tutorial_gesture_image_title_insert_between, 
			R.string.installation_wizard_tutorial_gesture_image_title_enter, 
			R.string.installation_wizard_tutorial_gesture_image_title_backspace
			};
	
	public static final int tutorialAnimCount = tutorialAnimResIds.length;
	public static final int gestureAnimCount = gestureAnimResIds.length;
	
	public InstallationGuideLayout getGuideLayout()
	{
		return guideLayout;
	}
	
	/**
	 * Does nothing until onPrepareOptionsMenu has captured the menu item. After that it enables
	 * done only when guideLayout reports both required steps active; the layout calls back here
	 * after every refresh.
	 */
	public void updateDoneMenu()
	{
		if (doneMenuItem == null)
		{
			return;
		}
		
		if (guideLayout == null || guideLayout.areRequiredItemsActive() == false)
		{
			doneMenuItem.setEnabled(false);
		} else
		{
			doneMenuItem.setEnabled(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Request code 1 is the one InstallationGuideLayout uses to open the input method
		// settings, so returning from there re-reads the enabled and default keyboards. The result
		// code is ignored.
		case 1:
		{
			guideLayout.refreshItemStates();
		}
		}
	}
	
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
		// Remembers the most recently attached fragment so a back press can be offered to the
		// language fragment first.
		attachedFragment = fragment;
	}
	
	@Override
	public void onBackPressed()
	{
		if (attachedFragment != null && attachedFragment instanceof SettingsLanguageFragment)
		{
			// When canGoBack returns true, the press stops here and the default back handling is
			// skipped.
			if (((SettingsLanguageFragment)attachedFragment).canGoBack())
			{
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// The dialog is sized from a dimension resource, so it is dismissed and the field cleared,
		// letting showTermsIfNeeded build a fresh one against the new configuration's resources.
		if (termsDialog != null && termsDialog.isShowing())
		{
			termsDialog.dismiss();
			termsDialog = null;
			showTermsIfNeeded();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activityContext = this;
		
		guideLayout = (InstallationGuideLayout)View.inflate(this, R.layout.installation_guide_layout,
				null);
		guideLayout.initialize();
		
		// This layout is never set as content; it is inflated here only to evaluate the setup
		// state.
		if (guideLayout.areRequiredItemsActive() && isTermsAgreed())
		{
			finish();
			startActivity(new Intent(this, SettingsActivity.class));
		}
		
		setContentView(R.layout.guide_layout);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment fragment = new GuideFragment();
		transaction.add(R.id.guide_container, fragment);
		transaction.commit();
		
		homeButton = (ImageView)findViewById(android.R.id.home);
		
		int homeIconPadding = (int)getResources().getDimension(R.dimen.actionbar_home_icon_padding);
		if (homeButton!= null)
		{
			homeButton.setPadding(homeIconPadding, 0, 0, 0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.guide_menu_layout, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.guide_menu_done:
		{
			finish();
			startActivity(new Intent(this, SettingsActivity.class));
			
			break;
		}
		}
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		if (termsDialog != null && termsDialog.isShowing())
		{
			termsDialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Assumes the done entry is the first item of guide_menu_layout.
		doneMenuItem = menu.getItem(0);
		
		updateDoneMenu();
		
		return true;
	}
	
	@Override
	protected void onResume()
	{
		// Runs on every resume, so a user who left without agreeing sees the dialog again.
		showTermsIfNeeded();
		super.onResume();
	}
	
	private boolean isTermsAgreed()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"agree_to_the_terms_license", false);
	}
	
	private void showTermsIfNeeded()
	{
		// DictionaryExtractor.copied is a process-wide shortcut: once it is set, either by
		// agreeing or by finding an earlier agreement, no preference read or dialog happens.
		if (DictionaryExtractor.copied == false)
		{
			if (isTermsAgreed() == false)
			{
				final Dialog dialog = new Dialog(this, R.style.DialogStyle);
				TermOfServiceLayout termsLayout = (TermOfServiceLayout)View.inflate(this,
						R.layout.terms_of_service_popup_layout, null);
				// The first listener records agreement; the second dismisses the dialog and
				// finishes the activity.
				termsLayout.setupViews(dialog, new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(activityContext);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("agree_to_the_terms_license", true);
						editor.commit();
						
						DictionaryExtractor.copied = true;
						
						dialog.dismiss();
					}
					
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						finish();
					}
					
				});
				
				int layoutWidth = (int)getResources().getDimension(
						R.dimen.terms_of_service_popup_width);
				int layoutHeight = LayoutParams.WRAP_CONTENT;
				dialog.getWindow().setLayout(layoutWidth, layoutHeight);
				dialog.setContentView(termsLayout);
				dialog.setCanceledOnTouchOutside(false);
				// Neither touching outside nor pressing back can close it, so only the two buttons
				// dismiss the dialog.
				dialog.setCancelable(false);
				dialog.show();
				
				termsDialog = dialog;
			} else
			{
				DictionaryExtractor.copied = true;
			}
		}
	}
}
