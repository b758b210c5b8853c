/*
 * Robolectric tests that put the handwriting keyboard into an editor through KeyboardHost and
 * drive it with synthetic strokes and circles. After each write, the tests read back the editor's
 * text, composing span and selection, along with the keyboard's own views. Each test builds a host
 * for one input type and accepts the terms and notice before writing. It calls settle before
 * asserting, so that recognition results have reached the editor. Singletons such as
 * ComposingManager, HwrEngine and LanguageManager are read directly and carry state between the
 * steps of one test, which is why every test starts with KeyboardHost.freshProcess.
 */
package com.cylazo.hwr.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.text.InputType;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.LanguageActivity;
import com.cylazo.utils.downloads.DownloadsTest;
import com.cylazo.hwr.settings.SettingsActivity;
import com.cylazo.hwr.settings.guide.GestureGuideActivity;
import com.cylazo.hwr.view.slidinghwr.password.SlidingPasswordDrawingPanelLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.language.HwrEngine;
import composition.ComposingManager;
import app.language2.LanguageManager;
import storage.paths.StoragePaths;

/** The keyboard's other jobs, each from the keyboard in an editor. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {

    @Before
    public void freshProcess() throws Exception {
        KeyboardHost.freshProcess();
    }

    /**
     * A left-to-right stroke adds a space, right-to-left deletes, down-then-left breaks the line,
     * down-then-right between two letters puts a space there.
     */
    @Test
    public void gesturesEditTheText() throws Exception {
        // The multi-line flag gives an editor that can hold the line break written by the fifth
        // stroke.
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        host.acceptTermsAndNotice();
        View hwr = host.inputView.findViewById(R.id.hwr_view);
        // A near-vertical stroke at x about 20, from y 30 to 110, is recognised as "l".
        KeyboardHost.stroke(hwr, 20, 30, 21, 70, 20, 110);
        KeyboardHost.settle();
        assertEquals("l", host.editText.getText().toString());

        // A flat left-to-right stroke at y about 80, from x 100 to 220, is the space gesture and
        // appends a space after the "l".
        KeyboardHost.stroke(hwr, 100, 78, 160, 80, 220, 82);
        KeyboardHost.settle();
        assertEquals("l ", host.editText.getText().toString());

        // The same stroke drawn right to left deletes the space. The next one deletes the "l",
        // which shows deletion works on written text as well as on gestures' output.
        KeyboardHost.stroke(hwr, 300, 78, 250, 80, 200, 82);
        KeyboardHost.settle();
        assertEquals("l", host.editText.getText().toString());

        KeyboardHost.stroke(hwr, 40, 78, 20, 80, 0, 82);
        KeyboardHost.settle();
        assertEquals("", host.editText.getText().toString());

        // The stroke goes straight down from (240,20) to (242,120), then left to (200,120), and
        // this down-then-left shape inserts a line break.
        KeyboardHost.stroke(hwr, 240, 20, 241, 80, 242, 120, 220, 121, 200, 120);
        KeyboardHost.settle();
        assertEquals("\n", host.editText.getText().toString());

        // The "l" and the circle are both drawn before settle, so they are recognised together and
        // land as "lo" after the newline.
        KeyboardHost.stroke(hwr, 20, 30, 21, 70, 20, 110);
        KeyboardHost.circle(hwr, 50, 75, 15);
        KeyboardHost.settle();
        assertEquals("\nlo", host.editText.getText().toString());
        View hwrText = host.inputView.findViewById(R.id.sliding_hwr_textview_layout);
        // Gives the x of the left edge of the composing character at index 1 ("o") in the drawing
        // view's coordinates, by taking away the text layout's horizontal scroll. For example, a
        // rect left of 130 with a scroll of 40 gives a gap of 90.
        int gap = (int) ComposingManager.getInstance().getRectAt(1).left - hwrText.getScrollX();
        // The stroke goes down just left of the gap (gap - 4), then right across it to gap + 4. A
        // down-then-right stroke over the boundary puts a space between "l" and "o".
        KeyboardHost.stroke(hwr, gap - 4, 30, gap - 4, 65, gap - 4, 100, gap, 99, gap + 4, 98);
        KeyboardHost.settle();
        assertEquals("\nl o", host.editText.getText().toString());
    }

    /** Each character written in the password panel goes into its cell and reaches the editor. */
    @Test
    public void passwordCharactersFillTheirCellsMasked() throws Exception {
        // The password variation makes the host show the password panel instead of the regular
        // drawing panel.
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The language button is already off in the password field, checked here before the terms
        // are accepted.
        assertFalse(host.inputView.findViewById(R.id.sliding_navi_func_language_btn).isEnabled());
        host.acceptTermsAndNotice();
        // The hwr_view is looked up inside the password drawing panel, since the input view also
        // contains the regular panel's hwr_view.
        View hwr = host.inputView.findViewById(R.id.sliding_hwr_password_drawingpanel_layout).findViewById(R.id.hwr_view);
        // Settling after each character makes each one be recognised on its own and fill its own
        // cell.
        KeyboardHost.stroke(hwr, 30, 30, 31, 70, 30, 110);
        KeyboardHost.settle();
        KeyboardHost.circle(hwr, 70, 70, 15);
        KeyboardHost.settle();
        assertEquals("lo", host.editText.getText().toString());
        ViewGroup row = (ViewGroup) host.inputView.findViewById(R.id.sliding_hwr_password_layout);
        // The two written cells, then the next empty cell.
        String[] expected = {"l", "o", ""};
        for (int i = 0; i < 3; i++) {
            TextView cell = (TextView) row.getChildAt(i).findViewById(R.id.sliding_hwr_password_textview);
            assertEquals(expected[i], cell.getText().toString());
            // Cells holding a character have their text view INVISIBLE; only the empty third cell
            // is VISIBLE.
            assertEquals(i < 2 ? View.INVISIBLE : View.VISIBLE, cell.getVisibility());
        }
        TextView navigation = (TextView) host.inputView.findViewById(R.id.sliding_navi_textview);
        // The navigation bar masks "lo" with one asterisk per character.
        assertEquals("**", navigation.getText().toString());
    }

    /** A reset while two cells' strokes wait for recognition drops both results. */
    @Test
    public void passwordResetDropsEveryWaitingCell() throws Exception {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        host.acceptTermsAndNotice();
        View panel = host.inputView.findViewById(R.id.sliding_hwr_password_drawingpanel_layout);
        View hwr = panel.findViewById(R.id.hwr_view);
        // Both characters are written with no settle in between, so both wait for recognition when
        // the reset comes. The empty editor after settle shows that neither result was applied,
        // not only the last.
        KeyboardHost.stroke(hwr, 30, 30, 31, 70, 30, 110);
        KeyboardHost.circle(hwr, 70, 70, 15);
        ((SlidingPasswordDrawingPanelLayout) panel).resetDrawing();
        KeyboardHost.settle();
        assertEquals("", host.editText.getText().toString());
    }

    /** A character written over a cell near the start of a long password leaves that cell in view. */
    @Test
    public void passwordCellWrittenInALongPasswordStaysInView() throws Exception {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password is 25 letters long with the cursor at 0. startInput runs after setText and
        // setSelection so the keyboard reads this text and cursor.
        host.editText.setText("abcdefghijklmnopqrstuvwxy");
        host.editText.setSelection(0);
        host.startInput();
        host.acceptTermsAndNotice();
        ViewGroup row = (ViewGroup) host.inputView.findViewById(R.id.sliding_hwr_password_layout);
        View hwr = host.inputView.findViewById(R.id.sliding_hwr_password_drawingpanel_layout).findViewById(R.id.hwr_view);
        // The circle at x 70 falls over the second cell. Its "o" replaces the "b" at index 1
        // rather than being inserted at the cursor.
        KeyboardHost.circle(hwr, 70, 70, 15);
        KeyboardHost.settle();
        assertEquals("aocdefghijklmnopqrstuvwxy", host.editText.getText().toString());
        // The row's horizontal scroll must not pass the second cell's left edge, so the cell just
        // written stays on screen.
        assertTrue(row.getScrollX() <= row.getChildAt(1).getLeft());
    }

    /** The language button cycles through the selected languages; with one it is disabled. */
    @Test
    public void languageButtonCyclesTheSelectedLanguages() throws Exception {
        // Languages 0 and 101 are both owned and selected, as ';'-separated lists, and are stored
        // before the host is built so the keyboard reads them at start. By the assertions below, 0
        // shows as English (US) and 101 as Korean.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("myLanguages", "0;101").putString("selectedLanguages", "0;101").commit();
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);
        host.acceptTermsAndNotice();
        View button = host.inputView.findViewById(R.id.sliding_navi_func_language_btn);
        TextView name = (TextView) host.inputView.findViewById(R.id.sliding_panel_language_name);
        assertTrue(button.isEnabled());
        assertEquals("English (US)", name.getText().toString());
        button.performClick();
        assertEquals("Korean", name.getText().toString());

        View hwr = host.inputView.findViewById(R.id.hwr_view);
        // A circle with a radius of 30 is written while Korean is active. The check below passes
        // when any candidate starts with a Hangul syllable, which shows the recogniser itself
        // switched, not only the label.
        KeyboardHost.circle(hwr, 60, 70, 30);
        KeyboardHost.settle();
        boolean hangul = false;
        for (Object candidate : HwrEngine.getInstance(host.service).getCandidates()) {
            hangul |= Character.UnicodeBlock.of(((String) candidate).charAt(0)) == Character.UnicodeBlock.HANGUL_SYLLABLES;
        }
        assertTrue(hangul);
        // A second click wraps back to the first language, so the button cycles rather than
        // stopping at the end.
        button.performClick();
        assertEquals("English (US)", name.getText().toString());

        // The lists are cut to language 0 alone, then LanguageManager is refreshed and input
        // restarted. With one language left the button is disabled.
        PreferenceManager.getDefaultSharedPreferences(host.service).edit()
                .putString("myLanguages", "0").putString("selectedLanguages", "0").commit();
        LanguageManager.getInstance(host.service).refresh(true);
        host.startInput();
        assertFalse(button.isEnabled());
    }

    /** The notice follows the terms; the settings and info buttons open their screens. */
    @Test
    public void popupsAndButtonsOpenTheirScreens() throws Exception {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);
        // Layout before any acceptance. No notice OK button exists while the terms are still
        // pending, since the notice only follows the terms.
        host.layout();
        assertNull(KeyboardHost.inWindows(R.id.notice_popup_ok_btn));
        host.acceptTermsAndNotice();
        // Once acceptTermsAndNotice has run, the notice is gone as well.
        assertNull(KeyboardHost.inWindows(R.id.notice_popup_ok_btn));

        host.inputView.findViewById(R.id.sliding_navi_func_setting_btn).performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The screen is started from the input method service's context rather than an activity,
        // and Android requires FLAG_ACTIVITY_NEW_TASK for that, so the flag is asserted.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The info button is looked up inside the regular drawing panel.
        host.inputView.findViewById(R.id.sliding_hwr_drawingpanel_layout).findViewById(R.id.sliding_panel_info_btn).performClick();
        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GestureGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue((guide.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A selected language whose data has a major update offers it; OK opens the language page. */
    @Test
    public void majorUpdateOfASelectedLanguageIsOffered() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File databases = new File(StoragePaths.getDatabasesPath(app));
        databases.mkdirs();
        File archive = new File(databases, "en_US.hdb");
        DownloadsTest.writeArchive(archive, "1.0.0.1");
        // The config lists English at 2.0.0.0. Its first version part is higher than the installed
        // 1, which makes the update major.
        Files.write(new File(databases, "config.json").toPath(), ("[{\"name\":\"English (United States)\",\"version\":\"2.0.0.0\","
                + "\"archive\":\"http://hdb.example/files/en_US.hdb\",\"sha1\":\"00\"}]").getBytes(StandardCharsets.UTF_8));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);
        host.acceptTermsAndNotice();
        // Layout runs after acceptance so that the update popup's window exists for inWindows to
        // find its OK button.
        host.layout();
        KeyboardHost.inWindows(R.id.tutorial_language_updatable_popup_ok_btn).performClick();
        Intent language = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), language.getComponent().getClassName());
        assertTrue((language.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Dragging the navigation bar moves the keyboard's cursor and the editor's with it, and loads
     * the text before the loaded part at its start; a tap puts the cursor at the tapped character.
     */
    @Test
    public void navigationBarMovesTheCursor() throws Exception {
        // 319 letters cycling through a to z.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 319; i++) {
            text.append((char) ('a' + i % 26));
        }
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);
        host.editText.setText(text);
        // The cursor is placed at the end of the text before input starts.
        host.editText.setSelection(319);
        host.startInput();
        host.acceptTermsAndNotice();
        View bar = host.inputView.findViewById(R.id.sliding_navi_textview_layout);
        TextView barText = (TextView) host.inputView.findViewById(R.id.sliding_navi_textview);
        View hwrText = host.inputView.findViewById(R.id.sliding_hwr_textview_layout);
        int scroll = hwrText.getScrollX();
        ComposingManager keyboardText = ComposingManager.getInstance();
        Editable editor = host.editText.getText();
        // The composing span begins 100 characters before the cursor: 319 - 100 = 219, so the
        // keyboard holds characters 219 to 319.
        assertEquals(219, BaseInputConnection.getComposingSpanStart(editor));

        // A drag to the right scrolls the text and moves the cursor back; the editor's follows it.
        KeyboardHost.stroke(bar, 100, 20, 120, 20, 140, 20, 160, 20);
        KeyboardHost.settle();
        // The keyboard's cursor is an offset into its 100 loaded characters. Below 100 means it
        // has moved back from the end, and the text view has scrolled left.
        assertTrue(keyboardText.getCursor() < 100 && hwrText.getScrollX() < scroll);
        // The editor's selection is the span start plus the keyboard's offset; for example, an
        // offset of 90 puts it at 309.
        assertEquals(219 + keyboardText.getCursor(), host.editText.getSelectionStart());

        // A tap puts both cursors at the character under the finger.
        int stageX = bar.getScrollX() + 100 - barText.getLeft() - barText.getPaddingLeft();
        KeyboardHost.stroke(bar, 100, 20, 100, 20);
        KeyboardHost.settle();
        // The rect of the character at the keyboard's cursor must contain that x.
        assertTrue(keyboardText.getRawRect().left <= stageX && stageX < keyboardText.getRawRect().right);
        assertEquals(219 + keyboardText.getCursor(), host.editText.getSelectionStart());

        // Dragging on to the start of the loaded text loads the hundred characters before it.
        for (int i = 0; i < 20 && BaseInputConnection.getComposingSpanStart(editor) == 219; i++) {
            KeyboardHost.stroke(bar, 20, 20, 60, 20, 100, 20, 140, 20, 180, 20, 220, 20, 260, 20, 300, 20);
            KeyboardHost.settle();
        }
        // Reaching the start loads the hundred characters before it, so the span now starts at 219
        // - 100 = 119.
        assertEquals(119, BaseInputConnection.getComposingSpanStart(editor));
        // The editor's cursor stays at 219, where the text loaded before began.
        assertEquals(219, host.editText.getSelectionStart());
    }
}
