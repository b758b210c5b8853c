/*
 * Drives HwrEngine as the keyboard does: points go in as shorts, each stroke ends with endStroke,
 * an attribute is applied, then recognition runs. The engine is a process singleton shared by the
 * tests, so setUp clears its ink before each one.
 */
package app.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recognition through HwrEngine, DHWR, SDHWR and MDHWR on the native engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HwrEngineTest {
    private HwrEngine engine;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        engine = HwrEngine.getInstance(context);
        // Ink left over from an earlier test would join this test's strokes.
        engine.clearInk();
    }

    private void stroke(int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            // Coordinates are narrowed to short, the type addPoint takes.
            engine.addPoint((short) xy[i], (short) xy[i + 1]);
        }
        engine.endStroke();
    }

    private void circle(int cx, int cy, int r) {
        // 19 points at 20 degree steps from 0 to 360, so the last point repeats the first and the
        // loop closes.
        for (int a = 0; a <= 360; a += 20) {
            engine.addPoint((short) (cx + r * Math.cos(Math.toRadians(a))), (short) (cy + r * Math.sin(Math.toRadians(a))));
        }
        engine.endStroke();
    }

    @Test
    public void recognizesStrokeGroupsIntoCandidates() {
        engine.setCurrentLanguage(LanguageConfig.getInstance(context).englishUs);
        // A near-vertical line, a circle beside it, then a wide gap before a second line: the top
        // candidate "lo l" carries the space that the gap makes.
        stroke(100, 20, 101, 60, 100, 100);
        circle(150, 80, 20);
        stroke(400, 20, 401, 60, 400, 100);

        // The attribute is applied before recognizing; 0 is the expected result of
        // recognizeCandidates, and exactly ten candidates come back.
        assertTrue(engine.applyLanguageAttribute());
        assertEquals(0, engine.recognizeCandidates());
        ArrayList candidates = engine.getCandidates();
        assertEquals(10, candidates.size());
        assertEquals("lo l", candidates.get(0));
    }

    @Test
    public void numericAttributeKeepsToDigitsAndTheFieldsSymbols() {
        engine.setCurrentLanguage(LanguageConfig.getInstance(context).englishUs);
        circle(100, 60, 30);
        // Under the numeric attribute the same loop reads as the digit zero, and every candidate
        // must begin with a digit.
        assertTrue(engine.applyNumericAttribute());
        assertEquals(0, engine.recognizeCandidates());
        ArrayList candidates = engine.getCandidates();
        assertEquals("0", candidates.get(0));
        for (Object candidate : candidates) {
            assertTrue(candidate + " is a digit", Character.isDigit(((String) candidate).charAt(0)));
        }
    }

    @Test
    public void simpleStrokesAreGestures() {
        stroke(20, 50, 120, 52, 220, 50);
        // Bare recognize gives a gesture code: a left-to-right line gives 1 and the reverse line
        // gives 2; a 2 px bend keeps each line nearly straight.
        assertEquals(1, engine.recognize());
        engine.clearInk();
        stroke(220, 50, 120, 52, 20, 50);
        assertEquals(2, engine.recognize());
        engine.clearInk();
        circle(100, 60, 30);
        // A circle is not a gesture, so isSupportedType rejects its code.
        assertFalse(engine.isSupportedType(engine.recognize()));
    }
}
