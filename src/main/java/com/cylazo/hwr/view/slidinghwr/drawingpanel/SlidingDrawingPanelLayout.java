/*
 * Hosts the handwriting view and, on each draw, runs a first-use sequence of popups followed by a
 * handwriting database version check. The terms popup must be accepted before the notice popup can
 * appear. Each records the user's answer both in default shared preferences and in static flags on
 * DictionaryExtractor, so later draws skip it. When the stored database version differs from the
 * engine's, the panel registers a change observer with LanguageManager. On completion, that
 * observer posts a task that either shows an update popup for a language with a major update or
 * saves the engine version. setupViews supplies the InputMethodService context that the popups and
 * the observer registration use.
 */
package com.cylazo.hwr.view.slidinghwr.drawingpanel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.LanguageActivity;
import com.cylazo.hwr.settings.guide.GestureGuideActivity;
import com.cylazo.hwr.settings.language.LanguageUpdatableLayout;
import com.cylazo.hwr.settings.license.TermOfServiceLayout;


import app.dict.DictionaryExtractor;
import panel.DrawingPanelListener;
import app.language.HwrEngine;
import app.language2.LanguageItem;
import app.language2.LanguageManager;
import app.tutorial.ChangeObserver;

/**
 * Sliding panel contains a DHWR view.
 *
 */
public class SlidingDrawingPanelLayout extends FrameLayout {
    /**
     * Stays null unless setupViews finds that the context is an InputMethodService; the popups,
     * their button handlers and the LanguageManager calls all use it as their context.
     */
    private InputMethodService inputMethodService = null;

    private DhwrView hwrView;
    private ImageView infoButton;

    private PopupWindow termsPopup;
    private PopupWindow updatePopup;
    private PopupWindow noticePopup;
    
    /**
     * Set when the update popup is shown, and stops reloadDatabase from registering again;
     * resetHwrView clears it, and dismissPopups clears it only if the popup is still showing.
     */
    private boolean updatePopupShown = false;

    /**
     * Bound to the looper of the thread that constructs the view, so tasks posted by the observer
     * run there rather than inside the observer callback.
     */
    private Handler handler = new Handler();

    public SlidingDrawingPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Only acts while DictionaryExtractor.copied is false. If the agreement key is already true in
     * preferences, it just sets the flag. Otherwise it replaces any showing terms popup with a new
     * centered one. Accept saves the key with commit, sets the flag and moves on to the notice
     * popup. Decline dismisses the popup and hides the input window, so the question returns on
     * the next draw.
     */
    private void showTermsPopupIfNeeded() {
        if (!DictionaryExtractor.copied) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            if (!appPrefs.getBoolean("agree_to_the_terms_license", false)) {
                // if the popup is already visible, then dismiss it.
                if (termsPopup != null && termsPopup.isShowing()) {
                    termsPopup.dismiss();
                }
                
                termsPopup = new PopupWindow(inputMethodService);
                TermOfServiceLayout popupLayout = (TermOfServiceLayout)View.inflate(inputMethodService, R.layout.terms_of_service_popup_layout, null);
                popupLayout.setupViews(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(inputMethodService).edit();
                        editor.putBoolean("agree_to_the_terms_license", true);
                        editor.commit();

                        // The flag has to be set before calling showNoticePopupIfNeeded, because
                        // that method returns at once while copied is false.
                        DictionaryExtractor.copied = true;
                        termsPopup.dismiss();
                        
                        showNoticePopupIfNeeded();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        termsPopup.dismiss();
                        inputMethodService.hideWindow();
                    }
                });
                
                termsPopup.setContentView(popupLayout);
                termsPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                termsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                termsPopup.showAtLocation(this, Gravity.CENTER, 0, 0);
            } else {
                DictionaryExtractor.copied = true;
            }
        }
    }
    
    /**
     * Returns at once unless the terms step has set copied and enabled is still false. If the
     * close key is already saved, it only sets enabled. Otherwise it shows a centered notice whose
     * OK button saves the key with apply, sets enabled and dismisses the popup.
     */
    private void showNoticePopupIfNeeded() {
        if (!DictionaryExtractor.copied || DictionaryExtractor.enabled) {
            return;
        }
        
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (!appPrefs.getBoolean("notice_dialog_close", false)) {
            // if the popup is already visible, then dismiss it.
            if (noticePopup != null && noticePopup.isShowing()) {
                noticePopup.dismiss();
            }

            noticePopup = new PopupWindow(inputMethodService);
            LinearLayout popupLayout = (LinearLayout) View.inflate(getContext(), R.layout.notice_popup_layout, null);
            Button btnOk = (Button)popupLayout.findViewById(R.id.notice_popup_ok_btn);
            
            btnOk.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(inputMethodService).edit();
                    editor.putBoolean("notice_dialog_close", true);                   
                    editor.apply();
                    
                    DictionaryExtractor.enabled = true;
                    noticePopup.dismiss();
                }
            });
            noticePopup.setContentView(popupLayout);
            noticePopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noticePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            noticePopup.showAtLocation(this, Gravity.CENTER, 0, 0);
        } else {
            DictionaryExtractor.enabled = true;
        }
    }

    /**
     * Runs on every draw. The stored version defaults to "1.0.0" when none was saved, and the
     * comparison ignores case. For example, a stored "1.0.0" against an engine reporting "1.2.0"
     * calls reloadDatabase, and this repeats on each draw until updateCheckTask saves the engine
     * version.
     */
    public void checkDatabaseVersion() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        String currentHdbVersion = appPrefs.getString("hdb_base_version", "1.0.0");

        if (!currentHdbVersion.equalsIgnoreCase(HwrEngine.getInstance(getContext()).getVersion())) {
            reloadDatabase();
        }
    }

    public void refreshHwrView() {
        hwrView.markPendingFinish();
    }

    /**
     * A flag left set after the update popup closed some other way, such as through its OK button,
     * survives this call.
     */
    public void dismissPopups() {
        if (termsPopup != null && termsPopup.isShowing()) {
            termsPopup.dismiss();
        }

        if (updatePopup != null && updatePopup.isShowing()) {
            updatePopup.dismiss();
            updatePopupShown = false;
        }

        if (noticePopup != null && noticePopup.isShowing()) {
            noticePopup.dismiss();
        }
    }

    /**
     * Must run after inflation, since it looks up child views by id.
     */
    public void setupViews(DrawingPanelListener listener) {
        if (getContext() instanceof InputMethodService) {
            inputMethodService = (InputMethodService)getContext();
        }
        
        hwrView = (DhwrView)findViewById(R.id.hwr_view);
        hwrView.initialize(listener);

        infoButton = (ImageView)findViewById(R.id.sliding_panel_info_btn);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), GestureGuideActivity.class);
                // NEW_TASK is required because the context may be the input method service rather
                // than an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        // FrameLayout skips onDraw by default; without this call, neither the popup sequence nor
        // the version check in onDraw would ever run.
        setWillNotDraw(false);
    }

    public boolean isPopupShowing() {
        return (termsPopup != null && termsPopup.isShowing()) || (updatePopup != null && updatePopup.isShowing()) || (noticePopup != null && noticePopup.isShowing());
    }

    /**
     * Does nothing while the panel is not shown on screen, or once an update popup has been shown
     * since the last reset.
     */
    public void reloadDatabase() {
        if (!isShown()) {
            return;
        }

        // if the update popup is already shown, do not show it again.
        if (updatePopupShown) {
            return;
        }

        // Every call that passes both guards registers the panel's one observer again, which starts
        // another fetch.
        LanguageManager.getInstance(inputMethodService).registerObserver(reloadObserver);
    }

    /**
     * A single final instance, so registering in reloadDatabase and unregistering in
     * onDetachedFromWindow refer to the same object. A failed update only logs, so the stored
     * version stays stale and a later draw tries again.
     */
    private final ChangeObserver reloadObserver = new ChangeObserver() {
        @Override
        public void onUpdateComplete() {
            Log.i("panellog", "onReloadComplete");
            // Posting, even with zero delay, makes the check run after this callback returns
            // rather than inside it.
            handler.postDelayed(updateCheckTask, 0);
        }

        @Override
        public void onUpdateFailed() {
            Log.i("panellog", "onReloadFail");
        }
    };

    /**
     * Shows a popup for the first language with a major update and returns without saving the
     * version, so the check stays pending. The engine version is saved only when no language has a
     * major update, and from then on checkDatabaseVersion finds the versions equal.
     */
    protected Runnable updateCheckTask = new Runnable() {
        @Override
        public void run() {
            for (LanguageItem item : LanguageManager.getInstance(inputMethodService).getLanguages()) {
                if (item.item.isMajorUpdateAvailable()) {
                    
                    if (updatePopup != null && updatePopup.isShowing()) {
                        updatePopup.dismiss();
                    }
                    
                    updatePopup = new PopupWindow(inputMethodService);

                    LanguageUpdatableLayout popupLayout = (LanguageUpdatableLayout)View.inflate(inputMethodService, R.layout.language_updatable_popup_layout, null);
                    popupLayout.setOkClickListener(null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updatePopup.dismiss();

                            Intent intent = new Intent(getContext(), LanguageActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            inputMethodService.startActivity(intent);
                        }
                    });

                    updatePopup.setContentView(popupLayout);
                    updatePopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    updatePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    updatePopup.showAtLocation(SlidingDrawingPanelLayout.this, Gravity.CENTER, 0, 0);
                    updatePopupShown = true;
                    return;
                }
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString("hdb_base_version", HwrEngine.getInstance(getContext()).getVersion());
            editor.commit();
        }
    };
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering stops observer callbacks from reaching a detached panel, and the popups
        // are dismissed because they are anchored to this view's window. updatePopupShown is left
        // unchanged here.
        super.onDetachedFromWindow();
        // The next draw after an attach registers the observer again.
        if (inputMethodService != null) {
            LanguageManager.getInstance(inputMethodService).unregisterObserver(reloadObserver);
        }

        if (termsPopup != null && termsPopup.isShowing()) {
            termsPopup.dismiss();
        }
        
        if (updatePopup != null && updatePopup.isShowing()) {
            updatePopup.dismiss();
        }
        
        if (noticePopup != null && noticePopup.isShowing()) {
            noticePopup.dismiss();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Because this runs on every redraw, a terms popup still waiting for an answer is
        // dismissed and rebuilt on each draw.
        super.onDraw(canvas);

        showTermsPopupIfNeeded();
        showNoticePopupIfNeeded();
        
        checkDatabaseVersion();
    }

    /**
     * Clearing the flag lets the next draw's version check register the observer again and reshow
     * the update popup if a major update is still available.
     */
    public void resetHwrView() {
        hwrView.applyPenSettings();

        updatePopupShown = false;
    }
}
