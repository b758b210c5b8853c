/*
 * Shows a three-level guide as an expandable list. onCreateView loads the category titles,
 * attaches GuideExpandableAdapter and opens the first group. The adapter then builds every row
 * from static resource arrays and counts held by GuideActivity. Group 0 shows the activity's
 * installation layout. Groups 1 and 2 show animated tutorial and gesture cards, two per row on
 * large screens and one per row otherwise. All positions, counts and recycled-view shapes in the
 * adapter rest on this split by group position.
 */
package app.guide;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.guide.GuideActivity;
import com.cylazo.hwr.settings.guide.InstallationGuideLayout;
import com.cylazo.hwr.settings.guide.TutorialAnimImageLayout;

import app.dict.DictionaryExtractor;

public class GuideFragment extends Fragment {

    /**
     * Group titles from R.array.guide_catogory_array; their count sets the group count and their
     * text labels each header.
     */
    private String[] categories;

    private ExpandableListView listView;
    private ExpandableListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent because the returned list itself becomes the fragment's root
        // view.
        listView = (ExpandableListView) inflater.inflate(R.layout.guide_fragment_layout, null);
        adapter = new GuideExpandableAdapter();
        // Must be filled before setAdapter, since the list may ask getGroupCount and getGroup,
        // which read this array, as soon as an adapter is attached.
        categories = getResources().getStringArray(R.array.guide_catogory_array);
        listView.setAdapter(adapter);

        // Opens the installation group when the screen first appears.
        listView.expandGroup(0);

        return listView;
    }

    /**
     * Maps group positions to content by fixed numbers: 0 for installation, 1 for tutorial
     * animations, 2 for gesture animations. Any change to the category array must keep that order.
     */
    public class GuideExpandableAdapter extends BaseExpandableListAdapter {
        /**
         * Cached header views, stored in the row's tag so a recycled header skips findViewById.
         */
        public class GuideGroupViewHolder {
            public TextView title;
            public ImageView indicator;
        }

        /**
         * Cached child views. For group 0 only view is set; for groups 1 and 2 both layouts are
         * set too.
         */
        public class GuideChildViewHolder {
            public View view;
            public TutorialAnimImageLayout firstLayout;
            public TutorialAnimImageLayout secondLayout;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return GuideActivity.stateIndexGroups[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Uses the group position as the view type, so a recycled child view only comes back to
         * the group whose layout it has.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return groupPosition;
        }

        /**
         * Must match the three group positions 0 to 2; a group at position 3 or above would give a
         * type outside this range.
         */
        @Override
        public int getChildTypeCount() {
            return 3;
        }

        /**
         * Creates or reuses a child row, then fills it for its group. In two-column mode, row n
         * reads array entries 2n and 2n+1; for example row 1 shows entries 2 and 3. In one-column
         * mode it reads entry n only.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = null;
            TutorialAnimImageLayout firstLayout = null;
            TutorialAnimImageLayout secondLayout = null;
            int groupType = getChildType(groupPosition, childPosition);
            int childCount = getChildrenCount(groupPosition);
            // A new row is built to match its group type. A reused row takes its views from the
            // holder in its tag.
            if (null == convertView) {
                GuideChildViewHolder holder = new GuideChildViewHolder();
                switch (groupType) {
                    case 0:
                        // The installation view comes from the activity, not from an inflated
                        // layout, and its item states are refreshed before it is shown.
                        view = ((GuideActivity) getActivity()).getGuideLayout();
                        ((InstallationGuideLayout) view).refreshItemStates();
                        break;

                    case 1:
                    case 2:
                        view = FrameLayout.inflate(getActivity(), R.layout.tutorial_anim_root_layout, null);

                        firstLayout = (TutorialAnimImageLayout) view.findViewById(R.id.tutorial_anim_item_first);
                        holder.firstLayout = firstLayout;
                        secondLayout = (TutorialAnimImageLayout) view.findViewById(R.id.tutorial_anim_item_second);
                        holder.secondLayout = secondLayout;

                        // The second card is only made visible in two-column mode; otherwise it
                        // keeps the visibility the layout file gives it.
                        if (DictionaryExtractor.isLargeScreen(getActivity())) {
                            secondLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                holder.view = view;
                view.setTag(holder);
            } else {
                GuideChildViewHolder holder = (GuideChildViewHolder) convertView.getTag();
                view = holder.view;
                firstLayout = holder.firstLayout;
                secondLayout = holder.secondLayout;
            }

            // Runs for new and reused rows alike. For group 0 this fetches and refreshes the
            // activity's layout again and returns it in place of the cached view.
            switch (groupType) {
                case 0:
                    view = ((GuideActivity) getActivity()).getGuideLayout();
                    ((InstallationGuideLayout) view).refreshItemStates();
                    break;

                case 1:
                    // In two-column mode the left card also gets a right margin from
                    // tutorial_layout_horizontal_margin.
                    if (DictionaryExtractor.isLargeScreen(getActivity())) {
                        firstLayout.initViews();
                        firstLayout.setHowToStr(GuideActivity.tutorialTitleResIds[childPosition * 2]);
                        firstLayout.setAnimImageDrawableRscId(GuideActivity.tutorialAnimResIds[childPosition * 2]);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstLayout.getLayoutParams();
                        layoutParams.rightMargin = (int) getResources().getDimension(
                                R.dimen.tutorial_layout_horizontal_margin);
                        firstLayout.setLayoutParams(layoutParams);

                        secondLayout.initViews();
                        secondLayout.setHowToStr(GuideActivity.tutorialTitleResIds[childPosition * 2 + 1]);
                        secondLayout.setAnimImageDrawableRscId(GuideActivity.tutorialAnimResIds[childPosition * 2 + 1]);
                    } else {
                        firstLayout.initViews();
                        firstLayout.setHowToStr(GuideActivity.tutorialTitleResIds[childPosition]);
                        firstLayout.setAnimImageDrawableRscId(GuideActivity.tutorialAnimResIds[childPosition]);
                    }
                    // Only the last row gets the bottom margin. Every other row sets it back to 0,
                    // because a recycled view may still hold the margin from when it was last.
                    if (childPosition == childCount - 1) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstLayout.getLayoutParams();
                        layoutParams.bottomMargin = (int) getResources().getDimension(
                                R.dimen.tutorial_layout_vertical_margin);
                        firstLayout.setLayoutParams(layoutParams);
                    } else {
                        ((LinearLayout.LayoutParams) firstLayout.getLayoutParams()).bottomMargin = 0;
                    }
                    break;
                // Same layout logic as group 1, but reading the gesture title and animation
                // arrays.
                case 2:
                    if (DictionaryExtractor.isLargeScreen(getActivity())) {
                        firstLayout.initViews();
                        firstLayout.setHowToStr(GuideActivity.gestureTitleResIds[childPosition * 2]);
                        firstLayout.setAnimImageDrawableRscId(GuideActivity.gestureAnimResIds[childPosition * 2]);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstLayout.getLayoutParams();
                        layoutParams.rightMargin = (int) getResources().getDimension(
                                R.dimen.tutorial_layout_horizontal_margin);
                        firstLayout.setLayoutParams(layoutParams);

                        secondLayout.initViews();
                        secondLayout.setHowToStr(GuideActivity.gestureTitleResIds[childPosition * 2 + 1]);
                        secondLayout.setAnimImageDrawableRscId(GuideActivity.gestureAnimResIds[childPosition * 2 + 1]);
                    } else {
                        firstLayout.initViews();
                        firstLayout.setHowToStr(GuideActivity.gestureTitleResIds[childPosition]);
                        firstLayout.setAnimImageDrawableRscId(GuideActivity.gestureAnimResIds[childPosition]);
                    }
                    if (childPosition == childCount - 1) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstLayout.getLayoutParams();
                        layoutParams.bottomMargin = (int) getResources().getDimension(
                                R.dimen.tutorial_layout_vertical_margin);
                        firstLayout.setLayoutParams(layoutParams);
                    } else {
                        ((LinearLayout.LayoutParams) firstLayout.getLayoutParams()).bottomMargin = 0;
                    }
                    break;
            }

            return view;
        }

        /**
         * Group 0 always has one child. Groups 1 and 2 take GuideActivity's animation count,
         * halved on large screens. The division is by integer, so a count of 7 gives 3 rows and
         * entry 6 is never shown. Positions outside 0 to 2 give 0.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 0;
            switch (groupPosition) {
                case 0:
                    count = 1;
                    break;

                case 1:
                    count = GuideActivity.tutorialAnimCount;
                    if (DictionaryExtractor.isLargeScreen(getActivity())) {
                        count /= 2;
                    }
                    break;

                case 2:
                    count = GuideActivity.gestureAnimCount;
                    if (DictionaryExtractor.isLargeScreen(getActivity())) {
                        count /= 2;
                    }
                    break;
            }
            return count;
        }

        /**
         * Returns the title string itself; getGroupView reads the array directly rather than
         * calling this.
         */
        @Override
        public Object getGroup(int groupPosition) {
            return categories[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return categories.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are not unique, which is consistent with hasStableIds returning false.
            return 0;
        }

        /**
         * Inflates the header once per recycled view, then sets its title and picks the
         * indicator's state set by whether the group is expanded.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            TextView title = null;
            ImageView indicator = null;
            if (null == convertView) {
                view = View.inflate(getActivity(), R.layout.guide_category_layout, null);
                title = (TextView) view.findViewById(R.id.guide_title);
                indicator = (ImageView) view.findViewById(R.id.guide_group_indicator_btn);
                GuideGroupViewHolder holder = new GuideGroupViewHolder();
                holder.indicator = indicator;
                holder.title = title;
                view.setTag(holder);

            } else {
                GuideGroupViewHolder holder = (GuideGroupViewHolder) convertView.getTag();
                title = holder.title;
                indicator = holder.indicator;
            }

            title.setText(categories[groupPosition]);

            // Passing false to setImageState replaces the image's state instead of merging it with
            // the view's own drawable state.
            if (isExpanded) {
                indicator.setImageState(GuideActivity.expandedStateSet, false);
            } else {
                indicator.setImageState(GuideActivity.emptyStateSet, false);
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Child rows only display content and cannot be selected.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
