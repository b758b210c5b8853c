package app.language2;

/**
 * Listener to be notified when the current language changes.
 */
public interface LanguageListener {
    /**
     * Set the new current language.
     *
     * @param language current language
     */
    public void setLanguage(LanguageItem language);
}
