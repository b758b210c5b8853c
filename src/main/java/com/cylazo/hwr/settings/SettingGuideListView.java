/*
 * A plain ListView with only the constructor that layout inflation calls, so it can be named in an
 * XML layout.
 */
package com.cylazo.hwr.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list of the tutorial and gesture guide pages. */
public class SettingGuideListView extends ListView {

    public SettingGuideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
