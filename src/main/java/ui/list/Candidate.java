/*
 * compareTo orders rows by a section key and then by language id. The setters change the shared
 * LanguageItem itself, so a row moves only when the list is sorted again.
 */
package ui.list;

import app.language2.LanguageItem;

/**
 * A row of the language list: a section title (no info) or a language. Rows sort as the "my
 * languages" title (rank 0), the pinned languages, the "available" title (rank 500), then the
 * other languages; languages of one section by their id.
 */
public class Candidate implements Comparable<Candidate> {
    public int rank;
    public String text;
    public LanguageItem info;

    public Candidate(int rank, String text, LanguageItem info) {
        this.rank = rank;
        this.text = text;
        this.info = info;
    }

    /** Checks or unchecks the language. */
    public void setFlagged(boolean flagged) {
        // A title row has no info, so this throws NullPointerException there.
        info.checked = flagged;
    }

    /** Puts the language among "my languages", or takes it out. */
    public void setPinned(boolean pinned) {
        info.visible = pinned;
    }

    private int sectionKey() {
        // A pinned language sorts as 1, just after the rank-0 title; titles and unpinned languages
        // use their rank. Example: an unpinned language of rank 501 comes after the 500 title.
        return info != null && info.visible ? 1 : rank;
    }

    @Override
    public int compareTo(Candidate other) {
        int bySection = Integer.compare(sectionKey(), other.sectionKey());
        // Rows of different sections, or any pair with a title, are decided by section alone; two
        // titles of equal rank compare equal.
        if (bySection != 0 || info == null || other.info == null) {
            return bySection;
        }
        return Integer.compare(info.language.id, other.info.language.id);
    }
}
