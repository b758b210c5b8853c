/*
 * Fills a plain list with animated how-to cards, taking string and drawable resource ids from
 * arrays given by the caller. getView inflates a root layout holding two card layouts and caches
 * both in a TutorialViewHolder on the view's tag. On large screens each row shows entries 2n and
 * 2n+1; otherwise only entry n. The caller's count is the number of rows, so in two-column mode
 * both arrays need at least twice that many entries.
 */
package app.tutorial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cylazo.diopen.script.R;
import com.cylazo.hwr.settings.guide.TutorialAnimImageLayout;

import app.dict.DictionaryExtractor;

public class TutorialAnimAdapter extends BaseAdapter {
    /**
     * Number of rows the list shows, not the number of entries in the arrays.
     */
    private int count;
    private Context context;
    private int[] howToStrings;
    private int[] drawableIds;

    public TutorialAnimAdapter(Context context, int[] howToStrings, int[] drawableIds, int count) {
        this.context = context;
        this.howToStrings = howToStrings;
        this.drawableIds = drawableIds;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the string id at the raw position, without the doubling getView uses on large
        // screens.
        return howToStrings[position];
    }

    @Override
    public long getItemId(int itemId) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows only display content and cannot be clicked.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TutorialAnimImageLayout firstLayout = null;
        TutorialAnimImageLayout secondLayout = null;

        View view = convertView;
        if (null == view) {
            view = FrameLayout.inflate(context, R.layout.tutorial_anim_root_layout, null);

            TutorialViewHolder holder = new TutorialViewHolder();

            firstLayout = (TutorialAnimImageLayout) view.findViewById(R.id.tutorial_anim_item_first);
            holder.firstLayout = firstLayout;
            secondLayout = (TutorialAnimImageLayout) view.findViewById(R.id.tutorial_anim_item_second);
            holder.secondLayout = secondLayout;

            // The second card is shown only in two-column mode, where its array entries are filled
            // below.
            if (DictionaryExtractor.isLargeScreen(context)) {
                secondLayout.setVisibility(View.VISIBLE);
            }

            view.setTag(holder);
        } else {
            TutorialViewHolder holder = (TutorialViewHolder) view.getTag();
            firstLayout = holder.firstLayout;
            secondLayout = holder.secondLayout;
        }

        // Example with count 3 on a large screen: row 2 reads entries 4 and 5, so each array needs
        // at least 6 entries.
        if (DictionaryExtractor.isLargeScreen(context)) {
            firstLayout.initViews();
            firstLayout.setHowToStr(howToStrings[position * 2]);
            firstLayout.setAnimImageDrawableRscId(drawableIds[position * 2]);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstLayout.getLayoutParams();
            layoutParams.rightMargin = (int) context.getResources().getDimension(
                    R.dimen.tutorial_layout_horizontal_margin);
            firstLayout.setLayoutParams(layoutParams);

            secondLayout.initViews();
            secondLayout.setHowToStr(howToStrings[position * 2 + 1]);
            secondLayout.setAnimImageDrawableRscId(drawableIds[position * 2 + 1]);
        } else {
            firstLayout.initViews();

            firstLayout.setHowToStr(howToStrings[position]);
            firstLayout.setAnimImageDrawableRscId(drawableIds[position]);
        }

        // Only the last row gets the bottom margin; other rows reset it to 0, because recycled
        // views may still hold it.
        if (position == (getCount() - 1)) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firstLayout.getLayoutParams();
            layoutParams.bottomMargin = (int) context.getResources().getDimension(
                    R.dimen.tutorial_layout_vertical_margin);
            firstLayout.setLayoutParams(layoutParams);
        } else {
            ((LinearLayout.LayoutParams) firstLayout.getLayoutParams()).bottomMargin = 0;
        }

        return view;
    }

    static class TutorialViewHolder {
        public TutorialAnimImageLayout firstLayout;
        public TutorialAnimImageLayout secondLayout;
    }
}
