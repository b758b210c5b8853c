/*
 * Fills the per-language option popup with download, update and delete buttons for one Candidate
 * and reports what happens through OptionPopupListener. bind must be called once after inflation,
 * because it looks up the buttons, sets their listeners and visibility, and stores the candidate
 * and listener that the click handlers read. Download and update check for a connected Wi-Fi,
 * Ethernet or mobile network, start the item's download and forward its progress, failure and
 * completion to the listener. Delete removes the item's data and asks the listener to re-sort.
 * Clicks that pass the early checks end with a dismiss request.
 */
package com.cylazo.hwr.settings.language;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylazo.diopen.script.R;
import com.cylazo.utils.downloads.LanguageInfo;
import com.cylazo.utils.downloads.ProgressListener;

import ui.list.Candidate;

public class SettingLangaugeOptionPopupLayout extends LinearLayout {
    private Candidate languageItem;

    private Button deleteButton;
    private Button updateButton;
    private Button downloadButton;

    private OptionPopupListener optionListener = null;
    private Toast toast;

    /**
     * True only when the active network is connected and is Wi-Fi, Ethernet or mobile; with no
     * active network it returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nf = cn.getActiveNetworkInfo();
        if (nf != null && nf.isConnected()) {
            if (nf.getType() == ConnectivityManager.TYPE_WIFI || nf.getType() == ConnectivityManager.TYPE_ETHERNET || nf.getType() == ConnectivityManager.TYPE_MOBILE) { return true; }
        }
        return false;
    }
    
    public SettingLangaugeOptionPopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hides the download button. The update button shows only when the item reports an update.
     * Delete is disabled for a row marked available, which the list adapter uses for the locked
     * last checked language.
     */
    private void updateButtonStates() {
        downloadButton.setVisibility(View.GONE);

        if (languageItem.info.item == null) {
            updateButton.setVisibility(View.GONE);
            return;
        }

        if (languageItem.info.item.isUpdateAvailable()) {
            updateButton.setVisibility(View.VISIBLE);
        } else {
            updateButton.setVisibility(View.GONE);
        }

        if (languageItem.info.available) {
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setEnabled(true);
        }
    }

    /**
     * Used when includeInstall is false; the download button keeps its laid-out visibility.
     */
    private void hideInstallButtons() {
        deleteButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
    }

    /**
     * The toast is created once per bind and reused, so a later message replaces the text of the
     * same toast.
     */
    public void bind(Candidate item, OptionPopupListener listener, boolean includeInstall) {
        optionListener = listener;
        languageItem = item;
        toast = Toast.makeText(getContext(), null, Toast.LENGTH_SHORT);
        toast.setDuration(Toast.LENGTH_SHORT);
        
        downloadButton = (Button) findViewById(R.id.settings_selected_laguage_download_btn);
                 
        downloadButton.setOnClickListener(new OnClickListener() {
            

            @Override
            public void onClick(View v) {
                
                // Languages without an item, or whose item has no archive and is not downloaded,
                // return before the dismiss request, so the popup stays open.
                if(languageItem.info.item == null
                        || !languageItem.info.item.isDownloadable() && !languageItem.info.item.isDownloaded()){
                    return;
                }
                
                // Without a network only a toast is shown, and an already downloaded item starts
                // nothing; both cases still request dismissal.
                if (isNetworkAvailable() == true) {
                    if (languageItem.info.item.isDownloaded() == false) {
                        optionListener.onDownloadStarted(languageItem.info.language.getName());
                        languageItem.info.item.download(new ProgressListener() {
                            
                            @Override
                            public void onProgress(int current, int total) {                                
                                optionListener.onDownloadProgress(current, total);
                            }
                            
                            @Override
                            public void onFail() {
                                optionListener.onDownloadFailed();
                            }
                            
                            @Override
                            public void onComplete(LanguageInfo languageInfo) {
                                // updated is set before the listener runs, so the adapter's
                                // completion handler sees the new value.
                                languageItem.info.updated = true;
                                optionListener.onDownloadComplete(languageInfo);
                            }
                        });
                    }              
                }else{
                    toast.setText(getContext().getResources().getString(R.string.ime_toast_popup_network_error));                       
                    toast.show();
                } 
                optionListener.onDismissRequested();
            }
        });

        deleteButton = (Button) findViewById(R.id.settings_selected_laguage_delete_btn);
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rows with no download item skip deletion but are still unpinned and unflagged.
                if (languageItem.info.item != null) {
                    languageItem.info.item.delete();
                    languageItem.info.updated = false;
                }

                languageItem.setPinned(false);
                languageItem.setFlagged(false);

                toast.setText(getContext().getResources().getString(R.string.settings_toast_language_delete));                       
                // The listener re-sorts and refreshes the list, then closes the popup, before the
                // toast is shown.
                optionListener.onDeleted();
                optionListener.onDismissRequested();
                toast.show();  
            }
        });

        updateButton = (Button) findViewById(R.id.settings_selected_laguage_update_btn);
        updateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                
                if(languageItem.info.item == null){
                    return;
                }
                
                // Unlike download, a missing network shows no toast; the popup is only dismissed.
                if (isNetworkAvailable() == true) {
                    if (languageItem.info.item.isUpdateAvailable()) {                        
                        optionListener.onDownloadStarted(languageItem.info.language.getName());
                        languageItem.info.item.download(new ProgressListener() {

                            @Override
                            public void onProgress(int current, int total) {                                
                                optionListener.onDownloadProgress(current, total);
                            }

                            @Override
                            public void onFail() {
                                optionListener.onDownloadFailed();
                            }

                            @Override
                            public void onComplete(LanguageInfo languageInfo) {
                                languageItem.info.updated = true;
                                optionListener.onDownloadComplete(languageInfo);
                            }
                        });
                    }
                }
                optionListener.onDismissRequested();
            }
        });
        
        // includeInstall comes from the adapter holder's header flag, which is true for
        // visible-language rows.
        if (includeInstall) {
            updateButtonStates();
        } else {
            hideInstallButtons();
        }
        // the built-in English (US) language cannot be deleted
        if(item.info.language.nameResId == R.string.english_us){
            deleteButton.setEnabled(false);
        }
    }

    /**
     * Callbacks from the popup to its owner. The progress, failure and completion callbacks are
     * forwarded from the item's ProgressListener, so they run on whichever thread it uses.
     */
    public interface OptionPopupListener {
        void onDeleted();

        void onDownloadStarted(String name);
        void onDownloadProgress(int current, int total);
        void onDownloadFailed();
        void onDownloadComplete(LanguageInfo item);
        void onDismissRequested();
    }
}
