/*
 * Callback receiving the text of a candidate the user tapped.
 */
package com.cylazo.hwr.view.candidate;

public interface CandidateSelectListener {
    void onCandidateSelected(String word);
}
