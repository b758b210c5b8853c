/*
 * Builds the tutorial page: a SettingGuideListView backed by a TutorialAnimAdapter over
 * GuideActivity's tutorial titles and animations. When DictionaryExtractor.isLargeScreen reports a
 * large screen, the adapter gets half the tutorial animation count; otherwise it gets the full
 * count.
 */
package com.cylazo.hwr.settings;

import app.dict.DictionaryExtractor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tutorial.TutorialAnimAdapter;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.guide.GuideActivity;

public class SettingsTutorialFragment extends ParentFragment {
	private TutorialAnimAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prepareView();
		
		int animCount = GuideActivity.tutorialAnimCount;
		int adapterAnimCount;
		if (DictionaryExtractor.isLargeScreen(getActivity()))
			adapterAnimCount = animCount / 2;
		else
			adapterAnimCount = animCount;
		
		final int titleResIds[] = GuideActivity.tutorialTitleResIds;
		final int animResIds[] = GuideActivity.tutorialAnimResIds;
		adapter = new TutorialAnimAdapter(getActivity(), titleResIds, animResIds, adapterAnimCount);
		
		SettingGuideListView tutorialList = (SettingGuideListView)inflater.inflate(R.layout.setting_guide_layout, container, false);
		tutorialList.setAdapter(adapter);
		return tutorialList;
	}
}
