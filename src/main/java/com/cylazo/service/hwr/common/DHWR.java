/*
 * Every static method and every Ink or Setting object forwards to one engine, which engine() makes
 * on first use and keeps for the life of the process. Ink and Setting each take a native handle
 * from that engine when they are constructed and pass it back with each call. A caller therefore
 * builds a Setting, adds its languages and mode, hands its handle to SetAttribute, then fills an
 * Ink with points and EndStroke calls and passes it to Recognize.
 */
package com.cylazo.service.hwr.common;

/**
 * Static facade over the one process-wide engine, the server engine of EngineFactory (server
 * recognition with the on-device engine under it). The engine is created on first use.
 * Line, Block and the DTYPE_ constants are HWR's, reached through this class.
 */
public abstract class DHWR extends HWR {

    /**
     * Shared by all callers; only engine() writes it, and only under the class lock.
     */
    private static HWR engine;

    /**
     * The class is abstract and its constructor private, so it is never instantiated; only its
     * nested classes are.
     */
    private DHWR() {
    }

    /**
     * synchronized, so two threads arriving on first use cannot create two engines.
     */
    private static synchronized HWR engine() {
        if (engine == null) {
            // EngineFactory.newServerCreate picks the server engine; once set, this field is never
            // replaced.
            engine = EngineFactory.createEngine(EngineFactory.newServerCreate);
        }
        return engine;
    }

    /**
     * Adds nothing to HWR.Result; the fixed serialVersionUID keeps its serialized form stable.
     */
    public static class Result extends HWR.Result {
        private static final long serialVersionUID = 4386130719470214718L;
    }

    public static class Ink {
        /**
         * The handle is taken when the Ink is constructed, so constructing the first Ink also
         * creates the engine.
         */
        private final long handle = engine().createInkObject();

        public boolean AddPoint(int x, int y) {
            return engine().addPoint(handle, x, y);
        }

        public boolean EndStroke() {
            return engine().endStroke(handle);
        }

        public void Clear() {
            engine().inkClear(handle);
        }
    }

    public static class Setting {
        /**
         * Taken at construction, like the Ink handle; every setter below changes this one setting
         * object.
         */
        private final long handle = engine().createSettingObject();

        public int SetCandidateSize(int size) {
            return engine().setCandidateSize(handle, size);
        }

        public int SetMode(int mode) {
            return engine().setRecognitionMode(handle, mode);
        }

        public int AddLanguage(int language, int dataTypes) {
            return engine().addLanguage(handle, language, dataTypes);
        }

        public int ClearLanguage() {
            return engine().clearLanguage(handle);
        }

        public int SetUserCharSet(char[] characters) {
            return engine().setUserCharSet(handle, characters);
        }

        /**
         * The value that SetAttribute expects.
         */
        public long GetHandle() {
            return handle;
        }
    }

    public static int SetParam(int id, byte[] data) {
        return engine().setParam(id, data);
    }

    /** Starts the engine with its licence file. */
    public static int Create(String licencePath) {
        // engine() runs before the argument is read, so a null path throws NullPointerException
        // after the engine has already been made.
        return engine().create(licencePath.toCharArray());
    }

    public static void SetExternalLibraryPath(char[] path) {
        engine().setExternalLibraryPath(path);
    }

    public static void SetExternalResourcePath(char[] path) {
        engine().setExternalResourcePath(path);
    }

    public static int SetUseDownloadResourcePath(boolean enable) {
        return engine().setUseDownloadResourcePath(enable);
    }

    public static int SetExtendExternalResourcePath(char[] path) {
        return engine().setExtendExternalResourcePath(path);
    }

    /** Makes the setting the one that the next recognitions use. */
    public static int SetAttribute(long settingHandle) {
        return engine().setAttribute(settingHandle);
    }

    public static int Recognize(Ink ink, Result result) {
        // Reads the Ink's private handle directly, which the enclosing class may do; the
        // candidates are written into the given Result.
        return engine().recognize(ink.handle, result);
    }

    public static int GetHDBBaseVersion(char[] version) {
        return engine().getHDBBaseVersion(version);
    }

    public static int SetEnginePriority(int priority) {
        return engine().setEnginePriority(priority);
    }

    public static boolean ConnectServer() {
        // Connecting and disconnecting act on the one shared engine, so they affect every caller
        // at once.
        return engine().connectServer();
    }

    public static boolean DisConnectServer() {
        return engine().disConnectServer();
    }

    public static void SetConnectionChangedListener(OnConnectionChangedListener listener) {
        engine().setOnConnectionChangedListener(listener);
    }
}
