package app.language2;

import com.cylazo.utils.downloads.Item;

import app.language.LanguageConfig;

/**
 * A simple data wrapper that associates a {@link com.cylazo.utils.downloads.Item} with a
 * language object.
 */
public class LanguageItem implements Comparable<LanguageItem> {
    public int index;
    public LanguageConfig.LanguageEntry language;
    public Item item;

    public boolean visible = false;
    public boolean checked = false;
    public boolean available = false;
    public boolean updated = false;
    public int rank = 0;

    /**
     * Constructs a new {@link LanguageItem}. The rank is taken from the language's id.
     *
     * @param index    index of the item
     * @param language language associated with the item
     * @param item     the item
     */
    public LanguageItem(int index, LanguageConfig.LanguageEntry language, Item item) {
        this.index = index;
        this.language = language;
        this.item = item;
        // rank holds a copy of language.id made at construction. reload() compares ranks to pick a
        // replacement when the current item leaves the selection.
        this.rank = language.id;
    }

    /**
     * Compares this language with the specified {@link LanguageItem} for order, by language id.
     *
     * @param other the {@link LanguageItem} to be compared
     * @return 1 if this language's id is greater than the other's, 0 if equal; -1 otherwise.
     */
    public int compareLanguage(LanguageItem other) {
        return Integer.compare(language.getId(), other.language.getId());
    }

    @Override
    public int compareTo(LanguageItem o) {
        return compareLanguage(o);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by identity, so two items wrapping the same language are not equal.
        // LanguageManager matches items by nameResId instead.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
