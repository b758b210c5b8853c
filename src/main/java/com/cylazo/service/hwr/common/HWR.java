/*
 * Defines the shared contract of a handwriting recognizer as an abstract class: integer codes for
 * status, parameters, log levels, corners, gestures, engine priorities, modes, languages and
 * character-type bit flags, plus nested containers for results. Recognition output nests as
 * Result, a list of Line, each a list of Block, each holding candidate strings. The abstract
 * methods work on long handles: create methods return them, and the ink, setting and result
 * methods take them back as arguments. Subclasses supply every method body, and each instance
 * carries its own request-id generator.
 */
package com.cylazo.service.hwr.common;

import com.cylazo.service.hwr.common.utils.AtomicRequestID;

import java.util.ArrayList;

public abstract class HWR {
    
    //컨트롤 변수
    public final static String VERSION = "5.7.0";      

    /**
     * Status codes run from 0 to 15 with no gaps, and only ERR_SUCCESS is zero, so any nonzero int
     * can be read as a failure of one kind.
     */
    public static final int ERR_SUCCESS                        = 0;
    public static final int ERR_NORESULT                       = 1;
    public static final int ERR_NULL_POINTER                   = 2;
    public static final int ERR_OUTOFMEMORY                    = 3;
    public static final int ERR_OUTOFRANGE                     = 4;
    public static final int ERR_EMPTY_INK                      = 5;
    public static final int ERR_INVALID_ARGUMENTS              = 6;
    public static final int ERR_INVALID_MODEL                  = 7;
    public static final int ERR_INVALID_INSTANCE               = 8;
    public static final int ERR_EXPIRE_DEMO                    = 9;
    public static final int ERR_ENGINE_BUSY                    = 10;
    public static final int ERR_AUTHORIZATION_FAIL             = 11;
    public static final int ERR_ALREADY_EXIST                  = 12;
    public static final int ERR_UNSUPPORTED_MODE               = 13;
    public static final int ERR_SERVER_ENGINE_ERROR            = 14;
    public static final int ERR_SERVER_FAIL                    = 15;
    
    /**
     * Parameter keys are not in declaration order: DHWR_LOG_LEVEL is 0, DHWR_LOG_CALLBACK is 1,
     * DHWR_WRITE_INK is 2 and DHWR_LANG_MODEL is 3.
     */
    public static final int DHWR_LOG_CALLBACK = 1;
    public static final int DHWR_LOG_LEVEL    = 0;
    public static final int DHWR_WRITE_INK	  = 2;
    public static final int DHWR_LANG_MODEL  = 3;

    /**
     * Levels grow with verbosity from LEVEL_NONE at 0 to LEVEL_DEBUG at 4, so a larger value
     * includes more detail.
     */
    public static final int LEVEL_NONE        = 0;
    public static final int LEVEL_ERROR       = 1;
    public static final int LEVEL_WARN        = 2;
    public static final int LEVEL_INFO        = 3;
    public static final int LEVEL_DEBUG       = 4;

    //타입 변수
    public final static byte COORDINATE_COUNT        = 4;
    /**
     * The four corner indices run from 0 to 3, so each one stays below COORDINATE_COUNT, which is
     * 4.
     */
    public final static byte COORDINATE_LEFT_TOP     = 0;
    public final static byte COORDINATE_LEFT_BOTTOM  = 1;
    public final static byte COORDINATE_RIGHT_TOP    = 2;
    public final static byte COORDINATE_RIGHT_BOTTOM = 3;
    
    /**
     * Gesture codes start at 1 and run to 8, so no gesture uses the value 0.
     */
    public final static byte GESTURE_LTOR            = 0x1;
    public final static byte GESTURE_RTOL            = 0x2;
    public final static byte GESTURE_DELETE          = 0x3;
    public final static byte GESTURE_BLACK           = 0x4;
    public final static byte GESTURE_ENTER           = 0x5;
    public final static byte GESTURE_MERGE           = 0x6;
    public final static byte GESTURE_AWAY            = 0x7;
    public final static byte GESTURE_INSERT          = 0x8;
    
    /**
     * Priority values run from 0 to 3, one below ENGINE_PRIORITY_COUNT, so each can index an array
     * of that length.
     */
    public final static byte ENGINE_PRIORITY_COUNT              = 4;
    public final static byte ENGINE_PRIORITY_SERVER_FORCE       = 0;
    public final static byte ENGINE_PRIORITY_SERVER             = 1;
    public final static byte ENGINE_PRIORITY_EMBEDDED           = 2;
    public final static byte ENGINE_PRIORITY_EMBEDDED_FORCE     = 3;

    /**
     * Three mode values from 0 to 2; they are plain values, not bit flags, so they cannot be
     * combined.
     */
    public final static int SINGLECHAR   = 0;
    public final static int MULTICHAR    = 1;
    public final static int MULTILINE    = 2;

    /**
     * Each HWR instance builds its own AtomicRequestID when it is constructed, and subclasses
     * reach it through this protected field.
     */
    protected AtomicRequestID mRequestId = new AtomicRequestID();
    
    /**
     * Language ids are single values, not bit flags. They run without gaps from 0 to 60, then
     * resume at 101 to 112.
     */
    public final static int DLANG_ENGLISH    = 0;
    public final static int DLANG_ENGLISH_UK = 1;
    public final static int DLANG_ENGLISH_CA = 2;  
    public final static int DLANG_ALBANIAN   = 3;
    public final static int DLANG_AUSTRIA    = 4;
    public final static int DLANG_BASQUE     = 5;
    public final static int DLANG_CATALAN    = 6;
    public final static int DLANG_CROATIAN   = 7;
    public final static int DLANG_CZECH      = 8;
    public final static int DLANG_DANISH     = 9;
    public final static int DLANG_DUTCH      = 10;
    public final static int DLANG_ESTONIAN   = 11;
    public final static int DLANG_FINNISH    = 12;
    public final static int DLANG_FRENCH     = 13;
    public final static int DLANG_SPANISH    = 14;
    public final static int DLANG_SPANISH_MX = 15;
    public final static int DLANG_HUNGARIAN  = 16;
    public final static int DLANG_ICELANDIC  = 17;
    public final static int DLANG_ITALIAN    = 18;
    public final static int DLANG_LATVIAN    = 19;
    public final static int DLANG_LITHUANIAN = 20;
    public final static int DLANG_BOKMAL     = 21;
    public final static int DLANG_POLISH     = 22;
    public final static int DLANG_PORTUGUESE = 23;
    public final static int DLANG_PORTUGUESEB= 24;
    public final static int DLANG_ROMANIAN   = 25;
    public final static int DLANG_SLOVAK     = 26;
    public final static int DLANG_SLOVENIAN  = 27;
    public final static int DLANG_SWEDISH    = 28;
    public final static int DLANG_TURKISH    = 29;
  
    /**
     * Ids continue without gaps from 30 to 40.
     */
    public final static int DLANG_VIETNAMESE = 30;
    public final static int DLANG_BELARUSIAN = 31;
    public final static int DLANG_BULGARIAN  = 32;
    public final static int DLANG_GREEK      = 33;
    public final static int DLANG_KAZAKH     = 34;
    public final static int DLANG_MACEDONIAN = 35;
    public final static int DLANG_MONGOLIAN  = 36;
    public final static int DLANG_RUSSIAN    = 37;
    public final static int DLANG_UKRAINIAN  = 38;
    public final static int DLANG_SERBIAN    = 39;
    public final static int DLANG_TATAR      = 40;
    
    /**
     * Ids continue without gaps from 41 to 46.
     */
    public final static int DLANG_FIJIAN     = 41;
    public final static int DLANG_MAORI      = 42;
    public final static int DLANG_SAMOAN     = 43;
    public final static int DLANG_TAITIAN    = 44;
    public final static int DLANG_TONGAN     = 45;
    public final static int DLANG_OROMO      = 46;
    
    /**
     * Ids continue from 47 to 60, which is the last value of the low range.
     */
    public final static int DLANG_SOTHO      = 47;
    public final static int DLANG_SWAHILI    = 48;
    public final static int DLANG_SWATI      = 49;
    public final static int DLANG_XHOSA      = 50;
    public final static int DLANG_ZULU       = 51;
    public final static int DLANG_INDONESIAN = 52;
    public final static int DLANG_MALAY      = 53;
    public final static int DLANG_GALICIAN   = 54;
    public final static int DLANG_GERMANY    = 55;
    public final static int DLANG_IRISH      = 56;
    public final static int DLANG_AFRIKAANS  = 57;
    public final static int DLANG_NYNORSK    = 58;
    public final static int DLANG_DUTCH_BE   = 59;
    public final static int DLANG_AZERBAIJANI= 60;
    /**
     * The jump from 60 to 106 leaves 61 to 100 without a constant here, and 106 to 112 continue
     * the range begun by DLANG_KOREAN.
     */
    public final static int DLANG_ARABIC     = 106;
    public final static int DLANG_FARSI      = 107;
    public final static int DLANG_URDU       = 108;
    public final static int DLANG_HINDI      = 109;
    public final static int DLANG_BENGALI    = 110;
    public final static int DLANG_HEBREW     = 111;
    public final static int DLANG_THAI       = 112;
    
    /**
     * Declaration order is not numeric order: DLANG_KOREAN is 101, the lowest of this high range,
     * yet it is declared last. With the block above, 101 to 112 are all taken.
     */
    public final static int DLANG_CHINA      = 102;
    public final static int DLANG_TAIWAN     = 103;
    public final static int DLANG_HONGKONG   = 104;
    public final static int DLANG_JAPANESE   = 105;
    public final static int DLANG_KOREAN     = 101;
    
    /**
     * A mutable coordinate pair that starts at 0,0. getInkPoint takes one of these as an argument
     * next to its boolean return.
     */
    public static class Point{
        public int x = 0;
        public int y = 0;
    }
    
    /**
     * Nothing ties stroke_count to stroke_indices.length, and stroke_indices stays null until it
     * is assigned.
     */
    public static class BlockInfo
    {
        public int stroke_count;
        public int[] stroke_indices;

    }
    
    /**
     * Shifts 1 left by n, so n = 5 gives 32. Java uses only the low five bits of n, so n = 31
     * gives a negative int and n = 32 wraps back to 1. The flags below use n from 0 to 21 only.
     */
    private static final int bitFlag(int n){
        return 1<< n;
    }
    
    /**
     * Each DTYPE value is a distinct bit, so several can be combined with OR, e.g. DTYPE_UPPERCASE
     * | DTYPE_LOWERCASE = 2 | 4 = 6. DTYPE_NONE is 1, not 0, so OR-ing it in sets bit 0 rather
     * than leaving a mask unchanged.
     */
    public final static int DTYPE_NONE          = bitFlag(0);         /* 미지정                                 */
    public final static int DTYPE_UPPERCASE     = bitFlag(1);         /* 대문자                                 */
    public final static int DTYPE_LOWERCASE     = bitFlag(2);         /* 소문자                                 */
    public final static int DTYPE_CONSONANT     = bitFlag(3);         /* 한글 초성                              */
    public final static int DTYPE_VOWEL         = bitFlag(4);         /* 한글 모음                              */
    public final static int DTYPE_TONE          = bitFlag(5);         /* 한글 받침                              */
    public final static int DTYPE_NUMERIC       = bitFlag(6);         /* 숫자                                   */
    public final static int DTYPE_SIGN          = bitFlag(7);         /* 문장부호                               */
    
    /**
     * DTYPE_KATAKANA takes bit 9 and DTYPE_HIRAGANA bit 8, so declaration order does not follow
     * bit order. Bits 8 to 21 are each used once.
     */
    public final static int DTYPE_KATAKANA      = bitFlag(9);         /* 일본어 가타카나                        */
    public final static int DTYPE_HIRAGANA      = bitFlag(8);         /* 일본어 히라가나                        */
    public final static int DTYPE_KANJI         = bitFlag(10);        /* 중국어 한자(약 5만자)                  */
    public final static int DTYPE_SIMP          = bitFlag(11);        /* 중국어 간체(약 4000자)                 */
    public final static int DTYPE_TRAD          = bitFlag(12);        /* 중국어 번체(약 7000자)                 */
    public final static int DTYPE_RADICAL       = bitFlag(13);        /* 중국어 부수(약 540자)                  */
    public final static int DTYPE_LATIN         = bitFlag(14);        /* 라틴(알파벳)                           */
    public final static int DTYPE_CYRILLIC      = bitFlag(15);        /* 키릴문자                               */
    public final static int DTYPE_ARABIC        = bitFlag(16);        /* 아랍어                                 */
    public final static int DTYPE_HEBREW        = bitFlag(17);        /* 히브리어                               */
    public final static int DTYPE_DEVANAGARI    = bitFlag(18);        /* 데바나가리 문자                        */
    public final static int DTYPE_KOREAN        = bitFlag(19);        /* 한글                                   */
    public final static int DTYPE_HANJA         = bitFlag(20);        /* 한자                                   */
    /**
     * Bit 21 gives 2097152, the highest flag here, which leaves bits 22 to 30 free before the sign
     * bit.
     */
    public final static int DTYPE_GESTURE       = bitFlag(21);


    /**
     * One recognized segment. The candidates list starts empty rather than null, so it can be
     * appended to at once, and mId defaults to 0.
     */
    public static class Block
    {
		public long mId;
		public BlockInfo info;
		public ArrayList<String> candidates = new ArrayList<String>();
    }
    
    /**
     * A Line is itself the list of its Blocks, and mId adds an id. The fixed serialVersionUID
     * keeps serialized data readable only while it stays the same.
     */
    public static class Line extends ArrayList<Block>{
		private static final long serialVersionUID = -3254237493961808528L;
		public long mId;
    }
    
    /**
     * The top of the Result to Line to Block nesting. It carries both mId and responseId, two
     * separate fields that the code never links. recognize(long, Result) takes an instance of this
     * class.
     */
    public static class Result extends ArrayList<Line>{
		private static final long serialVersionUID = -318179353348774962L;
		public long mId;
		public int responseId;
    }
    
    /**
     * Handle-based counterpart of the nested containers: a result handle yields line handles, and
     * a line handle yields block handles, each chosen by an int index.
     */
    public abstract long getLine(long resultHandle, int index);

    public abstract long getBlock(long lineHandle, int index);

    public abstract int getBlockSize(long lineHandle);

    public abstract int getLineSize(long resultHandle);


    
    /******************************************************************************************
     *
     ** Handle
     *
     ******************************************************************************************/
    public abstract long createResultObject();
    /**
     * An overload takes an existing ink handle as its argument.
     */
    public abstract long createInkObject();
    public abstract long createInkObject(long inkH);
    public abstract long createSettingObject();
    public abstract void destroyInkObject(long handle);
    public abstract void destroySettingObject(long handle);
    public abstract void destroyResultObject(long handle);
    /**
     * The mode is set on a setting handle rather than on the engine instance.
     */
    public abstract int setRecognitionMode(long settingHandle, int mode);

    /******************************************************************************************
     *
     ** Recognition
     *
     ******************************************************************************************/
    public abstract int recognize(long inkObject, Result result);
    /**
     * One overload takes a mode per call. recognizeWithContext takes the result as a long handle
     * instead of a Result object.
     */
    public abstract int recognize(int mode, long inkObject, Result result);
    public abstract int recognizeWithContext(long inkObject, long result);

    /******************************************************************************************
     *
     ** Settings
     *
     ******************************************************************************************/
    public abstract int setLogEnable();
    public abstract int setLogDisable();
    /**
     * Values are passed as raw bytes, selected by an int type key.
     */
    public abstract int setParam(int type, byte[] value);
    public abstract int setAttribute(long handle);
    /**
     * addLanguage takes one language id together with a dataTypes int, which can hold an OR of the
     * DTYPE bit flags.
     */
    public abstract int addLanguage(long handle, int lang, int dataTypes);
    public abstract int clearLanguage(long handle);
    public abstract int getLanguageSize(long handle);
    /**
     * These take int, while the coordinate and priority constants are bytes, which widen to int
     * with no cast.
     */
    public abstract int setCoordinate(int coordinate);
    public abstract int setEnginePriority(int priority);
    /**
     * Text values such as character sets and paths are passed as char arrays, not Strings.
     */
    public abstract int setUserCharSet(long handle, char[] characterSet);
    public abstract int setUseDownloadResourcePath(boolean enable);
    public abstract String availableLanguageList();
    public abstract void setExternalResourcePath(char[] path);
    public abstract void setExternalLibraryPath(char[] path);
    public abstract int setExtendExternalResourcePath(char[] path);
    public abstract int setRequestSessionTimeout(long requestTimeout);
    public abstract int setRecognizeTimeout(int requestTimeout);
    
    /******************************************************************************************
     *
     ** Creation & Destruction
     *
     ******************************************************************************************/
    public abstract int create(char[] path);
    public abstract int close();

    /******************************************************************************************
     *
     ** InkDB
     *
     ******************************************************************************************/
    public abstract int getHDBBaseVersion(char[] baseVersion);

    /******************************************************************************************
     *
     ** Ink
     *
     ******************************************************************************************/
    public abstract boolean addPoint(long inkObject, int x, int y);
    public abstract boolean endStroke(long inkObject);
    public abstract void inkClear(long inkObject);
    public abstract int getStrokeSize(long blockHandle);
    /**
     * maxSize is passed with the caller's array to limit how many indices are written into it.
     */
    public abstract int getStrokeIndices(long blockHandle, int[] strokeIndices, int maxSize);

    /******************************************************************************************
     *
     ** Ink Object
     *
     ******************************************************************************************/
    public abstract int getInkCount(long inkObject);
    public abstract boolean getInkPoint(long inkObject, int index, Point point);

    /******************************************************************************************
     *
     ** Result Object
     *
     ******************************************************************************************/  
    public abstract int setCandidateSize(long settingHandle, int candidateSize);
    /**
     * Candidates are read one at a time by index from a result handle, with getCandidateSize
     * giving their count.
     */
    public abstract String getCandidate(long resultObject, int index);
    public abstract int getCandidateSize(long resultObject);

    
    /******************************************************************************************
     *
     ** Version
     *
     ******************************************************************************************/  
    public abstract void getRevision(char[] revision);

    /******************************************************************************************
     *
     ** Server Communication
     *
     ******************************************************************************************/
    public abstract boolean connectServer();
    /**
     * Connection changes are reported through a single OnConnectionChangedListener set here.
     */
    public abstract boolean disConnectServer();
    public abstract void setOnConnectionChangedListener(OnConnectionChangedListener listener);
}
