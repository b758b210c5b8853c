/*
 * Lays out a fixed row of equal-width candidate text views (five on large screens, three
 * otherwise) separated by thin vertical dividers, and reports the text of a tapped candidate to a
 * CandidateSelectListener. Each fill clears the row, then reuses or creates the cached text views,
 * styles them, fills them from the suggestion list and adds dividers for the filled slots. Colors
 * and sizes are read lazily from resources and cached in fields. reset drops the cached views so
 * the next fill builds new ones.
 */
package com.cylazo.hwr.view.candidate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylazo.diopen.script.R;

import app.dict.DictionaryExtractor;
import app.font.FontManager;

import java.util.ArrayList;

public class CandidateLayout extends LinearLayout {

    /**
     * Integer.MIN_VALUE marks a value not yet read from resources; the matching getter loads and
     * caches it on first use.
     */
    private int mDividerColor = Integer.MIN_VALUE;
    private int mHilightColor = Integer.MIN_VALUE;
    private int mBackgroundColor = Integer.MIN_VALUE;
    private int mFontSize = Integer.MIN_VALUE;
    private int mTextColor = Integer.MIN_VALUE;
    private int mVerticalDividerWidth = Integer.MIN_VALUE;

    private int mCandidateCount;
    private CandidateTextView[] mCandidateViews;
    private View[] mDividerViews;
    private ArrayList<View> mAddedViews;
    private CandidateSelectListener mCandidateSelectListener;

    /**
     * Shared by all candidate views; it sends the tapped view's text, and does nothing for sources
     * that are not TextViews or when no listener is set.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView clickedCandidateView = null;
            if (v instanceof TextView) {
                clickedCandidateView = (TextView)v;
            }
            
            if (clickedCandidateView != null) {
                String selectedStr = clickedCandidateView.getText().toString();
                if (mCandidateSelectListener != null) {
                    mCandidateSelectListener.onCandidateSelected(selectedStr);
                }
            }
        }
    };

    /**
     * Whether the candidate views accept touch events.
     */
    public boolean mEnabled = true;

    /**
     * Candidate cell that shrinks its own text to fit and ignores touches while mEnabled is false.
     */
    private class CandidateTextView extends TextView {
        public CandidateTextView(Context context) {
            super(context);
        }

        /**
         * Also reattaches the click listener, which undoes the null listener that clearCandidates
         * sets on views being reused.
         */
        public void applyStyle() {
            setGravity(Gravity.CENTER);
            setBackgroundColor(getCandidatesBackgroundColor());
            setTextColor(getCandidatesTextColor());
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getCandidatesFontSize());
            setOnClickListener(mOnClickListener);
            setClickable(true);
            Typeface typeface = FontManager.getInstance(getContext()).getMediumTypeface();
            setTypeface(typeface);
            setSingleLine();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

            // After drawing, lowers the text size in 0.5 px steps until the measured text fits the
            // width inside the padding. Each pass re-measures at the new size, so the loop ends at
            // the first size whose width fits.
            float borderWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            
            String candidateText = (String)getText();
            Paint paint = getPaint();
            float paintWidth = paint.measureText(candidateText);
            float textSize = getTextSize();
            
            while (paintWidth > borderWidth) {
                textSize -= 0.5f;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                paintWidth = paint.measureText(candidateText);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!mEnabled) {
                return false;
            }
            return super.onTouchEvent(event);
        }
    }

    private int getCandidatesVerticalDividerColor() {
        if (mDividerColor == Integer.MIN_VALUE) {
            mDividerColor = getResources().getColor(R.color.candidate_vertical_divider_color);
        }
        return mDividerColor;
    }

    private int getCandidatesTextHilightColor() {
        if (mHilightColor == Integer.MIN_VALUE) {
            mHilightColor = getResources().getColor(R.color.candidate_text_hilight_color);
        }
        return mHilightColor;
    }

    private int getCandidatesBackgroundColor() {
        if (mBackgroundColor == Integer.MIN_VALUE) {
            mBackgroundColor = getResources().getColor(R.color.candidate_bg_color);
        }
        return mBackgroundColor;
    }

    private int getCandidatesFontSize() {
        if (mFontSize == Integer.MIN_VALUE) {
            mFontSize = getResources().getDimensionPixelSize(R.dimen.candidates_font_size);
        }
        return mFontSize;
    }

    private int getCandidatesTextColor() {
        if (mTextColor == Integer.MIN_VALUE) {
            mTextColor = getResources().getColor(R.color.candidate_text_color);
        }
        return mTextColor;
    }

    /**
     * The dimension is truncated to whole pixels when cached, then returned as a float.
     */
    private float getCandidatesVerticalDividerWidth() {
        if (mVerticalDividerWidth == Integer.MIN_VALUE) {
            mVerticalDividerWidth = (int) getResources().getDimension(R.dimen.candidates_vertical_divider_width);
        }
        return mVerticalDividerWidth;
    }

    public CandidateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private View createDivider() {
        Context context = getContext();
        View divider = new View(context);
        divider.setBackgroundColor(getCandidatesVerticalDividerColor());
        return divider;
    }

    private void init(Context context) {
        // The slot count is fixed here; both arrays are sized from it, with one divider fewer than
        // the number of slots.
        mCandidateCount = DictionaryExtractor.isLargeScreen(context) ? 5 : 3;

        mCandidateViews = new CandidateTextView[mCandidateCount];
        mDividerViews = new View[mCandidateCount - 1];
        mAddedViews = new ArrayList<View>();
        setGravity(Gravity.CENTER);
    }

    private void showCandidates() {
        final ArrayList<View> addedViews = mAddedViews;
        final int size = addedViews.size();
        for (int i = 0; i < size; i++) {
            View object = addedViews.get(i);
            object.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides and removes all added candidate and divider views.
     */
    private void clearCandidates() {
        // Hides each view and drops its click listener before removing all children, leaving the
        // cached arrays intact for reuse.
        final ArrayList<View> addedViews = mAddedViews;

        final int size = addedViews.size();
        for (int i = 0; i < size; i++) {
            View object = addedViews.get(i);
            object.setVisibility(View.GONE);
            object.setOnClickListener(null);
        }
        addedViews.clear();
        removeAllViews();
    }

    /**
     * Only forgets the cached views and the added list; it does not remove children, which
     * CandidateView does right after calling it.
     */
    public void reset() {
        mAddedViews.clear();
        for (int i = 0; i < mCandidateViews.length; i++) {
            mCandidateViews[i] = null;
        }
        for (int i = 0; i < mDividerViews.length; i++) {
            mDividerViews[i] = null;
        }
    }

    /**
     * Dividers go at child indices 1, 3, 5 and so on, each one between two candidate views; for
     * example, two dividers in a row of three cells land after cells one and two.
     */
    private void addDividers(int dividerCount) {
        final View[] dividers = mDividerViews;
        final int dividerWidth = (int) getCandidatesVerticalDividerWidth();

        int index = 1;
        for (int i = 0; i < dividerCount; i++) {
            if (dividers[i] == null) {
                dividers[i] = createDivider();
            }

            LayoutParams params = new LayoutParams(dividerWidth, LayoutParams.FILL_PARENT);
            addView(dividers[i], index, params);
            index += 2;
            mAddedViews.add(dividers[i]);
        }
    }

    /**
     * Fills every slot, with slot i showing suggestions[i + 1], so the first entry is never shown
     * and startIndex only affects the guard. Slots past the end of the list are blank and
     * unclickable. Returns the number of filled slots, or -1 when the list is null or not longer
     * than startIndex.
     */
    int setCandidatesFrom(int startIndex, ArrayList<String> suggestions) {
        clearCandidates();

        if (suggestions != null && suggestions.size() > startIndex) {
            final CandidateTextView[] candidateViews = mCandidateViews;
            final ArrayList<View> addedViews = mAddedViews;
            final int suggestionSize = suggestions.size();
            final Context context = getContext();
            // Starts at 1, skipping entry 0; for example, with three slots and the list [a, b, c],
            // the slots show b, c and a blank.
            int suggestionIndex = 1;
            int validSuggestionCount = 0;
            for (int i = 0; i < mCandidateCount; i++) {
                CandidateTextView candidateTextView = candidateViews[i];
                if (candidateTextView == null) {
                    candidateTextView = new CandidateTextView(context);
                    candidateViews[i] = candidateTextView;
                }

                candidateTextView = candidateViews[i];
                candidateTextView.applyStyle();
                LayoutParams params = new LayoutParams(0, LayoutParams.FILL_PARENT);
                params.weight = 1;
                addView(candidateTextView, params);

                // A one-element list leaves every slot blank, so the count stays 0 and no dividers
                // are added.
                if (suggestionSize > 1) {
                    if (suggestionIndex < suggestionSize) {
                        CharSequence candidateStr = suggestions.get(suggestionIndex);
                        candidateTextView.setText(candidateStr);
                        validSuggestionCount++;
                    } else {
                        candidateTextView.setText("");
                        candidateTextView.setOnClickListener(null);
                        candidateTextView.setClickable(false);
                    }
                } else {
                    candidateTextView.setText("");
                    candidateTextView.setOnClickListener(null);
                    candidateTextView.setClickable(false);
                }
                
                addedViews.add(candidateTextView);
                ++suggestionIndex;
            }

            // A full row gets count minus one dividers; a partial row gets one per filled cell,
            // which also separates the last filled cell from the blank ones. For example, five
            // slots with two filled get two dividers.
            if (validSuggestionCount == mCandidateCount) {
                addDividers(validSuggestionCount - 1);
            } else {
                if (validSuggestionCount != 0 && validSuggestionCount < mCandidateCount) {
                    addDividers(validSuggestionCount);
                }
            }

            // Makes each added view visible again, undoing the GONE that clearCandidates set on
            // reused views.
            showCandidates();
            return validSuggestionCount;
        }

        return -1;
    }

    int setCandidates(ArrayList<String> suggestions) {
        return setCandidatesFrom(0, suggestions);
    }

    void setOnCandidateSelectListener(CandidateSelectListener listener) {
        mCandidateSelectListener = listener;
    }
}
