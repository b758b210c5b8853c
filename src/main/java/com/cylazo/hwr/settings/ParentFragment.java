/*
 * Gives every settings page one shared step, prepareView, that hides the soft keyboard over the
 * page's activity.
 */
package com.cylazo.hwr.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/** Base of the settings pages. */
public class ParentFragment extends Fragment {

    /** Runs before a page builds its view: the soft keyboard is put away. */
    protected void prepareView() {
        Activity activity = getActivity();
        // Before the fragment is attached, or without a window, there is no token to hide with, so
        // nothing happens.
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hides the keyboard however it was shown.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
