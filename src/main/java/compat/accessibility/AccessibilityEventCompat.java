/*
 * Static helpers that read and set an AccessibilityEvent's content change types by calling the
 * event's own methods directly, with no version checks.
 */
package compat.accessibility;

import android.view.accessibility.AccessibilityEvent;

public abstract class AccessibilityEventCompat {
    public static int getContentChangeTypes(AccessibilityEvent event){
        return event.getContentChangeTypes();
    }
    public static void setContentChangeTypes(AccessibilityEvent event, int t){
        event.setContentChangeTypes(t);
    }
}
