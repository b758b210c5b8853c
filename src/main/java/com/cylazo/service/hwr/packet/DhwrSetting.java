/*
 * Holds recognition options: an ordered list of language and type-flag pairs, a candidate limit
 * that starts at 30, an optional orientation and an optional user character set. Callers fill it
 * through the add and set methods. equals and hashCode both cover all four fields, so two settings
 * can be compared or used as hash keys consistently.
 */
package com.cylazo.service.hwr.packet;

import java.io.Serializable;
import java.util.Vector;

public class DhwrSetting implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public static class DhwrLanguageList extends Vector< DhwrLanguageSetting > {
		private static final long serialVersionUID = 4166713014248118215L;
	}
	
	private DhwrLanguageList mLanguageList;
	private int mMaxCandidate;
	private final int DEFAULT_MAX_CANDIDATE = 30;
	
	private DhwrOrientation mOrientation;
	private String mUserCharSet;
	
	/**
	 * Starts with an empty, non-null language list and the default limit of 30. Orientation and
	 * user character set stay null until their setters run.
	 */
	public DhwrSetting() {
		mLanguageList = new DhwrLanguageList();
		mMaxCandidate = DEFAULT_MAX_CANDIDATE;
	}
	
	/**
	 * Appends a new pair at the end. Nothing checks for a language already present, so duplicates
	 * stay, and the order of the calls is kept.
	 */
	public void addLanguage( int language, int type ) {
		mLanguageList.add( new DhwrLanguageSetting( language, type ) );
	}
	
	public void clearLanguage() {
		mLanguageList.clear();
	}
	
	/**
	 * Language lists are compared element by element through Vector.equals. DhwrLanguageSetting
	 * does not override equals, so two lists match only when they hold the very same setting
	 * objects, not merely equal codes and types.
	 */
	@Override
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		DhwrSetting other = (DhwrSetting) obj;
		if ( mLanguageList == null ) {
			if ( other.mLanguageList != null )
				return false;
		} else if ( !mLanguageList.equals( other.mLanguageList ) )
			return false;
		if ( mMaxCandidate != other.mMaxCandidate )
			return false;
		if ( mOrientation == null ) {
			if ( other.mOrientation != null )
				return false;
		} else if ( !mOrientation.equals( other.mOrientation ) )
			return false;
		if ( mUserCharSet == null ) {
			if ( other.mUserCharSet != null )
				return false;
		} else if ( !mUserCharSet.equals( other.mUserCharSet ) )
			return false;
		return true;
	}
	
	/**
	 * Returns the internal list itself, so adding or removing through it changes this setting and
	 * its hash code.
	 */
	public DhwrLanguageList getLanguageList() {
		return mLanguageList;
	}

	public int getMaxCandidate() {
		return mMaxCandidate;
	}

	public DhwrOrientation getOrientation() {
		return mOrientation;
	}

	public String getUserCharSet() {
		return mUserCharSet;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( mLanguageList == null ) ? 0 : mLanguageList.hashCode() );
		result = prime * result + mMaxCandidate;
		result = prime * result + ( ( mOrientation == null ) ? 0 : mOrientation.hashCode() );
		result = prime * result + ( ( mUserCharSet == null ) ? 0 : mUserCharSet.hashCode() );
		return result;
	}
	
	/**
	 * Replaces the default of 30 with any int; no range is checked, so zero or negative values are
	 * stored as given.
	 */
	public void setMaxCandidate( int maxCandidate ) {
		this.mMaxCandidate = maxCandidate;
	}
	
	public void setOrientation( DhwrOrientation orientation ) {
		this.mOrientation = orientation;
	}
	
	public void setUserCharSet( String userCharSet ) {
		this.mUserCharSet = userCharSet;
	}
}
