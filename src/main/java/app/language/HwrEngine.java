/*
 * Wraps the DHWR native handwriting recognizer as a lazily created, process-wide singleton. The
 * constructor runs initEngine once to register native paths and create the ink buffer. Callers
 * then feed strokes through addPoint and endStroke, and choose a recognition setting with one of
 * the apply methods. After that they call recognize for a single gesture code or
 * recognizeCandidates for text alternatives. The recognition Result buffer and the candidate list
 * are reused across calls.
 */
package app.language;

import android.content.Context;
import android.util.Log;

import app.language.LanguageConfig.LanguageEntry;
import com.cylazo.service.hwr.common.DHWR;
import com.cylazo.service.hwr.common.DHWR.Result;
import com.cylazo.service.hwr.common.DHWR.Setting;
import com.cylazo.service.hwr.common.OnConnectionChangedListener;

import ime.input.KeyboardTypeDetector;
import storage.paths.StoragePaths;

import java.util.ArrayList;

public class HwrEngine {

    /**
     * Created on first getInstance call and never replaced; initEngine only receives the
     * application context, so no Activity is kept alive through it.
     */
    private static HwrEngine instance;

    /**
     * The same list object is cleared and refilled by recognizeCandidates and handed out by
     * getCandidates, so a caller holding it sees each new recognition.
     */
    private ArrayList<String> candidates = new ArrayList<String>();
    /**
     * Reusable output buffer for DHWR.Recognize; it is cleared before every recognition rather
     * than reallocated.
     */
    private DHWR.Result result = new DHWR.Result();
    /**
     * Accumulates the points and stroke ends of the current drawing until clearInk empties it.
     */
    private DHWR.Ink ink;
    /**
     * Each Setting below is built on first use and then reused; only modeSetting and
     * numericSetting have their language entry rebuilt on each apply call.
     */
    private DHWR.Setting modeSetting;
    private DHWR.Setting numericSetting;
    private LanguageEntry currentLanguage;
    private Setting passwordSetting;
    private Setting gestureSetting;
    private boolean enabled = true;

    public static HwrEngine getInstance(Context context) {
        if (instance == null) {
            instance = new HwrEngine(context.getApplicationContext());
        }
        return instance;
    }

    private HwrEngine(Context context) {
        initEngine(context);
    }

    private void flattenResult(Result res, ArrayList<String> output) {
        // Stays -1 when the lines hold no blocks; the merge loop below then runs zero times.
        int minNumCand = -1;
        final int numLines = res.size();

        if (numLines > 0) {
            for (int l = 0; l < numLines; l++) {
                DHWR.Line line = res.get(l);
                int numBlocks = line.size();
                for (int b = 0; b < numBlocks; b++) {
                    DHWR.Block block = line.get(b);
                    if (minNumCand == -1) {
                        minNumCand = block.candidates.size();
                    } else {
                        if (minNumCand > block.candidates.size()) {
                            minNumCand = block.candidates.size();
                        }
                    }
                }
            }

            StringBuilder str = new StringBuilder();

            // merge results into display string
            for (int c = 0; c < minNumCand; c++) {
                for (int l = 0; l < numLines; l++) {
                    DHWR.Line line = res.get(l);
                    int numBlocks = line.size();
                    for (int b = 0; b < numBlocks; b++) {
                        DHWR.Block block = line.get(b);
                        str.append(block.candidates.get(c));
                        if (b != numBlocks - 1) {
                            str.append(' ');
                        }
                    }
                    if (l != numLines - 1) {
                        str.append('\n');
                    }
                }
                // output is cleared before this call, so inserting at index c appends the ranks in
                // order.
                output.add(c, str.toString());
                str.setLength(0);
            }
        }
    }

    /**
     * Gesture recognition uses a fixed single-candidate setting with language slot 0 and only the
     * gesture data type. It is pushed to the engine on every call, so the next recognition runs
     * against it.
     */
    private boolean applyGestureAttribute() {
        if (gestureSetting == null) {
            gestureSetting = new DHWR.Setting();
            gestureSetting.SetCandidateSize(1);
            gestureSetting.SetMode(0);
            gestureSetting.AddLanguage(0, DHWR.DTYPE_GESTURE);
        }

        int ret = DHWR.SetAttribute(gestureSetting.GetHandle());
        if (ret != 0) {
            Log.e("HWR_IME", "setGestureAttribute DHWR setAttribute : " + ret);
            return false;
        }

        return true;
    }

    // ---- PUBLIC API -----------------------------------------------

    public void clearCandidates() {
        candidates.clear();
    }

    /**
     * The ink is created lazily in case clearInk or initEngine has not run yet; a failed AddPoint
     * is only logged, and the point is lost.
     */
    public void addPoint(short x, short y) {
        if (ink == null) {
            ink = new DHWR.Ink();
        }
        if (!ink.AddPoint(x, y)) {
            Log.e("HWR_IME", "DHWR addPoint failed");
        }
    }

    /**
     * True for exactly the eight gesture codes listed, which lets callers filter the value
     * returned by recognize.
     */
    public boolean isSupportedType(int type) {
        switch (type) {
            case DHWR.GESTURE_LTOR:
            case DHWR.GESTURE_RTOL:
            case DHWR.GESTURE_DELETE:
            case DHWR.GESTURE_BLACK:
            case DHWR.GESTURE_ENTER:
            case DHWR.GESTURE_MERGE:
            case DHWR.GESTURE_AWAY:
            case DHWR.GESTURE_INSERT:
                return true;
            default:
                return false;
        }
    }

    public void connectServer() {
        DHWR.ConnectServer();
    }

    /**
     * SetParam is called before Create, and the resource paths are set after it. A nonzero Create
     * result is only logged, and the path setup still runs. Calling this again replaces the ink
     * with an empty one.
     */
    public void initEngine(Context context) {
        final byte activationData[] = new byte[8];
        activationData[0] = 1;
        DHWR.SetParam(0, activationData);

        int ret = DHWR.Create(StoragePaths.getNativeLibraryPath(context)
                + "/libdhwr-license.so");
        if (ret != 0) {
            Log.e("HWR_IME", "DHWR Create: " + ret);
        }

        DHWR.SetExternalLibraryPath(StoragePaths
                .getNativeLibraryPath(context).toCharArray());
        DHWR.SetExternalResourcePath(StoragePaths.getHdicPath(context).toCharArray());
        DHWR.SetUseDownloadResourcePath(true);
        DHWR.SetExtendExternalResourcePath(StoragePaths.getDatabasesPath(context).toCharArray());

        ink = new DHWR.Ink();
    }

    public void disconnectServer() {
        DHWR.DisConnectServer();
    }

    /**
     * Without an ink there is no stroke to end, so the call is ignored.
     */
    public void endStroke() {
        if (ink == null) {
            return;
        }
        if (!ink.EndStroke()) {
            Log.e("HWR_IME", "DHWR endStroke failed");
        }
    }

    /**
     * Returns the first character of the top candidate of the first block as an int. It returns 0
     * when recognition is disabled, the gesture setting is rejected, or Recognize fails.
     */
    public int recognize() {
        if (!enabled) {
            return 0;
        }

        if (result == null) {
            result = new Result();
        }
        result.clear();

        boolean ok = applyGestureAttribute();
        if (ok) {
            if (DHWR.Recognize(ink, result) == 0) {
                DHWR.Block block = result.get(0).get(0);
                return block.candidates.get(0).charAt(0);
            }
        }

        return 0;
    }

    public ArrayList<String> getCandidates() {
        return candidates;
    }

    // Get HWR data version
    public String getVersion() {
        final char ver[] = new char[10];
        DHWR.GetHDBBaseVersion(ver);
        int cnt = 0;
        while (ver[cnt] != 0) {
            cnt++;
        }
        return String.valueOf(ver, 0, cnt);
    }

    public void clearInk() {
        if (ink == null) {
            ink = new DHWR.Ink();
        }
        ink.Clear();
    }

    /**
     * Sets no attribute itself, so it runs with whichever Setting was last passed to SetAttribute,
     * for example via applyLanguageAttribute. It returns the native status, and candidates is left
     * empty unless that status is 0.
     */
    public int recognizeCandidates() {
        if (result == null) {
            result = new Result();
        }
        result.clear();
        int ret = DHWR.Recognize(ink, result);
        candidates.clear();
        if (ret == 0) {
            // A clone of the Result is flattened, so the shared buffer can be cleared on the next
            // call without touching the strings being built.
            flattenResult((DHWR.Result) result.clone(), candidates);
        }
        return ret;
    }

    /**
     * Needs setCurrentLanguage to have been called first, because currentLanguage is dereferenced
     * without a check. The language list is cleared before adding, so exactly one language entry
     * is sent each time.
     */
    public boolean applyLanguageAttribute() {
        if (modeSetting == null) {
            modeSetting = new DHWR.Setting();
            modeSetting.SetCandidateSize(10);
        }
        modeSetting.ClearLanguage();
        modeSetting.SetMode(currentLanguage.priority);
        modeSetting.AddLanguage(currentLanguage.layoutId, currentLanguage.dataTypes);
        int ret = DHWR.SetAttribute(modeSetting.GetHandle());
        if (ret != 0) {
            Log.e("HWR_IME", "setAttribute DHWR setAttribute : " + ret);
            return false;
        }
        return true;
    }

    public void setEnginePriority(int enginePriority) {
        DHWR.SetEnginePriority(enginePriority);
    }

    public void setCurrentLanguage(LanguageEntry language) {
        this.currentLanguage = language;
    }

    /**
     * Restricts recognition to numbers and signs for the current language's layout, plus the user
     * character set taken from the keyboard's current symbol set. Like applyLanguageAttribute, it
     * needs currentLanguage to be set.
     */
    public boolean applyNumericAttribute() {
        if (numericSetting == null) {
            numericSetting = new DHWR.Setting();
            numericSetting.SetCandidateSize(10);
        }
        numericSetting.ClearLanguage();
        numericSetting.SetMode(currentLanguage.priority);
        numericSetting.AddLanguage(currentLanguage.layoutId, DHWR.DTYPE_NUMERIC
                | DHWR.DTYPE_SIGN);

        final String symbolSet = KeyboardTypeDetector.getSymbolSet();
        numericSetting.SetUserCharSet(symbolSet.toCharArray());

        int ret = DHWR.SetAttribute(numericSetting.GetHandle());
        if (ret != 0) {
            Log.e("HWR_IME", "setNumericAttribute DHWR setAttribute : " + ret);
            return false;
        }
        return true;
    }

    public void setConnectionListener(OnConnectionChangedListener listener) {
        DHWR.SetConnectionChangedListener(listener);
    }

    /**
     * Password input mixes both letter cases, digits and signs for language slot 0, independent of
     * currentLanguage. The setting is built once and then reused unchanged.
     */
    public boolean applyPasswordAttribute() {
        if (passwordSetting == null) {
            passwordSetting = new Setting();
            passwordSetting.SetCandidateSize(10);
            passwordSetting.SetMode(0);
            passwordSetting.AddLanguage(0, DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE
                    | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN);
        }
        int ret = DHWR.SetAttribute(passwordSetting.GetHandle());
        if (ret != 0) {
            Log.e("HWR_IME", "setPasswordAttribute DHWR setAttribute : " + ret);
            return false;
        }
        return true;
    }
}
