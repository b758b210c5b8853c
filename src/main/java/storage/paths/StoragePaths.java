package storage.paths;

import android.content.Context;

/**
 * Folders shared by the recognition engine and the language data downloads. Each path has no
 * trailing '/'.
 */
public class StoragePaths {

    public static String getNativeLibraryPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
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
