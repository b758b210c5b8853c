package app.callback;

/** What the HWR text and navigation views ask of the keyboard. */
public interface Callback {
    /** Refreshes the HWR and navigation text; true also pushes the cursor to the editor. */
    void setActive(boolean push);

    /** Leaves insert mode. */
    void reset();

    /** Shows password cell index for a moment, then commits. */
    void setMode(int index);
}
