package app.language2;

import android.content.Context;

import java.util.ArrayList;

import app.tutorial.ChangeObserver;

/**
 * Coordinates and maintains the lists of current and displayable {@link LanguageItem}s.
 */
public class LanguageManager {

    /**
     * Created on the first getInstance() call. Only the Context from that first call is used to
     * build the store.
     */
    private static LanguageManager instance = null;

    /**
     * Each listener stays referenced until it is removed with removeListener.
     */
    private ArrayList<LanguageListener> listeners = new ArrayList<LanguageListener>();

    private ArrayList<LanguageItem> languages;
    private LanguageItem current;
    private int index = 0;

    private ArrayList<LanguageItem> displayList;

    private app.language.LanguageManager store = null;

    /**
     * Constructs a new {@link LanguageManager} instance using the provided {@link Context}.
     *
     * @param context the context
     */
    private LanguageManager(Context context) {
        store = new app.language.LanguageManager(context);
        displayList = store.getEntries();
        languages = store.getSelectedEntries();
        // At least one entry must be selected, because an empty selection throws here.
        current = languages.get(0);
    }

    /**
     * Gets the {@link LanguageManager} instance. Creates the {@link LanguageManager} if it
     * doesn't exist.
     *
     * @param context context to be used for creating the {@link LanguageManager} if necessary
     * @return the {@link LanguageManager} instance
     */
    public static LanguageManager getInstance(Context context) {
        if (instance == null) {
            instance = new LanguageManager(context);
        }
        return instance;
    }

    /**
     * Matches by nameResId rather than equals(), because equals() compares identity.
     */
    private boolean containsLanguage(ArrayList<LanguageItem> languages, LanguageItem item) {
        for (LanguageItem litem : languages) {
            if (litem.language.nameResId == item.language.nameResId) {
                return true;
            }
        }
        return false;
    }

    private void notifyListeners() {
        for (LanguageListener listener : listeners) {
            listener.setLanguage(current);
        }
    }

    /**
     * Returns the list of selected languages from the store.
     *
     * @return list of selected languages
     */
    public ArrayList<LanguageItem> getLanguages() {
        // Reads the store on every call, not the cached languages list that nextLanguage() cycles
        // through.
        return store.getSelectedEntries();
    }


    public ArrayList<LanguageItem> getDisplayList() {
        // Also replaces the cached displayList.
        displayList = store.getEntries();
        return displayList;
    }


    /**
     * Refresh the displayable and current languages. If the {@code updateStore} flag is set, the
     * store's entries are rebuilt first.
     *
     * @param updateStore indicates if the store's entries should be rebuilt too
     */
    public void refresh(boolean updateStore) {
        if (updateStore) {
            store.rebuildEntries();
        }

        // Neither current nor index is re-resolved here, so listeners get the same current item.
        // reload() is what re-resolves it.
        languages = store.getSelectedEntries();
        displayList = store.getEntries();

        notifyListeners();
    }

    /**
     * Indicates if the current language's rank differs from 40.
     *
     * @return {@code true} if the current rank is not 40; {@code false} otherwise.
     */
    public boolean hasCustomRank() {
        return (current.rank != 40);
    }

    /**
     * Sets the next language in the list as the current language.
     */
    public void nextLanguage() {
        // Wraps to the first language after the last one. With 3 languages, index goes 0, 1, 2, 0.
        index++;
        if (index >= languages.size()) {
            index = 0;
        }
        current = languages.get(index);
        notifyListeners();
    }

    /**
     * Register a new listener to current language changes. Newly registered listeners will
     * immediately be notified of the current language.
     *
     * @param listener new listener
     */
    public void addListener(LanguageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // Notifies at once, so a new listener does not wait for the next change.
            listener.setLanguage(current);
        }
    }

    public void removeListener(LanguageListener listener) {
        listeners.remove(listener);
    }

    public void registerObserver(ChangeObserver observer) {
        store.setCallback(observer);
    }

    public void unregisterObserver(ChangeObserver observer) {
        store.removeCallback(observer);
    }

    /**
     * Saves the selection and resolves the current language again. If the current
     * {@link LanguageItem} is no longer part of the selected languages, the first one with a
     * higher rank is chosen, or the first language if there is none.
     */
    public void reload() {
        // The selection is saved first. current is then checked against the cached languages list,
        // which this method does not reload.
        store.saveSelection();

        if (!containsLanguage(languages, current)) {
            // current was dropped, so take the first item whose rank is greater. For ranks [10,
            // 30, 50] and a current rank of 20, this gives position 1.
            int rank = current.rank;
            LanguageItem item = null;
            int pos = -1;
            for (int i = 0; i < languages.size(); i++) {
                LanguageItem litem = languages.get(i);
                if (litem.rank > rank) {
                    pos = i;
                    break;
                }
            }

            if (pos != -1) {
                index = pos;
            } else {
                // If no rank is greater, fall back to the first language. An empty list throws
                // here.
                item = languages.get(0);
                current = item;
                index = 0;
            }
        } else {
            // current is still selected, so only index is synced. If nameResIds repeat, the last
            // match wins.
            for (int i = 0; i < languages.size(); i++) {
                LanguageItem litem = languages.get(i);
                if (litem.language.nameResId == current.language.nameResId) {
                    index = i;
                }
            }
        }

        // Points current at the list's own instance, taken at index.
        current = languages.get(index);

        notifyListeners();
    }
}
