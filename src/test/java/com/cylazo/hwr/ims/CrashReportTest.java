/*
 * Hands an exception to ACRA's reporter and checks that the application's ACRA setup opens
 * CrashReportDialog with the app's title. The dialog activity does not start at once, so the test
 * polls for it, then builds it in Robolectric and checks the dialog that it shows.
 */
package com.cylazo.hwr.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.cylazo.diopen.script.R;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A crash is reported through ACRA, set up by the application, in its dialog. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashOpensTheReportDialog() throws Exception {
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
        Intent dialog = null;
        // Up to 50 tries of 50 ms each, about 2.5 seconds, running the main looper each time; if
        // nothing starts, dialog stays null and the next line throws NullPointerException.
        for (int i = 0; i < 50 && dialog == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(CrashReportDialog.class.getName(), dialog.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so it shows its dialog.
        Robolectric.buildActivity(CrashReportDialog.class, dialog).setup();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Compared with the app's own string resource, not a fixed text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crash_dialog_title),
                shadowOf(shown).getTitle().toString());
    }
}
