/*
 * Builds every path from the app's private files folder, so each is per app and per user; nothing
 * here creates a folder.
 */
package storage.paths;

import android.content.Context;

/**
 * Folders shared by the recognition engine and the language data downloads. Each path has no
 * trailing '/'.
 */
public class StoragePaths {

    /** The app's native library folder; where the package manager names none, the app's lib. */
    public static String getNativeLibraryPath(Context context) {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        // The fallback is the lib folder beside files, in the app's data folder.
        return dir != null ? dir : context.getFilesDir().getParent() + "/lib";
    }

    /** The recognizer data bundled with the app, copied out of the assets. */
    public static String getHdicPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/hdic";
    }

    /** The downloaded language data. */
    public static String getDatabasesPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/databases";
    }
}
