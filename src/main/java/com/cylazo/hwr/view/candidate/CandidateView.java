/*
 * Wraps a CandidateLayout found after inflation, keeps the latest suggestion list, and relays
 * candidate taps to its own listener after clearing the displayed candidates. setSuggestions makes
 * the view visible and refills the layout; passing null empties it.
 */
package com.cylazo.hwr.view.candidate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cylazo.diopen.script.R;

import java.util.ArrayList;

public class CandidateView extends LinearLayout implements CandidateSelectListener {

    private CandidateLayout mCandidateLayout;
    private ArrayList<String> mSuggestions;
    private CandidateSelectListener mCandidateSelectListener;

    private void init() {

    }

    public void clearCandidates() {
        mCandidateLayout.reset();
        mCandidateLayout.removeAllViews();
    }

    public ArrayList<String> getSuggestions() {
        return mSuggestions;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout exists only after inflation, so every other method depends on this lookup
        // having run.
        mCandidateLayout = (CandidateLayout)findViewById(R.id.candidatelayout);
        mCandidateLayout.setOnCandidateSelectListener(this);
    }

    public CandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnCandidateSelectListener(CandidateSelectListener listener) {
        mCandidateSelectListener = listener;
    }

    public void setSuggestions(ArrayList<String> suggestions) {
        mSuggestions = suggestions;
        setVisibility(View.VISIBLE);
        mCandidateLayout.setCandidates(suggestions);
    }

    @Override
    public void onCandidateSelected(String selectedStr) {
        // Clearing first empties the layout, since setCandidates returns -1 on null. The listener
        // must already be set, as it is called without a null check.
        setSuggestions(null);
        mCandidateSelectListener.onCandidateSelected(selectedStr);
    }
}
