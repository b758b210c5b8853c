/*
 * Loads the keyboard's typefaces from bundled assets and its font sizes from dimension resources
 * once, inside a lazily built singleton. It picks a typeface or a size for a language by comparing
 * the caller's id with the nameResId of the US English and Korean entries in LanguageConfig. The
 * static helpers classify single characters so callers can treat Hangul and spaces apart.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.cylazo.diopen.script.R;

import app.language.LanguageConfig;

public class FontManager {
	/**
	 * Set by the constructor and replaced by every later non-null context passed to getInstance;
	 * getAppContext and both language lookups read it.
	 */
	private static Context appContext;
	private static FontManager instance;
	private final Typeface patrickHandTypeface;
	private final Typeface nanumPenTypeface;
	private final Typeface mediumTypeface;
	private final Typeface lightTypeface;
	private final Typeface defaultTypeface;
	private LanguageConfig.LanguageEntry language;
	private final Typeface fallbackTypeface;

	private final float englishFontSize;
	private final float hangeulFontSize;
	private final float hangeulSpaceFontSize;
	private final float otherFontSize;

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * The first call must pass a non-null context, because the constructor reads assets and
	 * resources from it; later calls may pass null and get the existing instance.
	 */
	public static final FontManager getInstance(Context context) {

		if (context != null) {
			appContext = context;
		}

		if (instance == null) {
			instance = new FontManager(appContext);
		}
		return instance;
	}

	private FontManager(Context context) {
		appContext = context;

		patrickHandTypeface = Typeface.createFromAsset(context.getAssets(),
				"PatrickHand-Regular.ttf");
		nanumPenTypeface = Typeface.createFromAsset(context.getAssets(),
				"NanumPen.ttf");
		mediumTypeface = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Medium.ttf");
		lightTypeface = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Light.ttf");
		defaultTypeface = Typeface.DEFAULT;

		fallbackTypeface = defaultTypeface;

		// getDimension returns pixels for the current display metrics, and the sizes are final, so
		// they keep the values read at the first build.
		Resources res = context.getResources();

		englishFontSize = res
				.getDimension(R.dimen.input_panel_english_font_size);
		hangeulFontSize = res
				.getDimension(R.dimen.input_panel_hangeul_font_size);
		hangeulSpaceFontSize = res
				.getDimension(R.dimen.input_panel_hangeul_space_font_size);
		otherFontSize = res.getDimension(R.dimen.input_panel_others_font_size);
	}

	/*
	 * 사전 구분자에 따라 폰트 리턴
	 */
	public Typeface getTypeface(int id) {
		LanguageConfig langConfig = LanguageConfig.getInstance(appContext);

		// Only US English and Korean get a handwriting-style typeface; an id for any other entry,
		// English UK included, falls through to Typeface.DEFAULT.
		if (langConfig.englishUs.nameResId == id) {
			return patrickHandTypeface;
		}

		if (langConfig.korean.nameResId == id) {
			return nanumPenTypeface;
		}

		return defaultTypeface;
	}

	/**
	 * 언어에 따라 폰트 사이즈 고정
	 */
	public float getFontSize(int id) {
		LanguageConfig langConfig = LanguageConfig.getInstance(appContext);

		// Same matching as getTypeface: korean's nameResId gives hangeulFontSize, and every
		// unmatched id gives otherFontSize.
		if (langConfig.englishUs.nameResId == id) {
			return englishFontSize;
		}

		if (langConfig.korean.nameResId == id) {
			return hangeulFontSize;
		}

		return otherFontSize;
	}

	/**
	 * 한글 문자(완성형 또는 자모) 여부 판단
	 */
	public static boolean isHangul(char headchar) {

		// 유니코드 한글 유효범위 체크
		if (Character.isLetter(headchar)) {
			// Examples: '가' is a letter in the Hangul Syllables block, so true; 'A' is a letter in
			// neither block, so false; ' ' and digits fail isLetter and reach the final false.
			if (Character.UnicodeBlock.HANGUL_SYLLABLES.equals(Character.UnicodeBlock
					.of(headchar))) {
				// Hangul combined.
				return true;
			} else if (Character.UnicodeBlock.HANGUL_JAMO.equals(Character.UnicodeBlock
					.of(headchar))) {
				// Hangul separated
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public static boolean isSpace(char headchar) {
		return headchar == ' ';
	}

	public Typeface getLightTypeface() {
		return lightTypeface;
	}

	public Typeface getMediumTypeface() {
		return mediumTypeface;
	}

	public float getHangeulSpaceFontSize() {
		return hangeulSpaceFontSize;
	}

	public void setLanguage(LanguageConfig.LanguageEntry language) {
		this.language = language;
	}

}
