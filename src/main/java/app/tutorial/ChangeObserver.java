/*
 * Two outcomes of a language list refresh: finished, or failed.
 */
package app.tutorial;

/**
 * Told by app.language.LanguageManager when a refresh of the language item list has finished,
 * or has failed.
 */
public interface ChangeObserver {
    void onUpdateComplete();

    void onUpdateFailed();
}
