/*
 * copyAssets lists the assets folder, makes the target folder and copies each listed file that is
 * not there yet, so a second run fills in only the missing names. isLargeScreen stands apart from
 * the copying and reads only the configuration. The two flags are plain statics, so every new
 * process starts with both false.
 */
package app.dict;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import storage.paths.StoragePaths;

/**
 * Copies the recognizer data bundled in the assets' "hdic" folder to StoragePaths.getHdicPath.
 * Also holds the in-memory consent flags: copied is set once the terms of service are accepted,
 * enabled once the notice is acknowledged.
 */
public class DictionaryExtractor {

    private static final String ASSET_DIR = "hdic";

    /**
     * Kept only in memory; nothing here stores them or reads them back.
     */
    public static boolean copied = false;
    public static boolean enabled = false;

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size bits are masked out of screenLayout first, so both LARGE and XLARGE screens
        // pass.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Copies the files that are not there yet; failures are logged, never thrown. */
    public static void copyAssets(Context context) {
        try {
            AssetManager assets = context.getAssets();
            String[] names = assets.list(ASSET_DIR);
            File dir = new File(StoragePaths.getHdicPath(context));
            // The folder is made before the null check, so it exists even when the listing gives
            // nothing.
            dir.mkdirs();
            if (names == null) {
                return;
            }
            for (String name : names) {
                File target = new File(dir, name);
                // An existing file is kept as it is, whatever it holds, and only absent names are
                // copied.
                if (target.exists()) {
                    continue;
                }
                try (InputStream in = assets.open(ASSET_DIR + "/" + name)) {
                    FileUtils.copyToFile(in, target);
                }
            }
        } catch (Exception e) {
            // One failure ends the whole loop; files copied before it stay in place.
            Log.e("DictionaryExtractor", "copying the bundled data failed", e);
        }
    }
}
