/*
 * A single callback for whoever must reload the language list.
 */
package ui.list;

/** Told when the language list must be loaded again. */
public interface LanguageChangeListener {
    void onLanguageListChanged();
}
