/*
 * End-to-end tests of the keyboard in another app's editor. They cover which panel shows for an
 * input type, handwriting becoming composing text that a candidate replaces, and the terms gate
 * that swallows ink. They also cover the composing window taken around the cursor, and a decimal
 * number field. Each test builds a KeyboardHost on a fresh process and reads results from the
 * editor after settle.
 */
package com.cylazo.hwr.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.license.LicenseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.dict.DictionaryExtractor;
import ime.input.KeyboardTypeDetector;

/** The keyboard in another app's editor, from its start to text in the editor. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    @Before
    public void freshProcess() throws Exception {
        KeyboardHost.freshProcess();
    }

    @Test
    public void handwritingBecomesComposingTextAndACandidateReplacesIt() throws Exception {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);
        // A plain text field shows the regular drawing panel and navigation bar, and hides the
        // password panel.
        assertTrue(host.inputView.findViewById(R.id.sliding_hwr_drawingpanel_layout).isShown());
        assertTrue(host.inputView.findViewById(R.id.sliding_hwr_navigation_layout).isShown());
        assertFalse(host.inputView.findViewById(R.id.sliding_hwr_password_drawingpanel_layout).isShown());
        host.acceptTermsAndNotice();

        View hwr = host.inputView.findViewById(R.id.hwr_view);
        KeyboardHost.stroke(hwr, 100, 20, 101, 60, 100, 100);
        KeyboardHost.settle();
        assertEquals("l", host.editText.getText().toString());
        // A composing span starting at 0 shows the "l" is still composing, not committed, so a
        // candidate can replace it.
        assertEquals(0, BaseInputConnection.getComposingSpanStart(host.editText.getText()));

        // The candidate layout's first child holds the top candidate, "I" for this stroke.
        TextView candidate = (TextView) ((android.view.ViewGroup) host.inputView.findViewById(R.id.candidatelayout)).getChildAt(0);
        assertEquals("I", candidate.getText().toString());
        candidate.performClick();
        KeyboardHost.settle();
        assertEquals("I", host.editText.getText().toString());
    }

    @Test
    public void inkIsSwallowedUntilTheTermsAreAcceptedAndDecliningHidesTheKeyboard() throws Exception {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);
        // Only layout runs here, with no acceptTermsAndNotice, so the stroke below must leave the
        // editor empty.
        host.layout();
        View hwr = host.inputView.findViewById(R.id.hwr_view);
        KeyboardHost.stroke(hwr, 100, 20, 101, 60, 100, 100);
        KeyboardHost.settle();
        assertEquals("", host.editText.getText().toString());

        // The terms can be read from the keyboard: the link opens them in a task of their own.
        KeyboardHost.inWindows(R.id.text_terms).performClick();
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue((terms.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Cancelling the terms hides the keyboard. DictionaryExtractor.copied stays false, so
        // declining does not lead to the dictionary being copied.
        KeyboardHost.inWindows(R.id.terms_of_service_popup_cancel_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(host.service.isInputViewShown());
        assertFalse(DictionaryExtractor.copied);
    }

    @Test
    public void composingWindowIsRebuiltAroundTheCursorWithinTheLineAndTheCaps() throws Exception {
        // "first line\n" is 11 characters, followed by 300 letters on the second line.
        StringBuilder text = new StringBuilder("first line\n");
        for (int i = 0; i < 300; i++) {
            text.append((char) ('a' + i % 26));
        }
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT);
        host.editText.setText(text);
        // With the cursor at 161, the window runs 100 characters each way, from 61 to 261.
        host.editText.setSelection(11 + 150);
        host.startInput();
        assertEquals(161 - 100, BaseInputConnection.getComposingSpanStart(host.editText.getText()));
        assertEquals(161 + 100, BaseInputConnection.getComposingSpanEnd(host.editText.getText()));

        // With the cursor at 41, the start 100 back would be -59, inside the first line. It is
        // capped at the line start, 11, while the end is still 41 + 100.
        host.editText.setSelection(11 + 30);
        host.startInput();
        assertEquals(11, BaseInputConnection.getComposingSpanStart(host.editText.getText()));
        assertEquals(41 + 100, BaseInputConnection.getComposingSpanEnd(host.editText.getText()));
    }

    @Test
    public void decimalNumberFieldTakesDigitsAndOnePoint() throws Exception {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // A decimal field adds only "." to the symbols the keyboard accepts.
        assertEquals(".", KeyboardTypeDetector.getSymbolSet());
        host.acceptTermsAndNotice();
        View hwr = host.inputView.findViewById(R.id.hwr_view);
        // The circle gives "0". Two tiny strokes at (130,120) and (170,120) each write a point,
        // but only one point reaches the editor.
        KeyboardHost.circle(hwr, 60, 70, 40);
        KeyboardHost.settle();
        KeyboardHost.stroke(hwr, 130, 120, 131, 121, 132, 122);
        KeyboardHost.settle();
        KeyboardHost.stroke(hwr, 170, 120, 171, 121, 172, 122);
        KeyboardHost.settle();
        assertEquals("0.", host.editText.getText().toString());
    }

    @Test
    public void passwordFieldShowsThePasswordPanel() throws Exception {
        // A password variation swaps in the password drawing panel and shows the row of cells.
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertTrue(host.inputView.findViewById(R.id.sliding_hwr_password_drawingpanel_layout).isShown());
        assertFalse(host.inputView.findViewById(R.id.sliding_hwr_drawingpanel_layout).isShown());
        assertTrue(host.inputView.findViewById(R.id.sliding_hwr_password_layout).isShown());
    }
}
