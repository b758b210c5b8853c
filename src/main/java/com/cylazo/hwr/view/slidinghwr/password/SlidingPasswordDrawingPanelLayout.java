/*
 * Hosts the sliding password drawing view and an info button, and puts a terms-of-service popup
 * and then a one-time notice popup in front of the panel. initialize must run first: it connects
 * the drawing view to the panel listener, keeps the context when it is an InputMethodService and
 * turns on onDraw. Every draw calls showTermsPopup and then showNoticePopup, which read the static
 * DictionaryExtractor flags and two SharedPreferences booleans. Accepting the terms or closing the
 * notice stores the preference and sets the flag, so later draws skip that popup.
 */
package com.cylazo.hwr.view.slidinghwr.password;

import app.dict.DictionaryExtractor;
import panel.DrawingPanelListener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.guide.GestureGuideActivity;
import com.cylazo.hwr.settings.license.TermOfServiceLayout;

public class SlidingPasswordDrawingPanelLayout extends FrameLayout {

    private SlidingPasswordDrawingView drawingView;

    private ImageView infoButton;

    private PopupWindow termsPopup;

    private PopupWindow noticePopup;

    /**
     * Stays null when the context is not an InputMethodService; the popups are built on it, and
     * declining the terms hides its window.
     */
    private InputMethodService inputMethodService = null;

    public SlidingPasswordDrawingPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showTermsPopup() {
        // Once copied is true, from acceptance or a stored agreement, the terms check is skipped
        // entirely.
        if (!DictionaryExtractor.copied) {
            if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(
                    "agree_to_the_terms_license", false)) {
                // onDraw can run again while the popup is showing, so a showing popup is dismissed
                // before a new one replaces it.
                if (termsPopup != null && termsPopup.isShowing())
                    termsPopup.dismiss();

                termsPopup = new PopupWindow(inputMethodService);

                TermOfServiceLayout termsOfServiceLayout = (TermOfServiceLayout) View.inflate(
                        inputMethodService, R.layout.terms_of_service_popup_layout, null);

                termsOfServiceLayout.setupViews(null, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                inputMethodService).edit();
                        editor.putBoolean("agree_to_the_terms_license", true);
                        // commit writes the agreement synchronously before copied is set and the
                        // notice popup follows in the same click.
                        editor.commit();
                        DictionaryExtractor.copied = true;

                        termsPopup.dismiss();

                        showNoticePopup();
                    }
                }, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        termsPopup.dismiss();
                        // Declining closes the keyboard window; copied stays false, so the terms
                        // popup appears again on the next draw.
                        inputMethodService.hideWindow();
                    }
                });

                termsPopup.setContentView(termsOfServiceLayout);
                termsPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Color 0 is fully transparent, so only the inflated layout is visible.
                termsPopup.setBackgroundDrawable(new ColorDrawable(0));
                termsPopup.showAtLocation(this, Gravity.CENTER, 0, 0);
            } else {
                // Agreement already stored: the flag is set without showing anything, which lets
                // showNoticePopup go ahead in the same draw.
                DictionaryExtractor.copied = true;
            }
        }
    }

    private void showNoticePopup() {
        // The notice is shown only after the terms are accepted and only until enabled is set.
        if (DictionaryExtractor.copied && !DictionaryExtractor.enabled) {
            if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(
                    "notice_dialog_close", false)) {
                if (noticePopup != null && noticePopup.isShowing()) {
                    noticePopup.dismiss();
                }
                noticePopup = new PopupWindow(inputMethodService);

                LinearLayout noticeLayout = (LinearLayout) View.inflate(getContext(),
                        R.layout.notice_popup_layout, null);
                Button btn = (Button) noticeLayout
                        .findViewById(R.id.notice_popup_ok_btn);
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                inputMethodService).edit();
                        editor.putBoolean("notice_dialog_close", true);
                        // apply writes in the background, and enabled is set at once so the next
                        // draw does not show the notice again.
                        editor.apply();
                        DictionaryExtractor.enabled = true;
                        noticePopup.dismiss();
                    }
                });

                noticePopup.setContentView(noticeLayout);
                noticePopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                noticePopup.setBackgroundDrawable(new ColorDrawable(0));
                noticePopup.showAtLocation(this, Gravity.CENTER, 0, 0);
            } else {
                DictionaryExtractor.enabled = true;
            }
        }
    }

    public void resetDrawing() {
        drawingView.requestReset();
    }

    public void initialize(DrawingPanelListener drawingPanelListener) {
        if (getContext() instanceof InputMethodService) {
            inputMethodService = ((InputMethodService) getContext());
        }

        drawingView = (SlidingPasswordDrawingView) findViewById(R.id.hwr_view);
        drawingView.initialize(drawingPanelListener);
        infoButton = (ImageView) findViewById(R.id.sliding_panel_info_btn);
        infoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), GestureGuideActivity.class);
                // The context may be the input method service rather than an activity, and
                // starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        // FrameLayout skips onDraw by default, and the popup checks run only when onDraw is
        // called.
        setWillNotDraw(false);

        termsPopup = new PopupWindow(getContext());
        noticePopup = new PopupWindow(getContext());
    }

    public void reloadPenColor() {
        drawingView.reloadPenColor();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (termsPopup != null && termsPopup.isShowing()) {
            termsPopup.dismiss();
        }
        if (noticePopup != null && noticePopup.isShowing()) {
            noticePopup.dismiss();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The terms check goes first so that a stored agreement sets copied before the notice
        // check in the same pass.
        showTermsPopup();
        showNoticePopup();
    }
}
