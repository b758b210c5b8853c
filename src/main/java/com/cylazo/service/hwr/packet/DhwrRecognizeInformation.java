/*
 * Carries one recognition request: the ink, the setting, and the session inherited from
 * DhwrClientData.
 */
package com.cylazo.service.hwr.packet;

import java.util.Vector;

public class DhwrRecognizeInformation extends DhwrClientData {
	
	private static final long serialVersionUID = 2825802158771987396L;
	
	/**
	 * Ink nests two Vector levels: an ordered list of strokes, each stroke a sequence of DhwrPoint
	 * values.
	 */
	public static class DhwrInk extends Vector < DhwrStroke > {
		private static final long serialVersionUID = 4166713014248118215L;
	}
	
	public static class DhwrStroke extends Vector < DhwrPoint > {
		private static final long serialVersionUID = -6736415449312623081L;
	}
	
	public DhwrInk ink;
	public DhwrSetting setting;
	
}
