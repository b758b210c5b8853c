/*
 * Lets a subclass read the header list and the header now shown. onCreate fills headers only while
 * the list is still empty, and both switchToHeader and setSelectedHeader keep currentHeader in
 * step. onIsMultiPane goes through isDualPane, so a subclass overrides isDualPane to force one or
 * two panes.
 */
package com.cylazo.hwr.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A PreferenceActivity whose subclass sees its headers and the header being shown, selects a
 * header itself, and decides whether both panes are shown.
 */
public abstract class CustomPreferenceActivity extends PreferenceActivity {

    protected ArrayList<Header> headers = new ArrayList<Header>();
    protected Header currentHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity takes its headers from the saved state without onBuildHeaders.
        if (headers.isEmpty()) {
            // Fills the list that the subclass reads; the adapter is then told its data changed,
            // so the list redraws its rows.
            onBuildHeaders(headers);
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof android.widget.BaseAdapter) {
                ((android.widget.BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    /** Marks the header as the one shown and checks its row in the list. */
    public void setSelectedHeader(Header header) {
        currentHeader = header;
        ListView list = getListView();
        int index = -1;
        for (int i = 0; header != null && i < headers.size(); i++) {
            Header candidate = headers.get(i);
            // A header matches by identity, or by an equal id when it has one; the loop keeps the
            // last match.
            if (candidate == header || (header.id != HEADER_ID_UNDEFINED && candidate.id == header.id)) {
                index = i;
            }
        }
        if (index >= 0) {
            list.setItemChecked(index, true);
        } else {
            // A null header or one that is not in the list leaves no row checked.
            list.clearChoices();
        }
    }

    public boolean isDualPane() {
        // Calls super directly: calling onIsMultiPane here would come back to this method and
        // recurse without end.
        return super.onIsMultiPane();
    }

    @Override
    public boolean onIsMultiPane() {
        return isDualPane();
    }

    @Override
    public void switchToHeader(Header header) {
        super.switchToHeader(header);
        currentHeader = header;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only fragments of this activity's package or its subpackages may be shown; a null name
        // is refused.
        return fragmentName != null && fragmentName.startsWith(getClass().getPackage().getName() + ".");
    }
}
