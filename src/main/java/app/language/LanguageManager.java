/*
 * Keeps the list of handwriting languages offered to the user by combining three sources: the
 * fixed LanguageConfig entries, the downloadable items known to ItemManager, and two preference
 * strings. The preference "myLanguages" holds visible indexes and "selectedLanguages" holds
 * checked indexes, both as semicolon-terminated numbers. Construction registers the languages,
 * rebuilds the entries, and starts a fetch of the item list. When that fetch finishes or fails,
 * completeListener rebuilds the entries again and notifies the ChangeObserver, if one is set.
 * getEntries has to refresh allEntries before getSelectedEntries filters it, and saveSelection
 * relies on that order.
 */
package app.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import app.language.LanguageConfig.LanguageEntry;
import app.language2.LanguageItem;
import app.tutorial.ChangeObserver;
import com.cylazo.utils.downloads.CompleteListener;
import com.cylazo.utils.downloads.Item;
import com.cylazo.utils.downloads.ItemManager;
import storage.paths.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class LanguageManager {
    
    private ItemManager itemManager = null;
    private Context context = null;
    private ChangeObserver callback;
    
    /**
     * Keyed by locale code; two config entries sharing a code would collapse into the later one.
     */
    private HashMap<String, LanguageEntry> languagesByCode = new HashMap<String, LanguageEntry>();
    /**
     * Keyed by layoutId and rebuilt from scratch by rebuildEntries.
     */
    private HashMap<Integer, LanguageItem> entriesById = new HashMap<Integer, LanguageItem>();
    /**
     * allEntries and selectedEntries are refilled in place by their getters, so any list a caller
     * got earlier changes on the next call.
     */
    private ArrayList<LanguageItem> allEntries = new ArrayList<LanguageItem>();
    private ArrayList<LanguageItem> selectedEntries = new ArrayList<LanguageItem>();
    private List<Item> items;
    
    CompleteListener completeListener;
    
    public LanguageManager(Context context) {
        // Both outcomes rebuild from whatever list ItemManager currently holds, so a failed
        // download still leaves the entries consistent with local data.
        completeListener = new CompleteListener() {
            
            @Override
            public void onComplete() {
                items = itemManager.getItemList();
                rebuildEntries();
                if (callback != null) {
                    callback.onUpdateComplete();
                }
            }
            
            @Override
            public void onFail() {
                items = itemManager.getItemList();
                rebuildEntries();
                if (callback != null) {
                    callback.onUpdateFailed();
                }              
            }
            
        };
        
        this.context = context;
        // The HWR data version comes from the engine singleton, which creates and initializes the
        // native engine if this is the first use.
        String dataVersion = HwrEngine.getInstance(context).getVersion();
        
        File dbDir = new File(StoragePaths.getDatabasesPath(context));
        if (!dbDir.exists()) {
            boolean isMade = dbDir.mkdirs();
            if (!isMade) {
                Log.e("DHWR", "mkdir() failed!");
            }
        }
        
        // The database directory is passed even if mkdirs failed; that failure is only logged.
        itemManager = ItemManager.getInstance(dbDir, StoragePaths.getHdicPath(context), dataVersion);
        String notSupportLangList = "zh_CN;zh_HK;zh_TW";
        itemManager.setNotSupportLanguageList(notSupportLangList, ";");
                
        registerLanguages();
        rebuildEntries();
        // Runs after rebuildEntries, so entries exist before any download completes. Without a
        // network it completes synchronously, while callback is still null.
        fetchItemList();
    }
    
    /**
     * Linear search by locale code; returns null when the language has no downloadable item.
     */
    private Item findItem(List<Item> items, LanguageEntry entry) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.getLangCode().equals(entry.localeCode)) {
                return items.get(i);
            }
        }
        return null;
    }
    
    /**
     * Parses a string such as "3;7;" into [3, 7]. StringTokenizer skips empty tokens, and a
     * non-numeric token throws NumberFormatException.
     */
    private ArrayList<Integer> loadMyLanguages() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myLanguagesValue = prefs.getString("myLanguages", "");
        StringTokenizer tokens = new StringTokenizer(myLanguagesValue, ";");
        ArrayList<Integer> myLanguages = new ArrayList<Integer>();
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token != null && token.length() > 0) {
                myLanguages.add(Integer.parseInt(token));
            }
        }
        return myLanguages;
    }
    
    private ArrayList<Integer> loadSelectedLanguages() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedLanguagesValue = prefs.getString("selectedLanguages", "");
        StringTokenizer tokens = new StringTokenizer(selectedLanguagesValue, ";");
        ArrayList<Integer> selectedLanguages = new ArrayList<Integer>();
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token != null && token.length() > 0) {
                selectedLanguages.add(Integer.parseInt(token));
            }
        }
        return selectedLanguages;
    }
    
    private void registerLanguages() {
        LanguageConfig config = LanguageConfig.getInstance(context);
        languagesByCode.put(config.bulgarian.localeCode, config.bulgarian);
        languagesByCode.put(config.catalan.localeCode, config.catalan);
        languagesByCode.put(config.czech.localeCode, config.czech);
        languagesByCode.put(config.danish.localeCode, config.danish);
        languagesByCode.put(config.germanAustria.localeCode, config.germanAustria);
        languagesByCode.put(config.germanGermany.localeCode, config.germanGermany);
        languagesByCode.put(config.greek.localeCode, config.greek);
        languagesByCode.put(config.englishUk.localeCode, config.englishUk);
        languagesByCode.put(config.englishUs.localeCode, config.englishUs);
        languagesByCode.put(config.englishCa.localeCode, config.englishCa);
        languagesByCode.put(config.spanishSpain.localeCode, config.spanishSpain);
        languagesByCode.put(config.spanishMexico.localeCode, config.spanishMexico);
        languagesByCode.put(config.estonian.localeCode, config.estonian);
        languagesByCode.put(config.basque.localeCode, config.basque);
        languagesByCode.put(config.finnish.localeCode, config.finnish);
        languagesByCode.put(config.frenchFrance.localeCode, config.frenchFrance);
        languagesByCode.put(config.galician.localeCode, config.galician);
        languagesByCode.put(config.croatian.localeCode, config.croatian);
        languagesByCode.put(config.hungarian.localeCode, config.hungarian);
        languagesByCode.put(config.indonesian.localeCode, config.indonesian);
        languagesByCode.put(config.italian.localeCode, config.italian);
        languagesByCode.put(config.japanese.localeCode, config.japanese);
        languagesByCode.put(config.kazakh.localeCode, config.kazakh);
        languagesByCode.put(config.korean.localeCode, config.korean);
        languagesByCode.put(config.lithuanian.localeCode, config.lithuanian);
        languagesByCode.put(config.latvian.localeCode, config.latvian);
        languagesByCode.put(config.malaysian.localeCode, config.malaysian);
        languagesByCode.put(config.norwegianBokmal.localeCode, config.norwegianBokmal);
        languagesByCode.put(config.dutchNetherlands.localeCode, config.dutchNetherlands);
        languagesByCode.put(config.norwegianNynorsk.localeCode, config.norwegianNynorsk);
        languagesByCode.put(config.polish.localeCode, config.polish);
        languagesByCode.put(config.portugueseBrazil.localeCode, config.portugueseBrazil);
        languagesByCode.put(config.portuguesePortugal.localeCode, config.portuguesePortugal);
        languagesByCode.put(config.romanian.localeCode, config.romanian);
        languagesByCode.put(config.russian.localeCode, config.russian);
        languagesByCode.put(config.slovenian.localeCode, config.slovenian);
        languagesByCode.put(config.serbian.localeCode, config.serbian);
        languagesByCode.put(config.swedish.localeCode, config.swedish);
        languagesByCode.put(config.turkish.localeCode, config.turkish);
        languagesByCode.put(config.ukrainian.localeCode, config.ukrainian);
        languagesByCode.put(config.vietnamese.localeCode, config.vietnamese);
    }
    
    /**
     * Writes the index of each visible entry in sorted order, for example "2;5;".
     */
    private void saveMyLanguages(Editor editor) {
        StringBuilder builder = new StringBuilder();
        ArrayList<LanguageItem> entries = getEntries();
        for (LanguageItem entry : entries) {
            if (entry != null) {
                if (entry.visible) {
                    builder.append(entry.index);
                    builder.append(';');
                }
            }
        }
        editor.putString("myLanguages", builder.toString());
    }
    
    /**
     * Calls getSelectedEntries, which filters the allEntries that saveMyLanguages has just
     * refreshed through getEntries.
     */
    private void saveSelectedLanguages(Editor editor) {
        StringBuilder builder = new StringBuilder();
        ArrayList<LanguageItem> selected = getSelectedEntries();
        for (LanguageItem entry : selected) {
            if (entry != null) {
                builder.append(entry.index);
                builder.append(';');
            }
        }
        editor.putString("selectedLanguages", builder.toString());
    }

    /**
     * A download is attempted only on a connected Wi-Fi, Ethernet or mobile network. Otherwise
     * onComplete is called directly, so the callback is still notified and the entries are rebuilt
     * from local data.
     */
    private void fetchItemList() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                    || info.getType() == ConnectivityManager.TYPE_ETHERNET
                    || info.getType() == ConnectivityManager.TYPE_MOBILE)) {
            itemManager.downloadItemList(completeListener);
        } else {
            completeListener.onComplete();
        }
        
    }
    
    /**
     * Reads allEntries as it stands, so the result is stale or empty unless getEntries was called
     * since the last rebuild.
     */
    public ArrayList<LanguageItem> getSelectedEntries() {
        selectedEntries.clear();
        for (LanguageItem entry : allEntries) {
            if (entry.visible && entry.checked) {
                selectedEntries.add(entry);
            }
        }
        return selectedEntries;
    }
    
    public ArrayList<LanguageItem> getEntries() {
        allEntries.clear();
        allEntries.addAll(entriesById.values());
        // Order comes from LanguageItem's natural ordering, not from map order.
        Collections.sort(allEntries);
        return allEntries;
    }
    
    /**
     * For each registered language, an entry is visible if its id is in myLanguages or its item is
     * downloaded, and checked only if its id is in selectedLanguages; a downloaded item also marks
     * the entry updated. If no entry ends up both visible and checked, the layoutId 0 entry is
     * forced on. For example, with empty preferences and nothing downloaded, only that default
     * entry is shown and selected.
     */
    public void rebuildEntries() {
        entriesById.clear();
        int visibleItems = 0;
        items = itemManager.getItemList();
        Collection<LanguageEntry> languagesCol = languagesByCode.values();
        ArrayList<Integer> myLanguages = loadMyLanguages();
        ArrayList<Integer> selectedLanguages = loadSelectedLanguages();
        LanguageItem defaultItem = null;
        
        for (LanguageEntry entry : languagesCol) {
            Item downloadItem = findItem(items, entry);
            LanguageItem item = new LanguageItem(entry.layoutId, entry, downloadItem);
            if (myLanguages.contains(entry.layoutId)) {
                item.visible = true;
            }
            if (selectedLanguages.contains(entry.layoutId)) {
                item.checked = true;
            } else {
                item.checked = false;
            }
            // Remembers the entry with layoutId 0 as the fallback used when nothing else is both
            // visible and checked.
            if (entry.layoutId == 0) {
                defaultItem = item;
            }
            if (downloadItem != null) {
                if (downloadItem.isDownloaded()) {
                    item.visible = true;
                    item.updated = true;
                }
            }
            if (item.visible && item.checked) {
                visibleItems++;
            }
            entriesById.put(entry.layoutId, item);
        }
        if (visibleItems == 0 && defaultItem != null) {
            defaultItem.visible = true;
            defaultItem.checked = true;
        }
    }
    
    /**
     * Setting a callback always triggers a new fetch, so the observer gets an onUpdateComplete or
     * onUpdateFailed afterwards.
     */
    public void setCallback(ChangeObserver callback) {
        this.callback = callback;
        fetchItemList();
    }

    /** Drops the callback if it is still the given one, without a fetch. */
    public void removeCallback(ChangeObserver callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    /**
     * Both strings go through one editor, and commit writes them synchronously before returning.
     */
    public void saveSelection() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        saveMyLanguages(editor);
        saveSelectedLanguages(editor);
        editor.commit();
    }
}
