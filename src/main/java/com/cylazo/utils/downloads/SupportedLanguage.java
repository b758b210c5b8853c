/*
 * Builds, once, the fixed table of 75 language entries the downloads code can offer, each with an
 * English label, a label in the language itself and an underscore-separated code. A static factory
 * makes the table and an interface constant stores it, so every class that reads or implements the
 * interface sees the same array, in the index order the factory sets.
 */
package com.cylazo.utils.downloads;

/**
 * Interface for handling supported languages.
 */
public interface SupportedLanguage {
  /**
   * Interface fields are implicitly public, static and final, so this calls createLanguageList
   * once, when the interface is initialized, and every reader shares that one array instance.
   */
  LanguageInfo[] languageList = createLanguageList();

  /**
   * Returns a new array on each call. Every entry is created first and slots are assigned
   * afterwards, so the declaration list and the index layout are kept separate and reordering the
   * declarations does not change any index.
   */
  public static LanguageInfo[] createLanguageList() {
    // The length must equal the number of assignments below: 75 slots for indices 0 through 74.
    // Adding a language means raising this size, or the new slot throws
    // ArrayIndexOutOfBoundsException, while an unfilled slot would stay null.
    LanguageInfo[] languageList = new LanguageInfo[75];

    // Constructor arguments are passed in this order: English-language label, label written in the
    // language itself, then a lowercase language and uppercase region code joined by an
    // underscore, for example "Spanish (Mexico)", "español (México)", "es_MX".
    LanguageInfo EN_CA = new LanguageInfo("English (Canada)", "English (Canada)", "en_CA");
    LanguageInfo ES_MX = new LanguageInfo("Spanish (Mexico)", "español (México)", "es_MX");
    LanguageInfo AF_ZA = new LanguageInfo("Afrikaans", "Afrikaans", "af_ZA");
    LanguageInfo ID_ID = new LanguageInfo("Indonesian", "Bahasa Indonesia", "id_ID");
    LanguageInfo MS_MY = new LanguageInfo("Malay", "Bahasa Melayu", "ms_MY");
    LanguageInfo CA_ES = new LanguageInfo("Catalan", "català", "ca_ES");
    LanguageInfo CS_CZ = new LanguageInfo("Czech", "čeština", "cs_CZ");
    LanguageInfo DA_DK = new LanguageInfo("Danish", "dansk", "da_DK");
    LanguageInfo DE_DE = new LanguageInfo("German (Germany)", "Deutsch (Deutschland)", "de_DE");
    LanguageInfo DE_AT = new LanguageInfo("German (Austria)", "Deutsch (Österreich)", "de_AT");
    LanguageInfo ET_EE = new LanguageInfo("Estonian", "eesti", "et_EE");
    LanguageInfo EN_AS = new LanguageInfo("English (American Samoa)", "English (American Samoa)", "en_AS");
    LanguageInfo EN_UK = new LanguageInfo("English (United Kingdom)", "English (United Kingdom)", "en_UK");
    LanguageInfo EN_US = new LanguageInfo("English (United States)", "English (United States)", "en_US");
    LanguageInfo ES_ES = new LanguageInfo("Spanish", "español", "es_ES");
    LanguageInfo EU_ES = new LanguageInfo("Basque", "euskara", "eu_ES");
    LanguageInfo FR_FR = new LanguageInfo("French", "français", "fr_FR");
    LanguageInfo GA_IE = new LanguageInfo("Irish", "Gaeilge", "ga_IE");
    LanguageInfo GL_ES = new LanguageInfo("Galician", "galego", "gl_ES");
    LanguageInfo HR_HR = new LanguageInfo("Croatian", "hrvatski", "hr_HR");
    LanguageInfo XH_ZA = new LanguageInfo("Xhosa", "isiXhosa", "xh_ZA");
    LanguageInfo ZU_ZA = new LanguageInfo("Zulu", "isiZulu", "zu_ZA");
    LanguageInfo IS_IS = new LanguageInfo("Icelandic", "íslenska", "is_IS");
    LanguageInfo IT_IT = new LanguageInfo("Italian", "italiano", "it_IT");
    LanguageInfo SW_KE = new LanguageInfo("Swahili", "Kiswahili", "sw_KE");
    LanguageInfo LV_LV = new LanguageInfo("Latvian", "latviešu", "lv_LV");
    LanguageInfo TO_TO = new LanguageInfo("Tongan", "lea fakatonga", "to_TO");
    LanguageInfo LT_LT = new LanguageInfo("Lithuanian", "lietuvių", "lt_LT");
    LanguageInfo HU_HU = new LanguageInfo("Hungarian", "magyar", "hu_HU");
    LanguageInfo MI_NZ = new LanguageInfo("Maori", "Māori", "mi_NZ");
    LanguageInfo FJ_FJ = new LanguageInfo("Fijian", "Na vosa vaka-Viti", "fj_FJ");
    LanguageInfo NL_NL = new LanguageInfo("Dutch", "Nederlands", "nl_NL");
    LanguageInfo NL_BE = new LanguageInfo("Dutch (Belgium)", "Belgium", "nl_BE");
    LanguageInfo NB_NO = new LanguageInfo("Norwegian Bokmal", "norsk bokmål", "nb_NO");
    LanguageInfo NN_NO = new LanguageInfo("Norwegian Nynorsk", "nynorsk", "nn_NO");
    LanguageInfo OM_KE = new LanguageInfo("Oromo", "Oromoo", "om_KE");
    LanguageInfo PL_PL = new LanguageInfo("Polish", "polski", "pl_PL");
    LanguageInfo PT_BR = new LanguageInfo("Portuguese (Brazil)", "português (Brazil)", "pt_BR");
    LanguageInfo PT_PT = new LanguageInfo("Portuguese (Portugal)", "português (Portugal)", "pt_PT");
    LanguageInfo TY_PF = new LanguageInfo("Tahiti", "Reo Tahiti", "ty_PF");
    LanguageInfo RO_RO = new LanguageInfo("Romanian", "română", "ro_RO");
    LanguageInfo ST_ZA = new LanguageInfo("Sotho", "Sesotho", "st_ZA");
    LanguageInfo SQ_AL = new LanguageInfo("Albanian", "shqip ", "sq_AL");
    LanguageInfo SS_ZA = new LanguageInfo("Swati", "SiSwati", "ss_ZA");
    LanguageInfo SK_SK = new LanguageInfo("Slovak", "slovenčina", "sk_SK");
    LanguageInfo SL_SI = new LanguageInfo("Slovenian", "slovenščina", "sl_SI");
    LanguageInfo FI_FI = new LanguageInfo("Finnish", "suomi", "fi_FI");
    LanguageInfo SV_SE = new LanguageInfo("Swedish", "svenska", "sv_SE");
    LanguageInfo VI_VN = new LanguageInfo("Vietnamese", "Tiếng Việt", "vi_VN");
    LanguageInfo TR_TR = new LanguageInfo("Turkish", "Türkçe", "tr_TR");
    LanguageInfo EL_GR = new LanguageInfo("Greek", "Ελληνικά", "el_GR");
    LanguageInfo BE_BY = new LanguageInfo("Belarusian", "беларуская", "be_BY");
    LanguageInfo BG_BG = new LanguageInfo("Bulgarian", "Български", "bg_BG");
    LanguageInfo KK_KZ = new LanguageInfo("Kazakh", "қазақ тілі", "kk_KZ");
    LanguageInfo MK_MK = new LanguageInfo("Macedonian", "македонски", "mk_MK");
    LanguageInfo MN_MN = new LanguageInfo("Mongolian", "Монгол хэл Mongol khel", "mn_MN");
    LanguageInfo RU_RU = new LanguageInfo("Russian", "русский", "ru_RU");
    LanguageInfo SR_RS = new LanguageInfo("Serbian", "Srpski", "sr_RS");
    LanguageInfo TT_RU = new LanguageInfo("Tatar", "татар теле", "tt_RU");
    LanguageInfo UK_UA = new LanguageInfo("Ukrainian", "українська", "uk_UA");
    LanguageInfo HE_IL = new LanguageInfo("Hebrew", "עברית", "he_IL");
    LanguageInfo UR_PK = new LanguageInfo("Urdu", "اردو", "ur_PK");
    LanguageInfo AR_AE = new LanguageInfo("Arabic", "العربية", "ar_AE");
    LanguageInfo FA_IR = new LanguageInfo("Persian", "فارسی", "fa_IR");
    LanguageInfo HI_IN = new LanguageInfo("Hindi", "हिन्दी", "hi_IN");
    LanguageInfo BN_BD = new LanguageInfo("Bengali", "বাংলা", "bn_BD");
    LanguageInfo TH_TH = new LanguageInfo("Thai", "ไทย", "th_TH");
    LanguageInfo JA_JP = new LanguageInfo("Japanese", "日本語", "ja_JP");
    // This code carries a third segment, as ko_KR_zh does too, so splitting these codes on the
    // underscore yields three pieces rather than the usual language and region pair.
    LanguageInfo JA_JP_ZH = new LanguageInfo("Japanese (Kanji)", "日本語 (かんじ)", "ja_JP_zh");
    LanguageInfo ZH_CN = new LanguageInfo("Chinese (China)", "中文 (中国)", "zh_CN");
    LanguageInfo ZH_TW = new LanguageInfo("Chinese (Taiwan)", "中文 (台灣)", "zh_TW");
    LanguageInfo ZH_HK = new LanguageInfo("Chinese (Hongkong)", "中文 (香港)", "zh_HK");
    LanguageInfo KO_KR = new LanguageInfo("Korean", "한국어", "ko_KR");
    LanguageInfo KO_KR_ZH = new LanguageInfo("Korean (Hanja)", "한자 (한국)", "ko_KR_zh");
    // Declared last and placed at the final index, after the Korean entries rather than among the
    // other Latin-script labels.
    LanguageInfo AZ_AZ = new LanguageInfo("Azerbaijani", "Azərbaycanca", "az_AZ");

    // Index order is the only ordering the table has: Canadian English and Mexican Spanish are
    // placed first, ahead of the alphabetical run.
    languageList[0] = EN_CA;

    languageList[1] = ES_MX;

    // Indices 2 through 49 hold Latin-script entries sorted roughly by their native label, from
    // Afrikaans to Türkçe, so languageList[13] is the en_US entry.
    languageList[2] = AF_ZA;
    languageList[3] = ID_ID;
    languageList[4] = MS_MY;
    languageList[5] = CA_ES;
    languageList[6] = CS_CZ;
    languageList[7] = DA_DK;
    languageList[8] = DE_DE;
    languageList[9] = DE_AT;
    languageList[10] = ET_EE;
    languageList[11] = EN_AS;
    languageList[12] = EN_UK;
    languageList[13] = EN_US;
    languageList[14] = ES_ES;
    languageList[15] = EU_ES;
    languageList[16] = FR_FR;
    languageList[17] = GA_IE;
    languageList[18] = GL_ES;
    languageList[19] = HR_HR;
    languageList[20] = XH_ZA;
    languageList[21] = ZU_ZA;
    languageList[22] = IS_IS;
    languageList[23] = IT_IT;
    languageList[24] = SW_KE;
    languageList[25] = LV_LV;
    languageList[26] = TO_TO;
    languageList[27] = LT_LT;
    languageList[28] = HU_HU;
    languageList[29] = MI_NZ;
    languageList[30] = FJ_FJ;
    languageList[31] = NL_NL;
    languageList[32] = NL_BE;
    languageList[33] = NB_NO;
    languageList[34] = NN_NO;
    languageList[35] = OM_KE;
    languageList[36] = PL_PL;
    languageList[37] = PT_BR;
    languageList[38] = PT_PT;
    languageList[39] = TY_PF;
    languageList[40] = RO_RO;
    languageList[41] = ST_ZA;
    languageList[42] = SQ_AL;
    languageList[43] = SS_ZA;
    languageList[44] = SK_SK;
    languageList[45] = SL_SI;
    languageList[46] = FI_FI;
    languageList[47] = SV_SE;
    languageList[48] = VI_VN;
    languageList[49] = TR_TR;

    // Indices 50 through 59 hold the Greek entry and mostly Cyrillic-script entries. After them
    // come groups for Hebrew, Urdu, Arabic, Persian, Hindi and Bengali, Thai, Japanese and
    // Chinese, and Korean, each group separated by a blank line.
    languageList[50] = EL_GR;
    languageList[51] = BE_BY;
    languageList[52] = BG_BG;
    languageList[53] = KK_KZ;
    languageList[54] = MK_MK;
    languageList[55] = MN_MN;
    languageList[56] = RU_RU;
    languageList[57] = SR_RS;
    languageList[58] = TT_RU;
    languageList[59] = UK_UA;

    languageList[60] = HE_IL;

    languageList[61] = UR_PK;

    languageList[62] = AR_AE;

    languageList[63] = FA_IR;

    languageList[64] = HI_IN;
    languageList[65] = BN_BD;

    languageList[66] = TH_TH;

    languageList[67] = JA_JP;
    languageList[68] = JA_JP_ZH;
    languageList[69] = ZH_CN;
    languageList[70] = ZH_TW;
    languageList[71] = ZH_HK;

    languageList[72] = KO_KR;
    languageList[73] = KO_KR_ZH;
    // Index 74 is the last valid slot of the 75-element array, so every slot is filled and none is
    // left null.
    languageList[74] = AZ_AZ;

    // Callers receive the array itself, not a copy; the interface constant holds the one made at
    // initialization.
    return languageList;
  }  
}
