/*
 * Hosts the settings screen as a preference activity whose header list is loaded from an XML
 * resource and drawn by the nested HeaderAdapter, which gives each header a view type based on
 * whether it has a fragment or intent and on its resource id. Clicks on the color picker and
 * feedback headers are handled here instead of opening a page: the first opens a dialog and the
 * second starts a mail app. On each resume a notice dialog is shown until its OK button stores a
 * preference flag. The open notice is kept in currentDialog so that pausing and configuration
 * changes can dismiss it. The action bar home icon shows a back arrow or the app icon, depending
 * on whether the activity was started to show one fragment.
 */
package com.cylazo.hwr.settings;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.dict.DictionaryExtractor;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.colorpicker.ColorPickerLayout;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends CustomPreferenceActivity {
	
	
	////////////////////////// onCreate //////////////////////////

	private Fragment currentFragment = null;
	/**
	 * The framework's home ImageView, looked up in setupActionBar; it stays null when that view is
	 * not found, and setupActionBar then skips all icon and Up changes.
	 */
	private ImageView homeIcon;
	/**
	 * Kept so anonymous listeners can reach the activity as a Context without writing
	 * SettingsActivity.this.
	 */
	private Context context = this;
	/**
	 * Only the notice dialog is stored here, never the color picker dialog, so only the notice is
	 * affected by onPause and onConfigurationChanged.
	 */
	private Dialog currentDialog;

	/**
	 * Returns at once when the static DictionaryExtractor.enabled flag is set, so after the first
	 * acknowledgement later calls in the same process skip reading SharedPreferences.
	 */
	private void showNoticeDialog(){

		if (DictionaryExtractor.enabled) return;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is false, so on a first run with no stored value the notice is shown.
		boolean turnOff = sharedPrefs.getBoolean("notice_dialog_close", false);
		if(turnOff==true)
		{
			// Copies the stored acknowledgement into the static flag so the next call takes the
			// early return above.
			DictionaryExtractor.enabled = true;
			return;
		}

		final Dialog noticeDialog = new Dialog(this, R.style.DialogStyle);
    	LinearLayout noticeLayout = (LinearLayout) View.inflate(this, R.layout.notice_popup_layout, null);
    	
    	Button cancelBtn = (Button)noticeLayout.findViewById(R.id.notice_popup_ok_btn);
    	cancelBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("notice_dialog_close", true);
				// apply writes in the background; setting the static flag right after makes the
				// acknowledgement take effect at once, without waiting for that write.
				editor.apply();
				DictionaryExtractor.enabled = true;
				noticeDialog.dismiss(); 
			}
		});
    	
		noticeDialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.terms_of_service_popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		noticeDialog.setContentView(noticeLayout);
		
		// Outside touches and the back key are both blocked, so the OK button is the only user
		// action that closes the notice and records the acknowledgement.
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.setCancelable(false);
		
		noticeDialog.show();
		// Kept so onPause can dismiss the notice and onConfigurationChanged can reopen it after
		// recreating.
		currentDialog = noticeDialog;
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
        if (target instanceof ArrayList<?>) {
            headers = (ArrayList<Header>)target;
        	loadHeadersFromResource(R.xml.settings_header, headers);
        	
        	// Set header list view divider
        	ListView headerListView = getListView();
        	Drawable divider = getResources().getDrawable(R.drawable.divider);
        	headerListView.setDivider(divider);
        }
	}
	
	@Override
	public void onHeaderClick(Header header, int position) {
		super.onHeaderClick(header, position);
		int itemId = (int)header.id;
		if (HeaderAdapter.isColorPickerItem(itemId)) {
			final Dialog pickerDialog = new Dialog(this, R.style.DialogStyle);
			ColorPickerLayout pickerLayout = (ColorPickerLayout)View.inflate(this, R.layout.setting_color_picker_layout, null);
			pickerLayout.initWithDialog(pickerDialog);
			pickerDialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.setting_color_picker_width), ViewGroup.LayoutParams.WRAP_CONTENT);
			pickerDialog.setContentView(pickerLayout);
			pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// When the picker closes, the selection returns to currentHeader rather than
					// staying on the picker item.
					setSelectedHeader(currentHeader);
				}
			});
			pickerDialog.show();
		} else if (HeaderAdapter.isFeedbackItem(itemId)) {
			// Prepare email data
			String recipient = "support@company.example";
			String subject = this.getString(R.string.settings_feedback_email_subject);

			// Create email intent
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+recipient));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

			// Start activity if exists any email app
			PackageManager packageManager = getPackageManager();
			if (packageManager != null) {
				// If no app can take the intent, startActivity would throw
				// ActivityNotFoundException, so in that case the click does nothing.
				if (emailIntent.resolveActivity(packageManager) != null)
					startActivity(emailIntent);
			}
		} else {
			setSelectedHeader(header);
		}
	}
	
	@Override
	public boolean isDualPane() {
		// We always use single pane layout if current screen is portrait mode
		boolean dualPane = true;
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			dualPane = false;
		return dualPane ? super.isDualPane() : false;
	}
	
	@Override
	public void onAttachFragment(Fragment currentFragment) {
		super.onAttachFragment(currentFragment);
		// Keeps the most recently attached fragment so that onBackPressed can offer it the back
		// key first.
		this.currentFragment = currentFragment;
	}
	
    @Override
    public void onBackPressed() {
    	// Let the language fragment handle the back press first
    	if (currentFragment != null
    			&& currentFragment instanceof SettingsLanguageFragment) {
    		SettingsLanguageFragment languageFragment = (SettingsLanguageFragment)currentFragment;

    		// Consume the back press if the language layout handled it
    		if (languageFragment.canGoBack())
            	return;
    	}
        super.onBackPressed();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (isDualPane() && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getIntent().getStringExtra(":android:show_fragment") != null)
				onBackPressed();
		}

		this.recreate();

		if(currentDialog!=null && currentDialog.isShowing()){

			currentDialog.dismiss();
			currentDialog = null;
			showNoticeDialog();
		}
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// ":android:show_fragment" is the PreferenceActivity extra for opening one fragment
		// directly; when it is present, the action bar gets a back button.
		if( intent.getStringExtra(":android:show_fragment")!=null ){
			setupActionBar(true);
		}
		else
			setupActionBar(false);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
		case android.R.id.home: {
			// Up/Home finishes this activity instead of going to a parent activity.
			finish();
			return true;
		}
		default:
			break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	
	@Override
	protected void onPause() {

		// Only the open notice is dismissed here; onResume calls showNoticeDialog again, so a
		// notice not yet acknowledged comes back.
		if (currentDialog != null && currentDialog.isShowing()) {

			currentDialog.dismiss();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNoticeDialog();
		// Makes the framework call onBuildHeaders again, so the header list is rebuilt each time
		// the screen resumes.
		invalidateHeaders();
		
		// Hide keyboard if it's displayed
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard open if the user forced it open explicitly.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
	}

	
	////////////////////////// Save and restore instance state //////////////////////////
	
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
    
	////////////////////////// ActionBar //////////////////////////
	

	public void setupActionBar(boolean backButton){


		// Get a reference to the Action Bar
		ActionBar actionBar = getActionBar();

		homeIcon = (ImageView)findViewById(android.R.id.home);
		int homeIconPadding = (int)getResources().getDimension(R.dimen.actionbar_home_icon_padding);

		// Enable the Up button if back button should be shown
		if (actionBar != null && homeIcon != null) {

			if(!isDualPane() && backButton==true) {
				homeIcon.setPadding(homeIconPadding, 0, homeIconPadding/2, 0);
				homeIcon.setImageResource(R.drawable.back_btn);
			}else{
				homeIcon.setPadding(homeIconPadding/2, 0, 0, 0);
				homeIcon.setImageResource(R.drawable.diopen_script_icon);
			}

			actionBar.setDisplayHomeAsUpEnabled(backButton);
			actionBar.setHomeButtonEnabled(backButton);
		}
    }

	@Override
	public void setListAdapter(ListAdapter adapter) {
		ListAdapter settingsAdapter = new HeaderAdapter(this, headers);
		super.setListAdapter(settingsAdapter);
	}
	
	/**
	 * Draws each header with one of these view types: 0 for a category title, 1 for a normal
	 * header, 3 for the color picker, 4 for feedback and 5 for the version row; rows of types 0
	 * and 5 ignore taps.
	 */
	private static class HeaderAdapter extends ArrayAdapter<Header> {
		private List<Header> headers;
		private LayoutInflater inflater;
		
		/**
		 * Any header with a fragment or an intent is type 1, whatever its id. Only bare headers
		 * are checked against the three special ids, and other bare headers are category rows.
		 * Example: a bare header whose id equals R.id.settings_version gives 5.
		 */
		static int getItemType(Header header) {
			// For headers without fragment and intent
			if (header.fragment == null && header.intent == null) {
				int itemId = (int)header.id;
				// For color picker item
				if (isColorPickerItem(itemId))
					return 3;
				// For ViewVersion item
				if (isVersionItem(itemId))
					return 5;
				// For FeedbackMailTo item
				if (isFeedbackItem(itemId))
					return 4;
				return 0;
			} 
			return 1;
		}
		
		// Compare item ID
		private static boolean isColorPickerItem(long itemId) {
			// Header.id is a long, so it is narrowed to int before comparing with resource
			// ids.
			return ((int)itemId == R.id.settings_pencolor_dialog);
		}
		
		private static boolean isFeedbackItem(long itemId) {
			return ((int)itemId == R.id.settings_menu_feedback_mailto);
		}
		
		private static boolean isVersionItem(long itemId) {
			return ((int)itemId == R.id.settings_version);
		}
		
		private static class HeaderViewHolder {
			TextView  title;            // Text (1st row)
			ImageView icon;             // (optional)
			TextView  summary;          // Text (2nd row, optional, smaller)
		}
		
        public HeaderAdapter(Context context, List<Header> headers) {
            super(context, 0, headers);
            this.headers = headers;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		
		@Override
		public int getCount() {
			return headers.size();
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			int itemViewType = getItemViewType(position);
			// Category titles and the version row cannot be tapped; every other type can.
			if (itemViewType == 0 || itemViewType == 5)
				return false;
			return true;
		}
		
		@Override
		public int getItemViewType(int position) {
			Header header = getItem(position);
			return getItemType(header);
		}
		
		@Override
		public int getViewTypeCount() {
			// Must be larger than the largest value getItemType returns (5), because ListView's
			// recycler requires each view type to be below this count.
			return 6;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Header header = getItem(position);
			int            headerType = getItemType(header);
			HeaderViewHolder   holder = null;
			View               view = null;

			// Remove parent padding
			parent.setPadding(0, 0, 0, 0);

			// ListView only passes back a convertView of the same view type, so the holder kept in
			// its tag matches headerType.
			if (convertView == null) {
				holder = new HeaderViewHolder();
				switch(headerType) {
				case 0: // only for category
					view = inflater.inflate(R.layout.setting_category_layout, parent, false);
					// The category layout's root is itself the TextView, so the row is used
					// directly as its title.
					holder.title = (TextView)view;
					break;
				case 1: // only for normal header
				case 3: // only for color picker item
				case 4: // only for feedback mail-to item
					view = inflater.inflate(R.layout.setting_header_item, parent, false);
					holder.icon = (ImageView)view.findViewById(R.id.icon);
					holder.title = (TextView)view.findViewById(android.R.id.title);
					holder.summary = (TextView)view.findViewById(android.R.id.summary);
					break;
				case 2: // only for switch header
					view = inflater.inflate(R.layout.preference_header_switch_item, parent, false);
					holder.icon = (ImageView)view.findViewById(R.id.icon);
					holder.title = (TextView)view.findViewById(android.R.id.title);
					holder.summary = (TextView)view.findViewById(android.R.id.summary);
					break;
				case 5: // only for ViewVersion item
					view = inflater.inflate(R.layout.setting_header_version_layout, parent, false);
					break;
				}

				if (view != null)
					view.setTag(holder);
			} else {
				view = convertView;
				holder = (HeaderViewHolder) view.getTag();
			}
			

			// All view fields must be updated every time, because the view may be recycled
			switch (headerType) {
			case 0: // only for category
				holder.title.setText(header.getTitle(getContext().getResources()));
				break;
			case 1: // only for normal header
			case 3: // only for color picker item
			case 4: // only for feedback mail-to item
				holder.icon.setImageResource(header.iconRes);
				holder.title.setText(header.getTitle(getContext().getResources()));
				CharSequence summary = header.getSummary(getContext().getResources());
				// A null or empty summary hides the second row instead of leaving a blank gap when
				// a recycled view had one.
				if (!TextUtils.isEmpty(summary)) {
					holder.summary.setVisibility(View.VISIBLE);
					holder.summary.setText(summary);
				} else {
					holder.summary.setVisibility(View.GONE);
				}
				break;
			case 5: // only for ViewVersion item
				// The version layout keeps no holder fields, so it shows whatever the layout
				// itself defines.
				break;
			}
			
			return view;
		}
	}
}
