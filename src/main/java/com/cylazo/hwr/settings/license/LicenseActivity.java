/*
 * Shows either the privacy policy or the terms of service in a single text view, chosen by the
 * boolean "license_mode" extra of the starting intent, and sets the action bar title to match.
 */
package com.cylazo.hwr.settings.license;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.diopen.script.R;

public class LicenseActivity extends Activity {

    private boolean mPrivacyPolicy;
    private ImageView mHomeIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_layout);
        // Defaults to the terms text, so a missing intent or missing extra shows the terms of
        // service.
        mPrivacyPolicy = false;

        Intent intent = getIntent();
        if (intent != null) {
            mPrivacyPolicy = intent.getBooleanExtra("license_mode", false);
        }

        TextView textView = (TextView) findViewById(R.id.license_text_view);
        ActionBar bar = getActionBar();
        if (mPrivacyPolicy) {
            textView.setText(R.string.privacy_policy_contents);
            bar.setTitle(R.string.settings_menu_privacy_policy);
        } else {
            textView.setText(R.string.terms_of_service_popup_contents);
            bar.setTitle(R.string.settings_menu_license_agreement);
        }
        
        // The home icon view may not be found, hence the null check before applying the left
        // padding read from the dimension resource.
        mHomeIcon = (ImageView) findViewById(android.R.id.home);

        int paddingLeft = (int)getResources().getDimension(R.dimen.actionbar_home_icon_padding);
        if (mHomeIcon != null) {
            mHomeIcon.setPadding(paddingLeft, 0, 0, 0);
        }
        
    }
}
