/*
 * Holds a language's internal name, display name and code, plus a supported flag that starts true.
 * Instances come from SupportedLanguage.languageList and are shared with every Item that matches
 * by name, so changing the flag here affects all of them.
 */
package com.cylazo.utils.downloads;

public class LanguageInfo {
	private String languageName;
	private String languageDisplayName;
	private String languageCode;
	private boolean supported;

	public LanguageInfo(String name, String displayName, String code) {
		this.languageName = name;
		this.languageDisplayName = displayName;
		this.languageCode = code;
		this.supported = true;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public String getLanguageDisplayName() {
		return languageDisplayName;
	}

	/**
	 * Item.findLanguage matches this value exactly against an item's name.
	 */
	public String getLanguageName() {
		return languageName;
	}

	public boolean isSupportedLanguage() {
		return supported;
	}

	/**
	 * ItemManager.setNotSupportLanguageList sets this to false to hide a language from the item
	 * list.
	 */
	public void setSupportedLanguage(boolean enable) {
		supported = enable;
	}

}
