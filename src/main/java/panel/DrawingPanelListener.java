/*
 * Gestures and recognized text come with a RectF from the panel, and candidates arrive as a list
 * of strings. For password cells, getRectAt gives a cell's rectangle and charIndexAt gives the
 * cell under an x position.
 */
package panel;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * What the drawing panels (DhwrView, SlidingPasswordDrawingView) ask of the keyboard: apply a
 * gesture or recognized text, show candidates, resize the panels and map password cells.
 */
public interface DrawingPanelListener {
    /** Applies a gesture; false when nothing was hit, so the ink is recognized as text. */
    boolean onGesture(int what, RectF rect);

    void onTextRecognized(String text, RectF rect);

    void updateSuggestions(ArrayList<String> list);

    void reloadDatabase();

    /** Grows the drawing panels over the navigation bar; returns the text's scroll x. */
    int expandPanels();

    void applyDrawingHeight();

    void setPasswordMessage(String ch, int index);

    RectF getRectAt(int index);

    int charIndexAt(int x);
}
