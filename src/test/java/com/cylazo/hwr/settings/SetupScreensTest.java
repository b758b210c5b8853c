/*
 * Robolectric tests for the launcher's splash and the setup guide that follows it. keyboardIs sets
 * the system input method state, enabled in the manager's list and chosen as the default, before
 * the guide is built. The tests then drive the terms dialog, check the saved agreement preference,
 * and check which activity is started once the splash's delay ends or the guide is done.
 */
package com.cylazo.hwr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.ims.KeyboardHost;
import com.cylazo.hwr.settings.guide.GuideActivity;
import com.cylazo.hwr.settings.guide.IntroActivity;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's splash and the setup wizard. */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        KeyboardHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the state the guide reads: enabled puts one entry for this package's input method
     * service in the enabled list, and selected writes that service's package and class as the
     * secure default input method, or another keyboard's name when false.
     */
    private void keyboardIs(boolean enabled, boolean selected) {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        String service = "com.cylazo.hwr.ims.HwrInputMethodService";
        shadowOf(imm).setEnabledInputMethodInfoList(enabled
                ? Collections.singletonList(new InputMethodInfo(app.getPackageName(), service, "HWR", null))
                : Collections.<InputMethodInfo>emptyList());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                selected ? app.getPackageName() + "/" + service : "other.keyboard/.Ime");
    }

    @Test
    public void launcherOpensTheGuideAfterItsDelay() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
        // Nothing is started before the looper moves; 600 ms of looper time is enough for the
        // splash's delay to run out, after which it starts the guide and finishes.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(GuideActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void guideAsksForTheTermsAndDecliningClosesIt() {
        // A keyboard neither enabled nor chosen and no saved agreement, so the guide opens on the
        // terms dialog.
        keyboardIs(false, false);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.terms_of_service_popup_cancel_btn).performClick();
        assertTrue(guide.isFinishing());
        // Declining saves no agreement: the preference reads false, the default given here.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("agree_to_the_terms_license", false));
    }

    @Test
    public void guideFollowsTheKeyboardsStateAndDoneOpensTheSettings() {
        keyboardIs(true, false);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        Dialog terms = ShadowDialog.getLatestDialog();
        // Both boxes are ticked before OK, after which the agreement is stored as true.
        terms.findViewById(R.id.checkbox_terms).performClick();
        terms.findViewById(R.id.checkbox_policy).performClick();
        terms.findViewById(R.id.terms_of_service_popup_ok_btn).performClick();
        assertFalse(terms.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("agree_to_the_terms_license", false));
        // Being enabled without being the default input method is not enough for the required
        // items.
        assertFalse(guide.getGuideLayout().areRequiredItemsActive());

        keyboardIs(true, true);
        // The guide is told to refresh after the setting changes; the test does not count on it
        // noticing the change by itself.
        guide.getGuideLayout().refreshItemStates();
        assertTrue(guide.getGuideLayout().areRequiredItemsActive());
        // The done menu item starts the settings activity and finishes the guide.
        shadowOf(guide).clickMenuItem(R.id.guide_menu_done);
        assertEquals(SettingsActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
