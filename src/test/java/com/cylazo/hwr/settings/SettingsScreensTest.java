/*
 * Robolectric tests that open the settings activity, close its first-run notice and drive each
 * header: the header list itself, the pen colour picker and its effect on the keyboard's ink, the
 * feedback mail, the terms and privacy pages, and the tutorial and gesture guide animations.
 * openSettings, header and click are the path most tests take: build the activity, find a header
 * by its displayed title, call onHeaderClick with its index, then drain the main looper before
 * asserting. find, assertAnimations and assertPlays then search the resulting view tree and check
 * the animation lists it holds.
 */
package com.cylazo.hwr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.ims.KeyboardHost;
import com.cylazo.hwr.settings.guide.GestureGuideActivity;
import com.cylazo.hwr.settings.guide.GuideActivity;
import com.cylazo.hwr.settings.guide.TutorialAnimImageLayout;
import com.cylazo.hwr.settings.license.LicenseActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen and the pages its headers open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Application context used to resolve strings, colours and the default shared preferences; it
     * is fetched again before each test.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        KeyboardHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private SettingsActivity openSettings() {
        // setup takes the activity through create, start and resume, so any notice dialog is
        // already showing when it returns.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice may be missing or already hidden, for example once notice_dialog_close has
        // been saved, so it is clicked only while it is showing.
        if (notice != null && notice.isShowing()) {
            notice.findViewById(R.id.notice_popup_ok_btn).performClick();
        }
        return settings;
    }

    private Header header(SettingsActivity settings, int titleRes) {
        String title = app.getString(titleRes);
        // Titles are compared as resolved strings because a header may hold its title as a
        // resource id or as text, and getTitle with the resources covers both.
        for (Header header : settings.headers) {
            if (title.equals(String.valueOf(header.getTitle(app.getResources())))) {
                return header;
            }
        }
        // Failing with the title in the message means a header that was renamed or dropped shows
        // up here, not later as a null header.
        throw new AssertionError("no header " + title);
    }

    private void click(SettingsActivity settings, int titleRes) {
        Header header = header(settings, titleRes);
        // onHeaderClick takes the header's position in settings.headers, so the index comes from
        // the same list the header was found in.
        settings.onHeaderClick(header, settings.headers.indexOf(header));
        // Draining the main looper lets any work the click posts, such as showing a dialog or
        // changing the page, finish before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsShowTheirHeadersAndTheNoticeUntilOk() {
        // The activity is built directly, not through openSettings, because the notice it shows is
        // what this test checks.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.notice_popup_ok_btn).performClick();
        assertFalse(notice.isShowing());
        // Clicking OK stores notice_dialog_close as true, and that is what keeps the notice from
        // coming back for the second activity below.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notice_dialog_close", false));

        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Ten rows in all: the first and last are checked as not enabled, and row 1 renders the
        // languages title.
        assertEquals(10, adapter.getCount());
        View languages = adapter.getView(1, null, list);
        assertEquals(app.getString(R.string.settings_menu_languages),
                ((TextView) languages.findViewById(android.R.id.title)).getText().toString());
        assertFalse(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(9));

        Robolectric.buildActivity(SettingsActivity.class).setup();
        // The second activity shows no new dialog, so the latest dialog is still the one closed
        // above.
        assertEquals(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void penColourIsSavedAndTheKeyboardsInkUsesIt() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.string.settings_menu_pen_color);
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.setting_pencolor_red_btn).performClick();
        // The picker is closed with OK after choosing red, and the saved pen_color must then equal
        // the value of the red colour resource.
        picker.findViewById(R.id.setting_color_picker_ok_btn).performClick();
        assertFalse(picker.isShowing());
        int red = app.getColor(R.color.red);
        assertEquals(red, PreferenceManager.getDefaultSharedPreferences(app).getInt("pen_color", 0));

        // A separate keyboard host for a plain text field reads the saved colour; the terms and
        // notice are accepted before its handwriting view is used.
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);
        host.acceptTermsAndNotice();
        View hwr = host.inputView.findViewById(R.id.hwr_view);
        // The points run along y = 80 from x 20 to 140, so the pixel read at (80, 80) lies on the
        // stroke, between the points at x 60 and 100.
        KeyboardHost.stroke(hwr, 20, 80, 60, 80, 100, 80, 140, 80);
        Bitmap ink = Bitmap.createBitmap(hwr.getWidth(), hwr.getHeight(), Bitmap.Config.ARGB_8888);
        hwr.draw(new Canvas(ink));
        int pixel = ink.getPixel(80, 80);
        // Each channel may differ from red by up to 7 rather than match exactly, which leaves room
        // for blending where the stroke is drawn.
        assertTrue(Math.abs(Color.red(pixel) - Color.red(red)) < 8 && Math.abs(Color.green(pixel) - Color.green(red)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(red)) < 8);
    }

    @Test
    public void feedbackWritesAMail() {
        Intent mail = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"));
        ResolveInfo mailer = new ResolveInfo();
        mailer.activityInfo = new ActivityInfo();
        mailer.activityInfo.packageName = "mail.app";
        mailer.activityInfo.name = "mail.app.Compose";
        // Registering a handler for the exact send intent that the feedback header builds gives
        // the package manager an activity to resolve that intent to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:support@company.example")), mailer);
        SettingsActivity settings = openSettings();
        click(settings, R.string.settings_menu_feedback);
        // The feedback header starts an intent rather than opening a page, so the result is read
        // from the activity's started intents.
        Intent sent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:support@company.example", sent.getDataString());
        assertEquals(app.getString(R.string.settings_feedback_email_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void termsAndPrivacyHeadersShowTheirTexts() {
        SettingsActivity settings = openSettings();
        click(settings, R.string.settings_menu_license_agreement);
        // The license agreement opens inside the settings activity, so its text view is found
        // there; the privacy policy below starts a separate activity instead.
        TextView terms = (TextView) settings.findViewById(R.id.license_text_view);
        assertEquals(app.getString(R.string.terms_of_service_popup_contents), terms.getText().toString());

        click(settings, R.string.settings_menu_privacy_policy);
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        // The started intent is fed into a new LicenseActivity, which must take both the privacy
        // text and its action bar title from that intent.
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, privacy).setup().get();
        assertEquals(app.getString(R.string.privacy_policy_contents),
                ((TextView) license.findViewById(R.id.license_text_view)).getText().toString());
        assertEquals(app.getString(R.string.settings_menu_privacy_policy), license.getActionBar().getTitle().toString());
    }

    /**
     * Depth-first search: returns the view itself when it matches, otherwise the first match among
     * its children in order, or null when nothing below matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void assertAnimations(SettingGuideListView list, int count) {
        // Adapter items are string resource ids: each row's how-to text must equal the string for
        // its item, and only the row's first tutorial item is checked.
        assertEquals(count, list.getAdapter().getCount());
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView howTo = (TextView) row.findViewById(R.id.tutorial_anim_item_first).findViewById(R.id.tutorial_how_to_text);
            assertEquals(app.getString((Integer) list.getAdapter().getItem(i)), howTo.getText().toString());
        }
    }

    /** Plays the first animation shown in a list: its frames run over the hidden background, then Play comes back. */
    private void assertPlays(View list) throws InterruptedException {
        View row = find(list, TutorialAnimImageLayout.class);
        row.findViewById(R.id.tutorial_play_img).performClick();
        ImageView image = (ImageView) row.findViewById(R.id.tutorial_input_anim_img);
        // The animation drawable appears only some time after the click, so the loop polls up to
        // 200 rounds of 10 ms, about 2 seconds, sleeping and then draining the main looper each
        // round.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        AnimationDrawable anim = (AnimationDrawable) image.getDrawable();
        assertTrue(image.isShown() && anim.isRunning());
        assertEquals(View.GONE, row.findViewById(R.id.tutorial_anim_bg_layout).getVisibility());
        Drawable frame = anim.getCurrent();
        // 600 ms of looper time must move the animation past the frame it showed at first.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(frame == anim.getCurrent());
        // Three more seconds end the animation: the Play button shows again and the image is left
        // with no drawable.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(row.findViewById(R.id.tutorial_play_img).isShown());
        assertEquals(null, image.getDrawable());
    }

    @Test
    public void tutorialAndGestureGuidePagesListAndPlayTheirAnimations() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.string.settings_menu_tutorial);
        // The tutorial page is found as a SettingGuideListView inside the settings window and must
        // list two animations.
        SettingGuideListView tutorials = find(settings.getWindow().getDecorView(), SettingGuideListView.class);
        assertAnimations(tutorials, 2);
        assertPlays(tutorials);

        // The gesture guide is checked twice, as its own activity and as the page behind the
        // settings header, with eight animations each time.
        GestureGuideActivity gestures = Robolectric.buildActivity(GestureGuideActivity.class).setup().get();
        SettingGuideListView gestureList = find(gestures.getWindow().getDecorView(), SettingGuideListView.class);
        assertAnimations(gestureList, 8);
        click(settings, R.string.settings_menu_gesture_guide);
        gestureList = find(settings.getWindow().getDecorView(), SettingGuideListView.class);
        assertAnimations(gestureList, 8);
        assertPlays(gestureList);

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ExpandableListView groups = find(guide.getWindow().getDecorView(), ExpandableListView.class);
        // After collapsing group 0 and expanding group 1, the looper is drained so the list lays
        // out its new rows before the first animation row among them is played.
        groups.collapseGroup(0);
        groups.expandGroup(1);
        ShadowLooper.idleMainLooper();
        assertPlays(groups);
    }
}
