/*
 * Immutable pair of a language code and a type-flag mask; both fields are set once in the
 * constructor and only read afterwards.
 */
package com.cylazo.service.hwr.packet;

import java.io.Serializable;

public class DhwrLanguageSetting implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int mLanguage;
	private int mType;
	
	public DhwrLanguageSetting( int language, int type ) {
		mLanguage = language;
		mType = type;
	}
	
	public int getLanguage() {
		return mLanguage;
	}
	
	public int getType() {
		return mType;
	}
}
