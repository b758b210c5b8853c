/*
 * A text span that forces one typeface and one text size on the paint, both when the text is
 * measured and when it is drawn, so layout and drawing agree. If the paint's earlier typeface had
 * bold or italic that the new typeface lacks, the span imitates it with fake bold or a skew.
 */
package com.cylazo.hwr.view.slidinghwr.data;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    private final float textSize;

	public CustomTypefaceSpan(String family, Typeface type, float size) {
		super(family);
        typeface = type;
        textSize = size;
    }

    private static void applyTypeface(Paint paint, Typeface tf, float size) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        // These are the style bits the old typeface had and the new one lacks. For example, an old
        // BOLD_ITALIC (3) with a new BOLD (1) gives 3 & ~1 = 2, so only italic is imitated, with a
        // -0.25 skew.
        int fakeStyle = oldStyle & ~tf.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
        paint.setTextSize(size);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface, textSize);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface, textSize);
    }
}
