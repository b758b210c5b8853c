/*
 * Defines two numbering schemes and maps one onto the other. Type constants are single-bit flags,
 * built by shifting 1 left by the constant's position, so they can be OR-ed into a mask. Language
 * constants are plain integer codes. A static table indexed by language code holds each language's
 * default mask, and getDefaultSetting reads it behind an upper-bound guard. The table's positions
 * must line up with the language codes, so both lists have to change together.
 */
package com.cylazo.service.hwr.packet;

public class DhwrLanguage {
	
	/**
	 * Each type flag is 1 shifted left by its index, so values run from 1 for DTYPE_NONE up to
	 * 2097152 (1 << 21) for DTYPE_GESTURE, and all fit in an int. DTYPE_NONE is bit 0 with value
	 * 1, not zero, so OR-ing it with another flag keeps both bits, and a mask test against it
	 * matches only entries that set that bit. These fields call toFlag, so they are not
	 * compile-time constants. They are assigned in textual order during class initialization,
	 * which is why the table declared after them sees their final values.
	 */
	public static final int DTYPE_NONE = toFlag( 0 );
	public static final int DTYPE_UPPERCASE = toFlag( 1 );
	public static final int DTYPE_LOWERCASE = toFlag( 2 );
	public static final int DTYPE_CONSONANT = toFlag( 3 );
	public static final int DTYPE_VOWEL = toFlag( 4 );
	public static final int DTYPE_TONE = toFlag( 5 );
	public static final int DTYPE_NUMERIC = toFlag( 6 );
	public static final int DTYPE_SIGN = toFlag( 7 );
	public static final int DTYPE_HIRAGANA = toFlag( 8 );
	public static final int DTYPE_KATAGANA = toFlag( 9 );
	public static final int DTYPE_KANJI = toFlag( 10 );
	public static final int DTYPE_SIMP = toFlag( 11 );
	public static final int DTYPE_TRAD = toFlag( 12 );
	public static final int DTYPE_RADICAL = toFlag( 13 );
	public static final int DTYPE_LATIN = toFlag( 14 );
	public static final int DTYPE_CYRILLIC = toFlag( 15 );
	public static final int DTYPE_ARABIC = toFlag( 16 );
	public static final int DTYPE_HEBREW = toFlag( 17 );
	public static final int DTYPE_DEVANAGARI = toFlag( 18 );
	public static final int DTYPE_KOREAN = toFlag( 19 );
	public static final int DTYPE_HANJA = toFlag( 20 );
	public static final int DTYPE_GESTURE = toFlag( 21 );
	
	/**
	 * Language codes run densely from 0 to 56, then jump to 101 through 112. They are used
	 * directly as indexes into the default table, so a code's value fixes its row there.
	 */
	public static final int DLANG_ENGLISH = 0;
	public static final int DLANG_ENGLISH_UK = 1;
	public static final int DLANG_ALBANIAN = 2;
	public static final int DLANG_AUSTRIA = 3;
	public static final int DLANG_BASQUE = 4;
	public static final int DLANG_CATALAN = 5;
	public static final int DLANG_CROATIAN = 6;
	public static final int DLANG_CZECH = 7;
	public static final int DLANG_DANISH = 8;
	public static final int DLANG_DUTCH = 9;
	public static final int DLANG_ESTONIAN = 10;
	public static final int DLANG_FINNISH = 11;
	public static final int DLANG_FRENCH = 12;
	public static final int DLANG_SPANISH = 13;
	public static final int DLANG_HUNGARIAN = 14;
	public static final int DLANG_ICELANDIC = 15;
	public static final int DLANG_ITALIAN = 16;
	public static final int DLANG_LATVIAN = 17;
	public static final int DLANG_LITHUANIAN = 18;
	public static final int DLANG_BOKMAL = 19;
	public static final int DLANG_POLISH = 20;
	public static final int DLANG_PORTUGUESE = 21;
	public static final int DLANG_PORTUGUESEB = 22;
	public static final int DLANG_ROMANIAN = 23;
	public static final int DLANG_SLOVAK = 24;
	public static final int DLANG_SLOVENIAN = 25;
	public static final int DLANG_SWEDISH = 26;
	public static final int DLANG_TURKISH = 27;
	public static final int DLANG_VIETNAMESE = 28;
	public static final int DLANG_BELARUSIAN = 29;
	public static final int DLANG_BULGARIAN = 30;
	public static final int DLANG_GREEK = 31;
	public static final int DLANG_KAZAKH = 32;
	public static final int DLANG_MACEDONIAN = 33;
	public static final int DLANG_MONGOLIAN = 34;
	public static final int DLANG_RUSSIAN = 35;
	public static final int DLANG_UKRAINIAN = 36;
	public static final int DLANG_SERBIAN = 37;
	public static final int DLANG_TATAR = 38;
	public static final int DLANG_FIJIAN = 39;
	public static final int DLANG_MAORI = 40;
	public static final int DLANG_SAMOAN = 41;
	public static final int DLANG_TAITIAN = 42;
	public static final int DLANG_TONGAN = 43;
	public static final int DLANG_OROMO = 44;
	public static final int DLANG_SOTHO = 45;
	public static final int DLANG_SWAHILI = 46;
	public static final int DLANG_SWATI = 47;
	public static final int DLANG_XHOSA = 48;
	public static final int DLANG_ZULU = 49;
	public static final int DLANG_INDONESIAN = 50;
	public static final int DLANG_MALAY = 51;
	public static final int DLANG_GALICIAN = 52;
	public static final int DLANG_GERMANY = 53;
	public static final int DLANG_IRISH = 54;
	public static final int DLANG_AFRIKAANS = 55;
	public static final int DLANG_NYNORSK = 56;
	/**
	 * Codes from here on follow a gap. The table fills indexes 57 to 100 with 44 DTYPE_NONE
	 * entries, so that KOREAN lands at index 101.
	 */
	public static final int DLANG_KOREAN = 101;
	public static final int DLANG_CHINA = 102;
	public static final int DLANG_TAIWAN = 103;
	public static final int DLANG_HONGKONG = 104;
	public static final int DLANG_JAPANESE = 105;
	public static final int DLANG_ARABIC = 106;
	public static final int DLANG_FARSI = 107;
	public static final int DLANG_URDU = 108;
	public static final int DLANG_HINDI = 109;
	public static final int DLANG_BENGALI = 110;
	public static final int DLANG_HEBREW = 111;
	/**
	 * THAI, code 112, is the last table row, giving the table 113 entries (indexes 0 to 112). A
	 * new, higher code needs a new row, or its lookup falls into the bounds guard.
	 */
	public static final int DLANG_THAI = 112;
	
	/** Default type flags, indexed by language code. */
	private static int[] defaultSettings = new int[] {
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // ENGLISH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // ENGLISH_UK
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // ALBANIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // AUSTRIA
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // BASQUE
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // CATALAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // CROATIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // CZECH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // DANISH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // DUTCH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // ESTONIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // FINNISH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // FRENCH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // SPANISH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // HUNGARIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // ICELANDIC
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // ITALIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // LATVIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // LITHUANIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // BOKMAL
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // POLISH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // PORTUGUESE
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // PORTUGUESEB
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // ROMANIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // SLOVAK
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // SLOVENIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // SWEDISH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // TURKISH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // VIETNAMESE
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // BELARUSIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // BULGARIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // GREEK
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // KAZAKH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // MACEDONIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // MONGOLIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // RUSSIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // UKRAINIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE | DTYPE_LATIN, // SERBIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE | DTYPE_LATIN, // TATAR
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // FIJIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // MAORI
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // SAMOAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // TAITIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // TONGAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // OROMO
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // SOTHO
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // SWAHILI
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // SWATI
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // XHOSA
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // ZULU
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // INDONESIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // MALAY
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // GALICIAN
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // GERMANY
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // IRISH
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // AFRIKAANS
		DTYPE_UPPERCASE | DTYPE_LOWERCASE, // NYNORSK
		// 57 - 100: no language assigned
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_NONE, DTYPE_NONE, DTYPE_NONE, DTYPE_NONE,
		DTYPE_KOREAN, // KOREAN
		DTYPE_SIMP, // CHINA
		DTYPE_TRAD, // TAIWAN
		DTYPE_TRAD, // HONGKONG
		DTYPE_HIRAGANA | DTYPE_KATAGANA, // JAPANESE
		DTYPE_ARABIC, // ARABIC
		DTYPE_ARABIC, // FARSI
		DTYPE_ARABIC, // URDU
		DTYPE_DEVANAGARI, // HINDI
		DTYPE_DEVANAGARI, // BENGALI
		DTYPE_HEBREW, // HEBREW
		DTYPE_UPPERCASE | DTYPE_LOWERCASE // THAI
	};
	
	/**
	 * Returns the default type mask for a language code by direct array lookup. Example: code 105
	 * (JAPANESE) reads row 105, DTYPE_HIRAGANA | DTYPE_KATAGANA = 256 | 512 = 768. Code 37
	 * (SERBIAN) gives 2 | 4 | 16384 = 16390. Code 80, in the unassigned gap, gives DTYPE_NONE = 1.
	 */
	public static int getDefaultSetting( int language ) {
		// Codes above the last index (112) return DTYPE_NONE instead of throwing. Only the upper
		// bound is checked, so a negative code goes on to the array access and throws
		// ArrayIndexOutOfBoundsException.
		if ( language > defaultSettings.length - 1 ) {
			return DTYPE_NONE;
		}
		return defaultSettings[ language ];
	}
	
	/**
	 * Maps a bit position to a one-bit mask; toFlag(3) is 1 << 3 = 8. Java masks int shift counts
	 * to five bits, so a position of 31 gives a negative int and 32 wraps back to 1. The constants
	 * here use only positions 0 to 21.
	 */
	private static final int toFlag( int bit ) {
		return 1 << bit;
	}
}
