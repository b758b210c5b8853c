/*
 * Builds both sides of an input session in Robolectric: an activity with an EditText, and an
 * HwrInputMethodService started on that editor's InputConnection. The editor's overrides report
 * each selection change back to the service through onUpdateSelection, posted to the main looper,
 * so a test sees the keyboard react as on a device. Static helpers reset process singletons, find
 * views across windows, feed touch strokes and let time pass. The editor gets focus and window
 * focus before the service is created and started.
 */
package com.cylazo.hwr.ims;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.text.Editable;
import android.text.Selection;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;

import com.cylazo.diopen.script.R;
import com.cylazo.utils.downloads.ItemManager;

import app.dict.DictionaryExtractor;
import app.font.FontManager;
import app.language.HwrEngine;
import app.language.LanguageConfig;
import app.language2.LanguageManager;
import composition.ComposingManager;
import navigation.TouchController;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: another app's editor (an EditText in a plain activity) and the input method
 * bound to it, started the way Android starts one.
 */
public class KeyboardHost {
    public final Activity activity;
    public final EditText editText;
    public final HwrInputMethodService service;
    /**
     * Set by startInput each time, so it always points at the keyboard_area of the latest start.
     */
    public View inputView;
    /**
     * The service's input method interface, the path by which startInput reaches the service as
     * the system would.
     */
    private final InputMethodService.InputMethodImpl ime;
    /** The selection and composing span last reported to the keyboard, as the system's input method manager keeps them. */
    private int selStart, selEnd, candStart, candEnd;
    /**
     * True between the start and end of a batch edit; reports wait until the end, so one edit
     * gives one report.
     */
    private boolean inBatchEdit;

    /**
     * inputType goes straight to the EditText, so it decides which field kind the keyboard sees.
     */
    public KeyboardHost(int inputType) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        editText = new EditText(activity) {
            @Override
            public void onBeginBatchEdit() {
                inBatchEdit = true;
            }

            @Override
            public void onEndBatchEdit() {
                inBatchEdit = false;
                // One report after the batch, with the selection after all its changes; nested
                // batches are not counted, so the first end already reports.
                reportSelection();
            }

            @Override
            protected void onSelectionChanged(int start, int end) {
                if (!inBatchEdit) {
                    reportSelection();
                }
            }
        };
        editText.setInputType(inputType);
        activity.setContentView(editText);
        // requestFocus needs the view in the window, so it follows setContentView.
        editText.requestFocus();
        // The editor's window has the focus, so key events from the keyboard reach it.
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        // Runs queued work so the focus change lands before the service exists.
        ShadowLooper.idleMainLooper();
        // create runs only onCreate; the keyboard window is shown later by startInput.
        service = Robolectric.buildService(HwrInputMethodService.class).create().get();
        // Runs before the input interface is made and the window shown, so views inflated from
        // here on get the service's own context.
        giveOwnContext(service);
        ime = (InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface();
        // The system hands the keyboard's window its token.
        Method setToken = service.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        // setToken is not public, so it is called by reflection before showWindow adds the window.
        setToken.setAccessible(true);
        setToken.invoke(service.getWindow(), new Binder());
        startInput();
    }

    /**
     * What a new process starts with: the app's singletons and consent flags are not there yet.
     * Tests of one class share a JVM, so each test starts from this.
     */
    public static void freshProcess() throws Exception {
        // Consent must be given again, so the terms and notice popups come back.
        DictionaryExtractor.copied = false;
        DictionaryExtractor.enabled = false;
        Class<?>[] singletons = {HwrEngine.class, LanguageManager.class, FontManager.class,
                ComposingManager.class, ItemManager.class, TouchController.class, LanguageConfig.class};
        for (Class<?> singleton : singletons) {
            for (Field field : singleton.getDeclaredFields()) {
                // A singleton's instance is taken to be a static field of its own class's type;
                // nulling it drops the instance this process held.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Android attaches each service to a context of its own, whose views are the service's; the
     * views the keyboard inflates then have the service as their context.
     */
    static void giveOwnContext(Service service) throws Exception {
        // createConfigurationContext gives a new context; setOuterContext and mBase are private,
        // hence reflection.
        Context base = service.getBaseContext().createConfigurationContext(service.getResources().getConfiguration());
        Method setOuterContext = base.getClass().getDeclaredMethod("setOuterContext", Context.class);
        setOuterContext.setAccessible(true);
        setOuterContext.invoke(base, service);
        Field baseField = ContextWrapper.class.getDeclaredField("mBase");
        baseField.setAccessible(true);
        // The base is replaced in place, since attachBaseContext accepts only one base per
        // wrapper.
        baseField.set(service, base);
    }

    /** Binds the editor, as the system does when the field gets focus, and shows the keyboard. */
    public void startInput() {
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info from the editor, its input type and initial selection
        // among them.
        InputConnection connection = editText.onCreateInputConnection(info);
        // Set after that call, as the system does for the package that owns the editor.
        info.packageName = activity.getPackageName();
        selStart = info.initialSelStart;
        selEnd = info.initialSelEnd;
        // -1 means no composing span, the same value reportSelection reads back when there is
        // none.
        candStart = candEnd = -1;
        // The service gets the editor's connection and info here; showWindow then builds and shows
        // its view.
        ime.startInput(connection, info);
        service.showWindow(true);
        ShadowLooper.idleMainLooper();
        inputView = service.getWindow().findViewById(R.id.keyboard_area);
        // The keyboard reads the editor's text around the cursor a moment after it starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Idling with a duration moves the clock on, so posts delayed within that second have run
        // before layout.
        layout();
    }

    /**
     * The editor tells the keyboard of each change of its selection or composing span, after an
     * edit ends; the keyboard gets it a moment later, with the selection reported before.
     */
    private void reportSelection() {
        // Selection changes during the EditText's own setup come before service is assigned and
        // are dropped.
        if (service == null) {
            return;
        }
        Editable text = editText.getText();
        // The old selection first, then the new selection and composing span, the order
        // onUpdateSelection takes.
        final int[] change = {selStart, selEnd, Selection.getSelectionStart(text), Selection.getSelectionEnd(text),
                BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text)};
        // Nothing is posted when neither the selection nor the span moved.
        if (change[2] == selStart && change[3] == selEnd && change[4] == candStart && change[5] == candEnd) {
            return;
        }
        // Stored now rather than when the post runs, so the next change compares with this one
        // even before the keyboard sees it.
        selStart = change[2];
        selEnd = change[3];
        candStart = change[4];
        candEnd = change[5];
        // Posting keeps the report out of the InputConnection call that caused it; the keyboard
        // gets it when the main looper next runs.
        editText.post(new Runnable() {
            @Override
            public void run() {
                service.onUpdateSelection(change[0], change[1], change[2], change[3], change[4], change[5]);
            }
        });
    }

    /** Lays the keyboard out and draws it, as the display does. */
    public void layout() {
        // The root of the keyboard's window, so the whole window is laid out and drawn.
        View root = inputView.getRootView();
        ShadowLooper.idleMainLooper();
        // Drawing into an offscreen bitmap runs the views' onDraw; Math.max keeps the bitmap at
        // least 1 by 1, since createBitmap refuses a zero size before layout.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    /** The views of the windows shown now, the newest last. */
    public static List<View> windows() {
        return WindowManagerGlobal.getInstance().getWindowViews();
    }

    /** Finds a view by id in the newest window that holds it. */
    public static View inWindows(int id) {
        List<View> views = windows();
        // Newest window first, so a popup over the keyboard wins over a view of the same id below
        // it; hidden views are skipped.
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** Accepts the terms and the notice, each unless done before, through their popups' own buttons. */
    public void acceptTermsAndNotice() {
        layout();
        // The terms popup shows only until accepted; both boxes are checked before its OK button
        // is pressed.
        if (inWindows(R.id.checkbox_terms) != null) {
            inWindows(R.id.checkbox_terms).performClick();
            inWindows(R.id.checkbox_policy).performClick();
            inWindows(R.id.terms_of_service_popup_ok_btn).performClick();
            // The notice may come up only after the terms are accepted, so the looper runs before
            // looking for it.
            ShadowLooper.idleMainLooper();
        }
        View notice = inWindows(R.id.notice_popup_ok_btn);
        if (notice != null) {
            notice.performClick();
        }
        layout();
    }

    /**
     * Lets four seconds pass on the main looper while background threads run: the pause after
     * writing, recognition and the ink's fade, downloads.
     */
    public static void settle() throws InterruptedException {
        // 40 steps of 100 ms simulated time, each with 25 ms of real sleep so background threads
        // can post their results back.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** Draws a closed loop around a centre. */
    public static void circle(View view, float cx, float cy, float r) {
        // 19 points at 20 degree steps from 0 to 360, so the last point repeats the first and the
        // loop closes.
        float[] xy = new float[38];
        for (int i = 0; i < 19; i++) {
            xy[2 * i] = cx + r * (float) Math.cos(Math.toRadians(i * 20));
            xy[2 * i + 1] = cy + r * (float) Math.sin(Math.toRadians(i * 20));
        }
        stroke(view, xy);
    }

    /** Draws one stroke through the given points on the view, as a finger would. */
    public static void stroke(View view, float... xy) {
        // One down time shared by all the events marks them as one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            // Point k arrives 10k ms after the down, 5 ms per array index.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 5, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        // The lift comes at the last point, 10 ms after the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + xy.length * 5, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
    }
}
