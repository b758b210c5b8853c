/*
 * Keeps several text layers in step for a touch-driven text editing surface: a main layer laid out
 * with character points, a raw shadow copy laid out with altPaint, a password layer, and a
 * compose/tail pair that holds the text before and after a split point. activeLayer decides which
 * layer the touch and query methods read: the password layer in password mode, the compose layer
 * while composing, and the main layer otherwise. The touch methods walk the glyphs of a layer's
 * lines and treat the running glyph count as a character offset. Most of them build a new string
 * in the shared scratch buffer and return it, with the new caret index written to cursorPos[0].
 * The caller then pushes that string back through appendToActive or appendToMain. setPaint and
 * setAltPaint must run before anything is laid out, since every layout call uses those paints and
 * spaceWidth.
 */
package composition;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.cylazo.diopen.script.R;

import app.font.FontManager;
import app.language2.LanguageManager;
import ime.input.KeyboardTypeDetector;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages the text layers (main, shadow, numeric alt, composing and tail)
 * and the caret/anchor positions for live and raw text.
 */
public class ComposingManager
{
    /**
     * Holds the last string passed to insertText, including any leading space.
     * removeComposingSuffix strips that many characters off the end of the compose layer and then
     * clears this field.
     */
    private String composingText;
    /**
     * Holds the width of one space, computed by setPaint. Custom-rank languages use it to add one
     * extra point past the right edge of the text.
     */
    private float spaceWidth;
    /**
     * Holds the paint used to lay out the main, compose, tail and password layers. It stays null
     * until setPaint is called.
     */
    private Paint paint;
    /**
     * Holds the paint used only for the shadow layer, which is always laid out without character
     * points.
     */
    private Paint altPaint;
    /**
     * The value -1 means there is no pending selection. getSelectionRect uses the selection once
     * and then resets this field and selLength to -1.
     */
    private int selStart = -1; // selection start
    private int selLength = -1; // length of selection
    /**
     * Stored by setFlags and returned by getFlags. Nothing else in this class reads it.
     */
    private int flags = -1; // input type flags
    /**
     * Holds the saved caret index. insertText leaves it just past the inserted string, updateSplit
     * sets it to the split index, and removeComposingSuffix sets it to the end of the compose
     * text.
     */
    private int cursor = -1; // saved cursor position
    /**
     * Shared scratch buffer. Each touch method first resets its length to 0 and then builds its
     * result. Results are returned through toString, so later reuse of the buffer does not change
     * strings that were already returned.
     */
    private StringBuilder buffer = new StringBuilder(); // buffer scratch pad
    private LanguageManager config = null; // objects that define this language
    /**
     * Only updateSplit sets this to true. resetComposing, clearComposing and the failure paths of
     * updateSplit clear it.
     */
    private boolean composing = false; // are we in composing mode?
    /**
     * This flag stays set between calls. Once insertTextSpaced sets it, every later insertText
     * also adds a leading space until the flag is set again.
     */
    private boolean spacePrefix = false; // text will be prefixed by space
    /**
     * Holds the current caret index returned by getCursor. It is updated by selectTo,
     * findPosition, deleteLastChar, deleteForward and replaceAtRect.
     */
    private int position = 0;
    private int anchor = 0;
    private static ComposingManager instance;

    /**
     * Holds the committed text. It is laid out with paint and character points, and it is the
     * layer searched by insertSpaceAt, updateSplit, deleteSpacesIn, commitLineBreak and
     * replaceAtRect.
     */
    private TextBuffer mainLayer = new TextBuffer();
    /**
     * Holds the raw copy of the text. It is laid out with altPaint and without character points,
     * and getRawString, getRawText and getRawRight read from it.
     */
    private TextBuffer shadowLayer = new TextBuffer();
    /**
     * Drawn instead of every other layer while the keyboard is in password mode. It is used
     * wherever a TextBuffer is expected.
     */
    private PasswordField altLayer = new PasswordField();
    /**
     * While composing, holds the part of the main text before the split point. insertText appends
     * new input to its end.
     */
    private TextBuffer composeLayer = new TextBuffer();
    /**
     * While composing, holds the part of the main text after the split point, plus one trailing
     * space added by updateSplit.
     */
    private TextBuffer tailLayer = new TextBuffer();

    private ComposingManager()
    {
        // The language configuration is fetched once here. Later calls to hasCustomRank all go
        // through this same object.
        config = LanguageManager.getInstance(null); // current language
    }

    /**
     * Returns the width of a space drawn with the Korean font.
     */
    private float measureSpace(Paint paint)
    {
        // Works on a copy, so the caller's paint keeps its own typeface and text size.
        Paint tempPaint = new Paint(paint);
        FontManager fm = FontManager.getInstance(null);

        Typeface type = fm.getTypeface(R.string.korean);
        tempPaint.setTypeface(type);

        float size = fm.getHangeulSpaceFontSize();
        tempPaint.setTextSize(size);
        float width = tempPaint.measureText(" ");
        return width;
    }

    /**
     * Checks whether the glyph rect is covered by r2 or overlaps it by more than half its width.
     */
    private boolean isMostlyOverlapping(RectF r1, RectF r2)
    {
        // The overlap must be more than this fraction of the glyph's width to count as a hit.
        float MOVEMENT = 0.5f; // half 'char width' sensitivity to delete

        // The width is read before intersect, because RectF.intersect shrinks r1 in place to the
        // overlapping region. This is also why every caller passes a fresh copy of the glyph
        // bounds.
        float w = r1.width();
        boolean overlapping = false;
        if (r1.intersect(r2) == true)
        {
            float left = Math.max(r1.left, r2.left);
            float right = Math.min(r1.right, r2.right);
            // This test is true when the touch rect's horizontal span lies entirely inside the
            // glyph, even if the touch rect is narrow.
            if ((left == r2.left) && (right == r2.right))
            {
                overlapping = true;
            }
            float part = right - left;
            // Example: a glyph spanning 0..20 and a touch spanning 12..40 overlap by 8, which is
            // not more than 10, so the result is false. A touch spanning 5..40 overlaps by 15, so
            // the result is true.
            if (part > (w * MOVEMENT))
            {
                overlapping = true;
            }
        }
        return overlapping;
    }

    /**
     * Returns the layer currently being drawn for the active keyboard mode.
     */
    private TextBuffer activeLayer()
    {
        // Password mode wins over composing. While it is on, the compose layer is never the active
        // one.
        if (KeyboardTypeDetector.isPasswordMode())
        {
            // The password layer is a PasswordField, returned here in place of a TextBuffer.
            return altLayer;
        }
        else
        {
            if (composing)
            {
                return composeLayer;
            }
            else
            {
                return mainLayer;
            }
        }
    }

    /**
     * Returns the process-wide composition manager instance.
     */
    public static ComposingManager getInstance()
    {
        // The instance is created lazily on the first call and the same object is returned
        // afterwards.
        if (instance == null)
        {
            instance = new ComposingManager();
        }
        return instance;
    }

    /**
     * Returns the rendered character positions for the active layer.
     */
    public ArrayList<PointF> getCharPoints()
    {
        TextBuffer tb = activeLayer();
        return tb.getPoints();
    }

    /**
     * Returns the rendered text lines for the active layer.
     */
    public ArrayList<TextLine> getLines()
    {
        TextBuffer tb = activeLayer();
        // Returns the layer's own lines list, not a copy, so callers see any later relayout.
        return tb.lines;
    }

    /**
     * Relayout active and shadow buffers.
     */
    public void clear()
    {
        // Only the active layer and the shadow are laid out again. While composing, this means the
        // main layer is left as it was.
        TextBuffer tb = activeLayer();
        tb.relayout();
        shadowLayer.relayout();
    }

    /**
     * Public call to insert text into main and shadow layer.
     *
     * @param str Insert string.
     */
    public int insertText(String str)
    {
        if (spacePrefix)
        {
            str = " " + str;
        }

        // The insertion point is the current end of the compose layer. The same offset is then
        // used for the main and shadow layers, so text positions in all three layers must line up.
        cursor = composeLayer.getText().length();
        composeLayer.appendText(str);
        // Fonts are applied only from the first new character onwards.
        composeLayer.applyFonts(cursor);
        composeLayer.layoutAll(paint, true);

        if (config.hasCustomRank())
        {
            if (composeLayer.getText().length() > 0)
            {
                // For custom-rank languages, one extra point is added, spanning one space width
                // past the right edge of the text. PointF x and y hold left and right here.
                // Example: right = 120 and spaceWidth = 8 give (120, 128).
                PointF space =
                        new PointF(composeLayer.bounds.right, composeLayer.bounds.right
                                + spaceWidth);
                composeLayer.getPoints().add(space);
            }
        }

        if (cursor >= 0)
        {
            // tail position
            mainLayer.insertText(str, cursor);
            // Unlike the compose layer, the main layer has fonts applied again from the start of
            // its text.
            mainLayer.applyFonts(0);
            mainLayer.layoutAll(paint, true);

            if (config.hasCustomRank())
            {
                if (composeLayer.getText().length() > 0)
                {
                    PointF space =
                            new PointF(mainLayer.bounds.right, mainLayer.bounds.right
                                    + spaceWidth);
                    mainLayer.getPoints().add(space);
                }
            }

            // The shadow layer receives the same string at the same offset. It is laid out with
            // altPaint and without points, and no fonts are applied to it.
            shadowLayer.insertText(str, cursor);
            shadowLayer.layoutAll(altPaint, false);
        }

        // Example: compose text "ab", with spacePrefix set, and input "cd". The inserted string is
        // " cd", so selStart = 2, selLength = 3, and the method returns 5.
        composingText = str;
        selStart = cursor;
        selLength = str.length();
        cursor += selLength;
        return cursor;
    }

    /**
     * Inserts the committed text and optionally prepends a space before rendering.
     */
    public int insertTextSpaced(String str, boolean space)
    {
        // The flag set here is not reset afterwards, so it also applies to later insertText calls.
        spacePrefix = space;
        return insertText(str);
    }

    /**
     * Check to see if we are in the process of composing text.
     */
    public boolean isComposing()
    {
        return (composing);
    }

    /**
     * Insert a space into the main text at the touched position.
     */
    public String insertSpaceAt(RectF area, int[] cursorPos)
    {
        // The horizontal center of the touch rect decides whether the space goes before or after
        // the glyph that was hit.
        float w = area.right - area.left;
        float barrier = w / 2;
        float center = area.left + barrier;

        RectF overlap = new RectF();

        // Always works on the main layer, even in password or composing mode.
        TextBuffer tb = mainLayer;

        String text = null;

        Iterator<TextLine> iterator = tb.lines.iterator();

        int index = 0;
        int hitIndex = -1;
        Glyph found = null;

        // Glyphs are counted across all lines in order. The count of glyphs before the hit becomes
        // the character offset into the main text.
        while (iterator.hasNext())
        {
            TextLine line = iterator.next();
            for (int j = 0; j < line.segments.size(); j++)
            {
                Glyph glyph = line.segments.get(j);
                // A reusable copy of the bounds is used, because intersect overwrites the rect it
                // is called on.
                overlap.set(glyph.bounds);
                if (overlap.intersect(area) == true)
                {
                    hitIndex = index;
                    found = glyph;
                    break;
                }
                index++;
            }
            if (hitIndex != -1)
            {
                break;
            }
        }

        if (found != null && hitIndex != -1)
        {
            RectF glyph = found.bounds;

            float leftHalf = center - glyph.left;
            float rightHalf = glyph.right - center;

            // If the touch center lies in the glyph's right half, or exactly at its middle, the
            // space goes after the glyph. Example: a glyph spanning 10..30 with center 22 gives
            // leftHalf 12 and rightHalf 8, so the index moves past the glyph.
            if (rightHalf <= leftHalf)
            {
                hitIndex++;
            }

            buffer.setLength(0);
            buffer.append(tb.getText().toString().substring(0, hitIndex));
            buffer.append(" ");
            buffer.append(tb.getText().toString().substring(hitIndex));
            // The caret is placed just after the inserted space. If no glyph intersects the touch,
            // the method returns null and leaves cursorPos unchanged.
            cursorPos[0] = hitIndex + 1;
            text = buffer.toString();
        }

        return text;
    }

    /**
     * Delete the text underneath the area.
     */
    public String deleteTouched(RectF area, int[] cursorPos)
    {
        // Two hit lists are kept. charHits holds glyphs that pass the more-than-half-width test,
        // and xsectHits holds glyphs that touch the area at all. Hits in charHits are preferred.
        ArrayList<Integer> charHits = new ArrayList<Integer>();
        ArrayList<Integer> xsectHits = new ArrayList<Integer>();

        TextBuffer tb = activeLayer();

        Iterator<TextLine> iterator = tb.lines.iterator();

        int hitIndex = 0;

        while (iterator.hasNext())
        {
            TextLine line = iterator.next();
            for (int j = 0; j < line.segments.size(); j++)
            {
                Glyph glyph = line.segments.get(j);
                // A new copy of the bounds is made for each test, because both isMostlyOverlapping
                // and intersect change the rect they are given.
                RectF rect = new RectF(glyph.bounds);
                if (isMostlyOverlapping(rect, area) == true)
                {
                    charHits.add(Integer.valueOf(hitIndex));
                }

                rect = new RectF(glyph.bounds);
                if (rect.intersect(area) == true)
                {
                    xsectHits.add(Integer.valueOf(hitIndex));
                }
                hitIndex++;
            }
        }

        String text = null;

        // try to prefer single char hits

        if (charHits.size() > 0)
        {
            buffer.setLength(0);
            buffer.append(tb.getText());

            // Hits are deleted from the highest index down, so earlier indexes stay valid. If the
            // caller passed -1, the first deletion sets the caret and each further deletion moves
            // it back by one. Example: hits 3, 4, 5 give a caret of 5, then 4, then 3, so it ends
            // at the first deleted index.
            for (int i = charHits.size() - 1; i >= 0; i--)
            {
                if (charHits.get(i) < buffer.length()
                        && charHits.get(i) >= 0)
                {
                    buffer.deleteCharAt(charHits.get(i));
                    if (cursorPos[0] == -1)
                    {
                        cursorPos[0] = charHits.get(i);
                    }
                    else
                    {
                        cursorPos[0]--;
                    }
                }
            }

            // If none of the hits fell inside the text, this acts like backspace and removes the
            // last character. If the text is empty, the result is null.
            if (cursorPos[0] == -1)
            {
                // delete nothing from char list, just one from string
                buffer.setLength(0);
                buffer.append(tb.getText());
                if (buffer.length() > 0)
                {
                    buffer.setLength(buffer.length() - 1);
                    cursorPos[0] = buffer.length();
                    text = buffer.toString();
                }
            }
            else
            {
                text = buffer.toString();
            }
        }
        else if (xsectHits.size() > 0)
        {
            buffer.setLength(0);
            buffer.append(tb.getText());

            for (int i = xsectHits.size() - 1; i >= 0; i--)
            {
                if (xsectHits.get(i) < buffer.length()
                        && xsectHits.get(i) >= 0)
                {
                    buffer.deleteCharAt(xsectHits.get(i));
                    if (cursorPos[0] == -1)
                    {
                        cursorPos[0] = xsectHits.get(i);
                    }
                    else
                    {
                        cursorPos[0]--;
                    }
                }
            }
            text = buffer.toString();
        }
        else
        {
            // When the touch starts left of x = 0 and the caret is at 0, nothing is deleted. Any
            // other miss removes the last character, as backspace does.
            if (area.left < 0 && position == 0)
            {
                text = null;
            }
            else
            {
                buffer.setLength(0);
                buffer.append(tb.getText());
                if (buffer.length() > 0)
                {
                    buffer.setLength(buffer.length() - 1);
                    cursorPos[0] = buffer.length();
                    text = buffer.toString();
                }
            }
        }
        return text;
    }

    /**
     * Delete the text underneath the area; returns null if nothing was hit.
     */
    public String deleteHitCharStrict(RectF area, int[] cursorPos)
    {
        // Uses the same hit search and deletion as deleteTouched, but returns null instead of
        // falling back to backspace.
        ArrayList<Integer> charHits = new ArrayList<Integer>();
        ArrayList<Integer> xsectHits = new ArrayList<Integer>();

        TextBuffer tb = activeLayer();

        Iterator<TextLine> iterator = tb.lines.iterator();

        int hitIndex = 0;

        while (iterator.hasNext())
        {
            TextLine line = iterator.next();
            for (int j = 0; j < line.segments.size(); j++)
            {
                Glyph glyph = line.segments.get(j);
                RectF rect = new RectF(glyph.bounds);
                if (isMostlyOverlapping(rect, area) == true)
                {
                    charHits.add(Integer.valueOf(hitIndex));
                }

                rect = new RectF(glyph.bounds);
                if (rect.intersect(area) == true)
                {
                    xsectHits.add(Integer.valueOf(hitIndex));
                }
                hitIndex++;
            }
        }

        String text = null;

        // try to prefer single char hits

        if (charHits.size() > 0)
        {
            buffer.setLength(0);
            buffer.append(tb.getText());

            for (int i = charHits.size() - 1; i >= 0; i--)
            {
                if (charHits.get(i) < buffer.length()
                        && charHits.get(i) >= 0)
                {
                    buffer.deleteCharAt(charHits.get(i));
                    if (cursorPos[0] == -1)
                    {
                        cursorPos[0] = charHits.get(i);
                    }
                    else
                    {
                        cursorPos[0]--;
                    }
                }
            }

            // No close hit fell inside the text, so nothing was deleted and the method returns
            // null. deleteTouched would instead trim the last character here.
            if (cursorPos[0] == -1)
            {
                return null;
            }
            else
            {
                text = buffer.toString();
            }
        }
        else if (xsectHits.size() > 0)
        {
            buffer.setLength(0);
            buffer.append(tb.getText());

            for (int i = xsectHits.size() - 1; i >= 0; i--)
            {
                buffer.deleteCharAt(xsectHits.get(i));
                if (cursorPos[0] == -1)
                {
                    cursorPos[0] = xsectHits.get(i);
                }
                else
                {
                    cursorPos[0]--;
                }
            }
            text = buffer.toString();
        }
        else
        {
            return null;
        }

        return text;
    }

    /**
     * Deletes the first character whose glyph bounds overlap the given touch rect
     * and returns the resulting text.
     */
    public String findHitChar(RectF area, int[] cursorPos)
    {
        // Only the first glyph that intersects the area is used. The half-width rule and any later
        // glyphs are ignored.
        TextBuffer tb = activeLayer();

        Iterator<TextLine> iterator = tb.lines.iterator();

        int index = 0;
        int hitIndex = -1;

        while (iterator.hasNext())
        {
            TextLine line = iterator.next();
            for (int j = 0; j < line.segments.size(); j++)
            {
                Glyph glyph = line.segments.get(j);
                RectF rect = new RectF(glyph.bounds);
                if (rect.intersect(area) == true)
                {
                    hitIndex = index;
                    break;
                }
                index++;
            }
            if (hitIndex != -1)
            {
                break;
            }
        }

        String text = null;

        if (hitIndex != -1)
        {
            buffer.setLength(0);
            buffer.append(tb.getText());
            // The result is null if no glyph was hit or if the hit index lies outside the layer's
            // text. In that case cursorPos is left unchanged.
            if (hitIndex < buffer.length() && hitIndex >= 0)
            {
                buffer.deleteCharAt(hitIndex);
                cursorPos[0] = hitIndex;
                text = buffer.toString();
            }
        }

        return text;
    }

    /**
     * Splits the main text at the touched position into the composing and tail layers.
     */
    public boolean updateSplit(RectF area, int[] cursorPos)
    {
        // A touch whose top is above the vertical center of the main layer never splits the text,
        // and composing is turned off.
        if (area.top < mainLayer.bounds.centerY())
        {
            composing = false;
            return false;
        }

        float w = area.right - area.left;
        float barrier = w / 2;
        float center = area.left + barrier;

        RectF overlap = new RectF();

        TextBuffer tb = mainLayer;

        Iterator<TextLine> iterator = tb.lines.iterator();

        int index = 0;
        int hitIndex = -1;
        Glyph found = null;

        while (iterator.hasNext())
        {
            TextLine line = iterator.next();
            for (int j = 0; j < line.segments.size(); j++)
            {
                Glyph glyph = line.segments.get(j);
                overlap.set(glyph.bounds);
                if (overlap.intersect(area) == true)
                {
                    hitIndex = index;
                    found = glyph;
                    break;
                }
                index++;
            }
            if (hitIndex != -1)
            {
                break;
            }
        }

        if (found == null || hitIndex == -1)
        {
            composing = false;
            return false;
        }

        RectF glyph = found.bounds;

        float leftHalf = center - glyph.left;
        float rightHalf = glyph.right - center;

        // The side of the glyph is chosen the same way as in insertSpaceAt. The index moves past
        // the glyph when the touch center is in its right half.
        if (rightHalf <= leftHalf)
        {
            hitIndex++;
        }

        // cursorPos is written here before the range check, so it holds the index even when the
        // method returns false at the end of the text.
        cursorPos[0] = hitIndex;

        // A split happens only strictly inside the text. A touch after the last character ends
        // composing instead.
        if (hitIndex < mainLayer.getText().length())
        {
            // The compose layer gets the characters before the split. Example: main text "hello"
            // with split index 2 gives compose "he".
            composeLayer.setText(mainLayer.getText().subSequence(0, hitIndex).toString());
            composeLayer.applyFonts(0);
            composeLayer.layoutAll(paint, true);

            if (hitIndex < mainLayer.getText().length())
            {
                String text = mainLayer.getText().subSequence(hitIndex, mainLayer.getText().length()).toString();

                // The tail layer gets the rest of the text plus a trailing space, for example "llo
                // ". It is laid out without character points.
                tailLayer.setText(text + " ");
                tailLayer.applyFonts(0);

                tailLayer.layoutAll(paint, false);
            }

            if (config.hasCustomRank())
            {
                if (composeLayer.getText().length() > 0)
                {
                    PointF space =
                            new PointF(composeLayer.bounds.right, composeLayer.bounds.right
                                    + spaceWidth);
                    composeLayer.getPoints().add(space);
                }
            }

            cursor = cursorPos[0];

            // Composing is turned on only when the tail layer's string is non-empty. The return
            // value reports that state.
            String S = tailLayer.toString();
            int l = S.length();
            if (l > 0)
            {
                composing = true;
            }
            else
            {
                composing = false;
            }
        }
        else
        {
            composing = false;
            return false;
        }

        return composing;
    }

    /**
     * Delete spaces underneath the area, from top to bottom of the line rect.
     */
    public String deleteSpacesIn(RectF area, int[] cursorPos)
    {
        RectF bounds = mainLayer.bounds;

        // special case ignore y
        area.top = bounds.top;
        area.bottom = bounds.bottom;

        ArrayList<Integer> charHits = new ArrayList<Integer>();

        TextBuffer tb = mainLayer;

        Iterator<TextLine> iterator = tb.lines.iterator();

        int hitIndex = 0;

        while (iterator.hasNext())
        {
            TextLine line = iterator.next();
            for (int j = 0; j < line.segments.size(); j++)
            {
                Glyph glyph = line.segments.get(j);
                RectF rect = new RectF(glyph.bounds);
                // Any intersection counts here. There is no half-width test.
                if (rect.intersect(area) == true)
                {
                    charHits.add(Integer.valueOf(hitIndex));
                }
                hitIndex++;
            }
        }
        if (charHits.size() > 0)
        {
            buffer.setLength(0);
            buffer.append(mainLayer.getText());
            // Going from the highest index down, only hit characters that are spaces are removed.
            // The caret follows the same rule as in deleteTouched: it is set on the first removal
            // and moves back by one on each further removal.
            for (int i = charHits.size() - 1; i >= 0; i--)
            {
                if (buffer.charAt(charHits.get(i)) == ' ')
                {
                    if (cursorPos[0] == -1)
                    {
                        cursorPos[0] = charHits.get(i);
                    }
                    else
                    {
                        cursorPos[0]--;
                    }
                    buffer.deleteCharAt(charHits.get(i));
                }
            }
        }
        else
        {
            // If no glyph was hit, the method returns null. If glyphs were hit but none was a
            // space, it still returns the unchanged text and chooses a caret below.
            return null;
        }

        if (cursorPos[0] == -1)
        {
            // If a hit index equals the text length, the caret goes to the end of the text.
            if (charHits.contains(mainLayer.getText().length()))
            {
                cursorPos[0] = mainLayer.getText().length();
            }
            else if (charHits.size() > 1)
            {
                // Example: hits [2, 3, 4] give val = 1 + 1 = 2, so the caret is at 4. Hits [2, 3,
                // 4, 5] give val = 2, so the caret is also at 4.
                int mod = 0;
                if (charHits.size() % 2 == 1)
                {
                    mod = 1;
                }
                int val = charHits.size() / 2 + mod;
                // break out the middle
                cursorPos[0] = charHits.get(val);
            }
            else
            {
                cursorPos[0] = charHits.get(0);
            }
        }

        return buffer.toString();
    }

    /**
     * Commit line break
     */
    public String commitLineBreak(RectF area, int[] cursorPos, InputMethodService ims)
    {

        EditorInfo editorInfo = ims.getCurrentInputEditorInfo();
        // In a single-line editor, the composing text is finished and a real Enter key is sent.
        // The method returns an empty string.
        if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
        {
            // single line editor: send the enter key
            buffer.setLength(0);
            ims.getCurrentInputConnection().finishComposingText();
            ims.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
            return buffer.toString();
        }

        // The touch rect is narrowed to a one-pixel strip at its right edge. The break is placed
        // at the first glyph under that edge.
        area.left = area.right - 1;

        RectF overlap = new RectF();

        TextBuffer tb = mainLayer;

        Iterator<TextLine> iterator = tb.lines.iterator();

        int index = 0;
        int hitIndex = -1;
        Glyph found = null;

        while (iterator.hasNext())
        {
            TextLine line = iterator.next();
            for (int j = 0; j < line.segments.size(); j++)
            {
                Glyph glyph = line.segments.get(j);
                overlap.set(glyph.bounds);

                if (overlap.intersect(area) == true)
                {
                    hitIndex = index;
                    found = glyph;
                    break;
                }
                index++;
            }
            if (hitIndex != -1)
            {
                break;
            }
        }

        String text = null;

        if (found != null && hitIndex != -1)
        {
            buffer.setLength(0);
            // The text before the hit glyph is committed to the editor, followed by a newline.
            // commitText with value 1 puts the editor's cursor after the committed text.
            buffer.append(tb.getText().toString().substring(0, hitIndex));

            ims.getCurrentInputConnection().commitText(buffer.toString(), 1);
            ims.getCurrentInputConnection().commitText(String.valueOf('\n'), 1);

            buffer.setLength(0);
            // The remaining text, starting with the hit glyph, is returned for the layer. Example:
            // "hello world" with hit index 5 commits "hello" and a newline, returns " world", and
            // sets cursorPos to 6.
            buffer.append(tb.getText().toString().substring(hitIndex));
            cursorPos[0] = hitIndex + 1;
            text = buffer.toString();
        }
        else
        {
            // append
            buffer.setLength(0);
            ims.getCurrentInputConnection().finishComposingText();
            ims.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
            text = buffer.toString();
        }

        return text;
    }

    /**
     * Delete the text underneath the area, or append a space if nothing was hit.
     */
    public String deleteOrAppendSpace(RectF area, int[] cursorPos)
    {
        // Uses the same hit search and deletion as deleteHitCharStrict. The difference is that a
        // touch with no hit at all adds a space at the end.
        ArrayList<Integer> charHits = new ArrayList<Integer>();
        ArrayList<Integer> xsectHits = new ArrayList<Integer>();

        TextBuffer tb = activeLayer();

        Iterator<TextLine> iterator = tb.lines.iterator();

        int hitIndex = 0;

        while (iterator.hasNext())
        {
            TextLine line = iterator.next();
            for (int j = 0; j < line.segments.size(); j++)
            {
                Glyph glyph = line.segments.get(j);
                RectF rect = new RectF(glyph.bounds);
                if (isMostlyOverlapping(rect, area) == true)
                {
                    charHits.add(Integer.valueOf(hitIndex));
                }

                rect = new RectF(glyph.bounds);
                if (rect.intersect(area) == true)
                {
                    xsectHits.add(Integer.valueOf(hitIndex));
                }
                hitIndex++;
            }
        }

        String text = null;

        // try to prefer single char hits

        if (charHits.size() > 0)
        {
            buffer.setLength(0);
            buffer.append(tb.getText());

            for (int i = charHits.size() - 1; i >= 0; i--)
            {
                if (charHits.get(i) < buffer.length()
                        && charHits.get(i) >= 0)
                {
                    buffer.deleteCharAt(charHits.get(i));
                    if (cursorPos[0] == -1)
                    {
                        cursorPos[0] = charHits.get(i);
                    }
                    else
                    {
                        cursorPos[0]--;
                    }
                }
            }

            // Close hits were found, but none fell inside the text. Nothing is changed and the
            // method returns null.
            if (cursorPos[0] == -1)
            {
                return null;
            }
            else
            {
                text = buffer.toString();
            }
        }
        else if (xsectHits.size() > 0)
        {
            buffer.setLength(0);
            buffer.append(tb.getText());

            for (int i = xsectHits.size() - 1; i >= 0; i--)
            {
                buffer.deleteCharAt(xsectHits.get(i));
                if (cursorPos[0] == -1)
                {
                    cursorPos[0] = xsectHits.get(i);
                }
                else
                {
                    cursorPos[0]--;
                }
            }
            text = buffer.toString();
        }
        else
        {
            // Nothing was hit, so a space is added at the end and the caret is placed after it.
            buffer.setLength(0);
            buffer.append(tb.getText());
            // only hit string
            buffer.append(' ');
            cursorPos[0] = buffer.length();
            text = buffer.toString();
        }
        return text;
    }

    /**
     * Replaces the main text underneath the rect with the corrected word.
     */
    public String replaceAtRect(String corrected, RectF rect, int[] cursorPos,
                                boolean partialWord)
    {
        String text = null;
        // An "island" word is one whose rect starts right of the active layer's text, or one
        // entered when the raw text is empty. No text is replaced. Only the selection is placed at
        // the end of the main text, one character further when partialWord is set.
        if (getLayerRight() < rect.left || getRawString().length() <= 0) // island word
        {
            if (partialWord)
            {
                selStart = mainLayer.getText().length() + 1;
                selLength = corrected.length();
            }
            else
            {
                selStart = mainLayer.getText().length();
                selLength = corrected.length();
            }
            text = null;
            return text;
        }
        else if (rect.right < 0.0f)
        {
            selStart = 0;
            selLength = corrected.length();
            text = null;
            return text;
        }

        ArrayList<Integer> charHits = new ArrayList<Integer>();
        ArrayList<Integer> xsectHits = new ArrayList<Integer>();

        Iterator<TextLine> iterator;
        iterator = mainLayer.lines.iterator();

        int hitIndex = 0;

        while (iterator.hasNext())
        {
            TextLine line = iterator.next();
            for (int j = 0; j < line.segments.size(); j++)
            {
                Glyph glyph = line.segments.get(j);
                RectF glyphRect = new RectF(glyph.bounds);
                if (isMostlyOverlapping(glyphRect, rect) == true)
                {
                    charHits.add(Integer.valueOf(hitIndex));
                }

                glyphRect = new RectF(glyph.bounds);
                if (glyphRect.intersect(rect) == true)
                {
                    xsectHits.add(Integer.valueOf(hitIndex));
                }
                hitIndex++;
            }
        }

        // The span from the first close hit to the last close hit is replaced by the corrected
        // word. Example: "helo world" with hits 0..3 and corrected "hello" gives "hello world",
        // with selStart 0, selLength 5, and caret and position 5.
        if (charHits.size() > 0)
        {
            int firstHit = charHits.get(0);
            int lastCharHit = charHits.get(charHits.size() - 1);

            buffer.setLength(0);
            buffer.append(mainLayer.getText().toString().subSequence(0, firstHit));
            buffer.append(corrected);

            // The text after the last hit is appended only if any characters remain past it.
            if (mainLayer.getText().length() > lastCharHit + 1)
            {
                buffer.append(mainLayer.getText().toString().substring(lastCharHit + 1));
            }

            selStart = firstHit;
            selLength = corrected.length();
            // can only set cursor to beginning of spell-corrected word
            cursorPos[0] = firstHit + corrected.length();
            text = buffer.toString();
            position = cursorPos[0];
        }
        else if (xsectHits.size() == 2) // left edge of end 'char' point
        {
            int hit = xsectHits.get(1);

            buffer.setLength(0);
            buffer.append(mainLayer.getText().toString().subSequence(0, hit));
            buffer.append(corrected);

            // substring past beginning of point char
            if (mainLayer.getText().length() > hit)
            {
                buffer.append(mainLayer.getText().toString().substring(hit));
            }

            selStart = hit;
            selLength = corrected.length();
            // can only set cursor to beginning of spell-corrected word
            cursorPos[0] = hit + corrected.length();
            text = buffer.toString();
            position = cursorPos[0];
        }
        // Any other hit pattern returns null and leaves the selection as it was.
        return text;
    }

    /**
     * Ignore chars from raw text.
     */
    public void skipRaw(int howMany)
    {
        // howMany must not exceed the length of the raw string, because substring would throw. The
        // main (or password) layer and the shadow are replaced by the raw text without its first
        // howMany characters.
        adjustStart(howMany);
        appendToActive(getRawString().substring(howMany));
    }

    /**
     * Strip off trailing composing string.
     */
    public void removeComposingSuffix()
    {
        if (composing && composingText != null)
        {
            String str = composeLayer.toString();
            // The last composingText.length() characters are removed from the compose layer.
            // Example: compose "hello wor" with composingText " wor" gives "hello".
            int index = str.length() - composingText.length();
            str = str.substring(0, index);
            composeLayer.setText(str);
            composeLayer.applyFonts(0);
            // The main (or password) layer and the shadow are rebuilt as compose text plus tail
            // text.
            appendToActive(composeLayer.toString() + tailLayer.toString());
            cursor = composeLayer.toString().length();
            // Clearing this field makes a second call do nothing until insertText runs again.
            composingText = null;
        }
    }

    /**
     * Select the string leading up to position.
     */
    public int selectTo(int where)
    {
        TextBuffer tb = activeLayer();
        // The offset is looked up in the active layer with mode 0, and the result is then applied
        // to the shadow with mode 1. findPosition does the reverse, going from the shadow to the
        // main layer.
        position = tb.findOffset(where, 0);
        shadowLayer.findOffset(position, 1);
        anchor = where;
        return position;
    }

    /**
     * Simulate delete last char.
     */
    public void deleteLastChar()
    {
        // The position is one less than the compose length, so an empty compose layer gives -1.
        // The same index is applied to the compose, main and shadow layers.
        position = composeLayer.toString().length() - 1;
        composeLayer.findOffset(position, 1);

        mainLayer.findOffset(position, 1);
        shadowLayer.findOffset(position, 1);

        // The anchor takes the main layer's scroll offset, not a character index.
        anchor = mainLayer.getScrollX();
    }

    /**
     * Simulate delete forward.
     */
    public void deleteForward(int where)
    {
        position = activeLayer().findOffset(where, 1);
        shadowLayer.findOffset(where, 1);
        anchor = activeLayer().getScrollX();
    }

    /**
     * Set input type flags.
     */
    public void setFlags(int inputType)
    {
        this.flags = inputType;
    }

    /**
     * Set anchor location.
     */
    public void setAnchor(int where)
    {
        anchor = where;
    }

    /**
     * Set paint object to use
     */
    public void setPaint(Paint paint)
    {
        this.paint = paint;
        // spaceWidth is recomputed every time the paint changes, because custom-rank layouts
        // depend on it.
        spaceWidth = measureSpace(paint);
    }

    /**
     * Set boundaries.
     */
    public void setBounds(Rect bounds)
    {
        // Only the vertical bounds are copied. Left and right come from layout.
        if (mainLayer != null)
        {
            mainLayer.bounds.top = bounds.top;
            mainLayer.bounds.bottom = bounds.bottom;
        }
    }

    /**
     * Move characters to correspond with raw text.
     */
    public int findPosition(int where)
    {
        position = shadowLayer.findOffset(where, 0);
        mainLayer.findOffset(position, 1);
        anchor = where;
        return position;
    }

    public void resetComposing(boolean arg)
    {
        // Only the flag is cleared. The compose and tail layers keep their text, unlike in
        // clearComposing.
        composing = false;
    }

    /**
     * Insert at character position.
     */
    public void insertAt(String chr, int pos)
    {
        // While composing, the active layer is the compose layer, so the shadow afterwards holds
        // only the compose text.
        TextBuffer dest = activeLayer();
        dest.setCharAt(chr, pos);
        // The layer that received the char is laid out again. The shadow is rebuilt from the
        // active text.
        dest.layoutAll(paint, true);
        shadowLayer.setText(activeLayer().toString());
        shadowLayer.layoutAll(altPaint, false);
    }

    /**
     * Set paint for numeric alt layer.
     */
    public void setAltPaint(Paint paint)
    {
        this.altPaint = paint;
    }

    /**
     * Add text to the layer.
     */
    public void appendToActive(String text)
    {
        // The compose layer is never used here. The target is the password layer in password mode
        // and the main layer otherwise.
        TextBuffer dest = null;
        if (KeyboardTypeDetector.isPasswordMode())
        {
            dest = altLayer;
        }
        else
        {
            dest = mainLayer;
        }
        // setText replaces the layer's whole text, so the full new text must be passed in, not
        // just the added part.
        dest.setText(text);
        dest.applyFonts(0);
        dest.layoutAll(paint, true);

        if (config.hasCustomRank())
        {
            if (dest.getText().length() > 0)
            {
                PointF space =
                        new PointF(dest.bounds.right, dest.bounds.right + spaceWidth);
                dest.getPoints().add(space);
            }
        }

        // The shadow is set to the same raw text, keeping getRawString equal to what was shown.
        shadowLayer.setText(text);
        shadowLayer.layoutAll(altPaint, false);
    }

    /**
     * Add text to the layer.
     */
    public void appendToMain(String text)
    {
        // The old length marks where the new characters start, so fonts are applied only to them.
        int fontChange = mainLayer.getText().length();
        mainLayer.appendText(text);
        mainLayer.applyFonts(fontChange);
        mainLayer.layoutAll(paint, true);

        if (config.hasCustomRank())
        {
            if (mainLayer.getText().length() > 0)
            {
                PointF space =
                        new PointF(mainLayer.bounds.right, mainLayer.bounds.right + spaceWidth);
                mainLayer.getPoints().add(space);
            }
        }

        shadowLayer.appendText(text);
        shadowLayer.layoutAll(altPaint, false);
    }

    /**
     * Clear all
     */
    public void clearAll()
    {
        // The compose and tail layers and the composing flag are left untouched. Use
        // clearComposing for those.
        if (mainLayer != null)
        {
            mainLayer.reset();
        }
        if (shadowLayer != null)
        {
            shadowLayer.reset();
        }
        if (altLayer != null)
        {
            altLayer.reset();
        }
    }

    /**
     * Clear compose
     */
    public void clearComposing()
    {
        if (composeLayer != null && tailLayer != null)
        {
            composeLayer.reset();
            tailLayer.reset();
        }
        composing = false;
    }

    /**
     * Shift the selection start back by the given count.
     */
    public void adjustStart(int howMany)
    {
        // No range check is done. A result of exactly -1 reads as no selection to
        // getSelectionRect.
        selStart -= howMany;
    }

    /**
     * Return the rect bounding the specified glyph
     */
    public RectF getRectAt(int charIndex)
    {
        return activeLayer().getBounds(charIndex);
    }

    /**
     * Return the index of the char underneath x
     */
    public int getCharIndexAt(int x)
    {
        return activeLayer().indexAt(x);
    }

    /**
     * Get input type flags
     */
    public int getFlags()
    {
        return flags;
    }

    /**
     * Return the raw text buffer.
     */
    public SpannableStringBuilder getRawText()
    {
        return shadowLayer.getText();
    }

    /**
     * Return the raw text as a string.
     */
    public String getRawString()
    {
        String str = null;
        str = shadowLayer.toString();
        return str;
    }

    /**
     * Return current cursor position.
     */
    public int getCursor()
    {
        // Returns position, which is separate from the saved cursor returned by getSavedCursor.
        return position;
    }

    /**
     * Return current cursor anchor position
     */
    public int getAnchor()
    {
        return anchor;
    }

    /**
     * Get rect of live text at position.
     */
    public RectF getCursorRect()
    {
        return activeLayer().getBounds(position);
    }

    /*
     * Return the right edge of the text currently in the layer
     */
    public float getLayerRight()
    {
        // Returns 0 when the active layer has no bounds. replaceAtRect compares this against a
        // word's rect to detect island words.
        float right = 0;
        TextBuffer tb = activeLayer();
        if (tb != null)
        {
            if (tb.bounds != null)
            {
                return tb.bounds.right;
            }
        }
        return right;
    }

    public float getSpaceWidth()
    {
        return spaceWidth;
    }


    public SpannableStringBuilder getMainText()
    {
        // Reads the active layer, so it returns compose or password text while those modes are on.
        return activeLayer().getBlankText();
    }

    public SpannableStringBuilder getActiveText()
    {
        return activeLayer().getText();
    }

    public int getSavedCursor()
    {
        return cursor;
    }

    public SpannableStringBuilder getTailText()
    {
        return tailLayer.getText();
    }

    public RectF getSelectionRect()
    {
        RectF res = new RectF();

        // The bounds of the main-layer glyphs whose index falls in the range selStart to selStart
        // + selLength are merged. If none are in range, the result stays an empty rect at (0, 0).
        // The selection is then cleared, so the next call returns null.
        if (selStart != -1 && selLength != -1)
        {
            Iterator<TextLine> iterator = mainLayer.lines.iterator();

            int index = 0;

            while (iterator.hasNext())
            {
                TextLine line = iterator.next();
                for (int j = 0; j < line.segments.size(); j++)
                {
                    Glyph seg = line.segments.get(j);
                    if (index >= selStart && index < selStart + selLength)
                    {
                        res.union(seg.bounds);
                    }
                    index++;
                }
            }
            selStart = -1;
            selLength = -1;
        }
        else
        {
            res = null;
        }
        return res;
    }


    public RectF getRawRect()
    {
        // Measured in the shadow layer at the current position.
        return shadowLayer.getBounds(position);
    }

    public float getRawRight()
    {
        // Returns 0 when the shadow layer has no bounds.
        float right = 0;
        TextBuffer tb = shadowLayer;
        if (tb != null)
        {
            if (tb.bounds != null)
            {
                return tb.bounds.right;
            }
        }
        return right;
    }
}
