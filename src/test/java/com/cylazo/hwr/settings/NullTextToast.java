/*
 * Robolectric shadow for Toast.makeText that replaces a null text with an empty string before
 * calling Robolectric's own makeText, so code that makes a toast and sets its text later still
 * gets a toast.
 */
package com.cylazo.hwr.settings;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Android makes a toast without text, to be set later; Robolectric's toast needs one at once. */
@Implements(Toast.class)
public class NullTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
