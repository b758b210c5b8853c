/*
 * Shows the terms of service as a page: after prepareView it inflates the license layout and fills
 * that layout's text view from the terms string resource.
 */
package com.cylazo.hwr.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylazo.diopen.script.R;

public class TermsOfServiceFragment extends ParentFragment {
	
	////////////////////////// onCreate //////////////////////////
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prepareView();

		View termsView = inflater.inflate(R.layout.license_layout, container, false);
		TextView termsTextView = (TextView)termsView.findViewById(R.id.license_text_view);
        termsTextView.setText(R.string.terms_of_service_popup_contents);
        
        return termsView;
	}
}
