/*
 * A LinearLayout with an OK button; setOkClickListener finds the button by id and attaches the
 * listener, so it must be called after the layout's children exist.
 */
package com.cylazo.hwr.settings.language;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cylazo.diopen.script.R;

public class LanguageUpdatableLayout extends LinearLayout {
    private Button okButton;

    public LanguageUpdatableLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
    public void setOkClickListener(Dialog dialog, OnClickListener listener){
        okButton = (Button)findViewById(R.id.tutorial_language_updatable_popup_ok_btn);
        okButton.setOnClickListener(listener);
    }
}
