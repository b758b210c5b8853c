/*
 * Robolectric tests of SDHWR wrapped around an MDHWR with no server session, showing how the
 * engine priority picks which engine answers. setUp builds one settings object (three candidates,
 * multi-character mode, English lowercase), applies it, and draws a single near-vertical stroke.
 * Each test then switches the priority and checks the recognition codes and results or the
 * language list.
 */
package com.cylazo.service.hwr.serverbased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylazo.service.hwr.common.HWR;
import com.cylazo.service.hwr.mobile.MDHWR;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SDHWR's choice of engine without a server session, over the native engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SDHWRTest {
    private SDHWR engine;
    private long ink;

    @Before
    public void setUp() {
        engine = new SDHWR(new MDHWR(null), "test");
        long setting = engine.createSettingObject();
        engine.setCandidateSize(setting, 3);
        engine.setRecognitionMode(setting, HWR.MULTICHAR);
        engine.addLanguage(setting, HWR.DLANG_ENGLISH, HWR.DTYPE_LOWERCASE);
        // setAttribute applies the settings object and must return 0 before any ink is recognized.
        assertEquals(0, engine.setAttribute(setting));
        ink = engine.createInkObject();
        // A stroke from (10, 10) to (11, 60), closed with endStroke so it counts as one finished
        // stroke.
        engine.addPoint(ink, 10, 10);
        engine.addPoint(ink, 11, 60);
        engine.endStroke(ink);
    }

    @Test
    public void priorityDecidesTheEngineAndTheFallback() {
        HWR.Result result = new HWR.Result();
        engine.setEnginePriority(0);
        // Priority 0 gives ERR_INVALID_INSTANCE; priorities 1 and 3 return 0, and at 1 the first
        // candidate of the first line's first block is "l".
        assertEquals(HWR.ERR_INVALID_INSTANCE, engine.recognize(ink, result));
        engine.setEnginePriority(1);
        assertEquals(0, engine.recognize(ink, result));
        assertEquals("l", result.get(0).get(0).candidates.get(0));
        engine.setEnginePriority(3);
        assertEquals(0, engine.recognize(ink, result));

        // Priority 2 succeeds while ink is present, but once the ink is cleared it returns
        // ERR_SERVER_FAIL rather than an empty success.
        engine.setEnginePriority(2);
        assertEquals(0, engine.recognize(ink, result));
        engine.inkClear(ink);
        assertEquals(HWR.ERR_SERVER_FAIL, engine.recognize(ink, result));
    }

    @Test
    public void languageListsMergeWithoutDuplicates() throws Exception {
        // A folder with two .hdb files and one other file: only the two .hdb names may appear in
        // the comma-separated list.
        File dir = Files.createTempDirectory("hdb").toFile();
        new File(dir, "en_US.hdb").createNewFile();
        new File(dir, "ko_KR.hdb").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        engine.setExtendExternalResourcePath(dir.getPath().toCharArray());

        engine.setEnginePriority(3);
        String mobile = engine.availableLanguageList();
        assertEquals(2, mobile.split(",").length);
        assertTrue(mobile.contains("en_US") && mobile.contains("ko_KR"));
        // Priority 1 reports the same list as priority 3, and priority 0 reports an empty string.
        engine.setEnginePriority(1);
        assertEquals(mobile, engine.availableLanguageList());
        engine.setEnginePriority(0);
        assertEquals("", engine.availableLanguageList());
    }
}
