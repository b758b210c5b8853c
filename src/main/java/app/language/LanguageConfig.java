/*
 * Builds a fixed table of handwriting recognition languages, with one LanguageEntry field per
 * language. Each entry ties together an id, a string resource for its display name, a DHWR
 * language constant, a bitmask of DHWR character types, a priority, and a data file name from
 * which its locale code is taken. One instance is kept statically and created on the first
 * getInstance call. Entries are plain public fields, so callers such as FontManager match on them
 * directly, for instance by comparing nameResId values.
 */
package app.language;

import android.content.Context;

import com.cylazo.diopen.script.R;
import com.cylazo.service.hwr.common.DHWR;

public class LanguageConfig {
	/**
	 * Used only by getName to resolve display names; it holds the context from the first
	 * getInstance call.
	 */
	private Context context;
	/**
	 * Lazily created singleton; nothing in this class clears or replaces it.
	 */
	private static LanguageConfig appLanguageConfig;
	
	/**
	 * Field order follows no single key. The 41 entries built below use ids 1 to 41, each exactly
	 * once, but not in declaration order: bulgarian gets 36 and catalan 3.
	 */
	public final LanguageEntry bulgarian;
	public final LanguageEntry catalan;
	public final LanguageEntry czech;
	public final LanguageEntry danish;

	public final LanguageEntry germanAustria;
	public final LanguageEntry germanGermany;
	public final LanguageEntry greek;
	public final LanguageEntry englishUk;
	public final LanguageEntry englishUs;
	public final LanguageEntry englishCa;
	public final LanguageEntry spanishSpain;
	public final LanguageEntry spanishMexico;
	public final LanguageEntry estonian;
	public final LanguageEntry basque;
	public final LanguageEntry finnish;

	public final LanguageEntry frenchFrance;
	public final LanguageEntry galician;
	public final LanguageEntry croatian;
	public final LanguageEntry hungarian;
	public final LanguageEntry indonesian;
	public final LanguageEntry italian;
	public final LanguageEntry japanese;
	public final LanguageEntry kazakh;
	public final LanguageEntry korean;
	public final LanguageEntry lithuanian;
	public final LanguageEntry latvian;
	public final LanguageEntry malaysian;
	public final LanguageEntry norwegianBokmal;
	public final LanguageEntry dutchNetherlands;
	public final LanguageEntry norwegianNynorsk;
	public final LanguageEntry polish;
	public final LanguageEntry portugueseBrazil;
	public final LanguageEntry portuguesePortugal;
	public final LanguageEntry romanian;
	public final LanguageEntry russian;
	public final LanguageEntry slovenian;
	public final LanguageEntry serbian;

	public final LanguageEntry swedish;
	public final LanguageEntry turkish;
	public final LanguageEntry ukrainian;
	public final LanguageEntry vietnamese;
	
	/**
	 * A non-static inner class, so each entry holds its enclosing LanguageConfig and reads that
	 * object's context in getName. Its fields are public and not final, so any holder of an entry
	 * can change them.
	 */
	public class LanguageEntry {
		public int id;
		public int nameResId;
		/**
		 * Derived rather than passed in: it is the part of dataFile before the first dot.
		 */
		public String localeCode;
		/**
		 * Receives the DHWR language constant passed third to the constructor.
		 */
		public int layoutId;
		/**
		 * A bitwise OR of DHWR type flags; test membership with (dataTypes & flag) != 0.
		 */
		public int dataTypes;
		public int priority;

		public String dataFile;

		public int getId() {
			return id;
		}

		/**
		 * Resolves the string on every call, so the name follows the context's current resources.
		 * It needs context to be set, which the enclosing constructor does after building all
		 * entries and before getInstance returns.
		 */
		public String getName() {
			return context.getResources().getString(nameResId);
		}

		/**
		 * Private, so entries exist only as the fields built by the enclosing constructor. A null
		 * _dataFile would throw at the split below.
		 */
		private LanguageEntry(int _id, int _nameResId, int _layoutId,
				int _dataTypes, int _priority, String _dataFile) {
			this.id = _id;
			this.nameResId = _nameResId;
			this.layoutId = _layoutId;
			this.dataTypes = _dataTypes;
			this.priority = _priority;

			this.dataFile = _dataFile;
			// split takes a regex, so the dot is escaped. For example, "bg_BG.hdb" gives ["bg_BG",
			// "hdb"] and the locale code "bg_BG", while a name with no dot comes back whole.
			this.localeCode = this.dataFile.split("\\.")[0];
		}
	}

	/**
	 * Every entry passes priority 1. The first argument is the entry id, the second its name
	 * string and the third its DHWR language.
	 */
	private LanguageConfig(Context context) {
		// Most entries use the same four type flags: uppercase, lowercase, numeric and sign.
		this.bulgarian = new LanguageEntry(36, R.string.bulgarian, DHWR.DLANG_BULGARIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "bg_BG.hdb");
		this.catalan = new LanguageEntry(3, R.string.catalan, DHWR.DLANG_CATALAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "ca_ES.hdb");
		this.czech = new LanguageEntry(4, R.string.czech, DHWR.DLANG_CZECH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "cs_CZ.hdb");
		this.danish = new LanguageEntry(5, R.string.danish, DHWR.DLANG_DANISH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "da_DK.hdb");

		// The two German entries share every flag and differ only in id, name string, DHWR
		// language and data file; their locale codes come out as de_AT and de_DE.
		this.germanAustria = new LanguageEntry(7, R.string.german_austria, DHWR.DLANG_AUSTRIA,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "de_AT.hdb");
		this.germanGermany = new LanguageEntry(6, R.string.german_germany, DHWR.DLANG_GERMANY,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "de_DE.hdb");
		this.greek = new LanguageEntry(35, R.string.greek, DHWR.DLANG_GREEK,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "el_GR.hdb");
		// The locale code comes out as "en_UK", exactly as in the file name, because localeCode is
		// copied without any mapping.
		this.englishUk = new LanguageEntry(10, R.string.english_uk, DHWR.DLANG_ENGLISH_UK,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "en_UK.hdb");
		// FontManager compares this entry's nameResId to choose PatrickHand and the English font
		// size.
		this.englishUs = new LanguageEntry(9, R.string.english_us, DHWR.DLANG_ENGLISH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "en_US.hdb");
		this.englishCa = new LanguageEntry(11, R.string.english_ca, DHWR.DLANG_ENGLISH_CA,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "en_CA.hdb");
		this.spanishSpain = new LanguageEntry(12, R.string.spanish_spain, DHWR.DLANG_SPANISH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "es_ES.hdb");
		this.spanishMexico = new LanguageEntry(13, R.string.spanish_mexico, DHWR.DLANG_SPANISH_MX,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "es_MX.hdb");
		this.estonian = new LanguageEntry(8, R.string.estonian, DHWR.DLANG_ESTONIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "et_EE.hdb");

		this.basque = new LanguageEntry(14, R.string.basque, DHWR.DLANG_BASQUE,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "eu_ES.hdb");
		this.finnish = new LanguageEntry(31, R.string.finnish, DHWR.DLANG_FINNISH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "fi_FI.hdb");

		this.frenchFrance = new LanguageEntry(15, R.string.french_france, DHWR.DLANG_FRENCH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "fr_FR.hdb");
		this.galician = new LanguageEntry(16, R.string.galician, DHWR.DLANG_GALICIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "gl_ES.hdb");
		this.croatian = new LanguageEntry(17, R.string.croatian, DHWR.DLANG_CROATIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "hr_HR.hdb");
		this.hungarian = new LanguageEntry(21, R.string.hungarian, DHWR.DLANG_HUNGARIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "hu_HU.hdb");
		this.indonesian = new LanguageEntry(1, R.string.indonesian, DHWR.DLANG_INDONESIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "id_ID.hdb");
		this.italian = new LanguageEntry(18, R.string.italian, DHWR.DLANG_ITALIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "it_IT.hdb");
		// Japanese replaces the letter-case flags with hiragana and katakana and keeps numeric and
		// sign.
		this.japanese = new LanguageEntry(40, R.string.japanese, DHWR.DLANG_JAPANESE,
				DHWR.DTYPE_HIRAGANA | DHWR.DTYPE_KATAKANA | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "ja_JP.hdb");
		this.kazakh = new LanguageEntry(37, R.string.kazakh, DHWR.DLANG_KAZAKH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "kk_KZ.hdb");
		// Korean adds DTYPE_KOREAN to the usual four flags, and FontManager matches this entry's
		// nameResId for NanumPen and the Hangeul font size.
		this.korean = new LanguageEntry(41, R.string.korean, DHWR.DLANG_KOREAN,
				DHWR.DTYPE_KOREAN | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN | DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE, 1, "ko_KR.hdb");
		this.lithuanian = new LanguageEntry(20, R.string.lithuanian, DHWR.DLANG_LITHUANIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "lt_LT.hdb");
		this.latvian = new LanguageEntry(19, R.string.latvian, DHWR.DLANG_LATVIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "lv_LV.hdb");
		this.malaysian = new LanguageEntry(2, R.string.malaysian, DHWR.DLANG_MALAY,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "ms_MY.hdb");
		this.norwegianBokmal = new LanguageEntry(23, R.string.norwegian_bokmal, DHWR.DLANG_BOKMAL,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "nb_NO.hdb");
		this.dutchNetherlands = new LanguageEntry(22, R.string.dutch_netherlands, DHWR.DLANG_DUTCH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "nl_NL.hdb");
		this.norwegianNynorsk = new LanguageEntry(24, R.string.norwegian_nynorsk, DHWR.DLANG_NYNORSK,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "nn_NO.hdb");
		this.polish = new LanguageEntry(25, R.string.polish, DHWR.DLANG_POLISH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "pl_PL.hdb");
		this.portugueseBrazil = new LanguageEntry(26, R.string.portuguese_brazil, DHWR.DLANG_PORTUGUESEB,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "pt_BR.hdb");
		this.portuguesePortugal = new LanguageEntry(27, R.string.portuguese_portugal, DHWR.DLANG_PORTUGUESE,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "pt_PT.hdb");
		this.romanian = new LanguageEntry(28, R.string.romanian, DHWR.DLANG_ROMANIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "ro_RO.hdb");
		this.russian = new LanguageEntry(38, R.string.russian, DHWR.DLANG_RUSSIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "ru_RU.hdb");
		this.slovenian = new LanguageEntry(29, R.string.slovenian, DHWR.DLANG_SLOVENIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "sl_SI.hdb");
		this.serbian = new LanguageEntry(30, R.string.serbian, DHWR.DLANG_SERBIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "sr_RS.hdb");
		this.swedish = new LanguageEntry(32, R.string.swedish, DHWR.DLANG_SWEDISH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "sv_SE.hdb");
		this.turkish = new LanguageEntry(34, R.string.turkish, DHWR.DLANG_TURKISH,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "tr_TR.hdb");
		this.ukrainian = new LanguageEntry(39, R.string.ukranian, DHWR.DLANG_UKRAINIAN,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "uk_UA.hdb");
		this.vietnamese = new LanguageEntry(33, R.string.vietnamese, DHWR.DLANG_VIETNAMESE,
				DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE | DHWR.DTYPE_NUMERIC | DHWR.DTYPE_SIGN, 1, "vi_VN.hdb");

		// The context is stored after the entries are built; they read it only later, through
		// getName, so none of the constructions above depend on it.
		this.context = context;
	}

	/**
	 * The context argument is used only on the first call; later calls return the same instance
	 * and ignore it, including a null one.
	 */
	public static LanguageConfig getInstance(Context context) {
		if (appLanguageConfig == null) {
			appLanguageConfig = new LanguageConfig(context);
		}
		return appLanguageConfig;
	}
}
