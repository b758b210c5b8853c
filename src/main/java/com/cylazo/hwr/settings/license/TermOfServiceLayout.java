/*
 * Binds the terms-of-service popup's views after inflation. The OK button stays disabled until
 * both the terms checkbox and the policy checkbox are checked, and tapping either label opens
 * LicenseActivity in terms or privacy mode. The two check flags are the shared state: each
 * checkbox listener updates its flag and then recomputes the OK button. setupViews must run once
 * the child views exist, because it looks them all up by id.
 */
package com.cylazo.hwr.settings.license;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylazo.diopen.script.R;

public class TermOfServiceLayout extends LinearLayout {
    /* internal variables */
    private Context mContext;
    private Button mCancelButton;
    private Button mOkButton;
    private CheckBox mTermsCheckbox;
    private CheckBox mPolicyCheckbox;
    private TextView mTermsTextView;
    private TextView mPolicyTextView;
    
    /**
     * Mirrors the terms checkbox; together with mPolicyFlag it decides whether OK is enabled.
     */
    private boolean mTermsFlag;
    private boolean mPolicyFlag;

    public TermOfServiceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Enables OK only when both flags are true; for example, terms checked and policy unchecked
     * leaves it disabled.
     */
    private void updateOkButton() {
        if (mTermsFlag && mPolicyFlag) {
            mOkButton.setEnabled(true);
            Log.i("TermOfService", "mOkBtn On!");
        } else {
            mOkButton.setEnabled(false);
            Log.i("TermOfService", "mOkBtn Off!");
        }
    }

    public void setupViews(Dialog dialog, OnClickListener okListener, OnClickListener cancelListener) {
        
        // Clearing both flags keeps OK disabled until each checkbox reports a change to checked.
        mTermsFlag = false;
        mPolicyFlag = false;
        
        mCancelButton = (Button) findViewById(R.id.terms_of_service_popup_cancel_btn);
        mCancelButton.setOnClickListener(cancelListener);
        mOkButton = (Button) findViewById(R.id.terms_of_service_popup_ok_btn);
        mOkButton.setOnClickListener(okListener);

        mTermsCheckbox = (CheckBox) findViewById(R.id.checkbox_terms);
        mTermsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                mTermsFlag = isChecked;
                updateOkButton();
            }
        });
        mPolicyCheckbox = (CheckBox) findViewById(R.id.checkbox_policy);
        mPolicyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                mPolicyFlag = isChecked;
                updateOkButton();
            }
        });

        mTermsTextView = (TextView)findViewById(R.id.text_terms);
        mTermsTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LicenseActivity.class);
                intent.putExtra("license_mode", false);
                // NEW_TASK lets the activity start from a context that is not an Activity, which
                // Android requires for such contexts.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });

        mPolicyTextView = (TextView)findViewById(R.id.text_policy);
        mPolicyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LicenseActivity.class);
                // Passing true selects the privacy policy text in LicenseActivity; the terms label
                // passes false.
                intent.putExtra("license_mode", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        
        // Applies the initial disabled state, since neither listener fires until a checkbox
        // changes.
        updateOkButton();
    }

}
