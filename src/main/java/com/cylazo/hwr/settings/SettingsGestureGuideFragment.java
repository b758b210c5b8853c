/*
 * Builds the gesture guide page: a SettingGuideListView backed by a TutorialAnimAdapter over
 * GuideActivity's gesture titles and animations. When DictionaryExtractor.isLargeScreen reports a
 * large screen, the adapter gets half the gesture animation count; otherwise it gets the full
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

public class SettingsGestureGuideFragment extends ParentFragment {
	private TutorialAnimAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prepareView();
		
		int animCount = GuideActivity.gestureAnimCount;
		int adapterAnimCount;
		if (DictionaryExtractor.isLargeScreen(getActivity()))
			adapterAnimCount = animCount / 2;
		else
			adapterAnimCount = animCount;
		
		final int titleResIds[] = GuideActivity.gestureTitleResIds;
		final int animResIds[] = GuideActivity.gestureAnimResIds;
		adapter = new TutorialAnimAdapter(getActivity(), titleResIds, animResIds, adapterAnimCount);
		
		SettingGuideListView gestureList = (SettingGuideListView)inflater.inflate(R.layout.setting_guide_layout, container, false);
		gestureList.setAdapter(adapter);
		return gestureList;
	}
}
