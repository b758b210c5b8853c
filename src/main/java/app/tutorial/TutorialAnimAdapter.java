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

/**
 * Tutorial list adapter. On large screens each row shows two entries side by side, so count is the
 * number of rows, and both arrays need 2 * count entries.
 */
public class TutorialAnimAdapter extends BaseAdapter {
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
        return howToStrings[position];
    }

    @Override
    public long getItemId(int itemId) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row can be clicked or selected.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TutorialAnimImageLayout view1 = null;
        TutorialAnimImageLayout view2 = null;

        View view = convertView;
        if (null == view) {
            // Lookups happen only on first inflation. The holder hands the same layouts back when
            // the view is recycled.
            view = FrameLayout.inflate(context, R.layout.tutorial_anim_root_layout, null);

            TutorialViewHolder holder = new TutorialViewHolder();

            view1 = (TutorialAnimImageLayout) view.findViewById(R.id.tutorial_anim_item_first);
            holder.firstLayout = view1;
            view2 = (TutorialAnimImageLayout) view.findViewById(R.id.tutorial_anim_item_second);
            holder.secondLayout = view2;

            // The second slot is made visible only when the view is created, and recycled views
            // keep that visibility.
            if (DictionaryExtractor.isLargeScreen(context)) {
                view2.setVisibility(View.VISIBLE);
            }

            view.setTag(holder);
        } else {
            TutorialViewHolder holder = (TutorialViewHolder) view.getTag();
            view1 = holder.firstLayout;
            view2 = holder.secondLayout;
        }

        if (DictionaryExtractor.isLargeScreen(context)) {
            view1.initViews();
            // Row n shows entries 2n and 2n + 1, so row 2 shows entries 4 and 5.
            view1.setHowToStr(howToStrings[position * 2]);
            view1.setAnimImageDrawableRscId(drawableIds[position * 2]);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view1.getLayoutParams();
            layoutParams.rightMargin = (int) context.getResources().getDimension(
                    R.dimen.tutorial_layout_horizontal_margin);
            view1.setLayoutParams(layoutParams);

            view2.initViews();
            view2.setHowToStr(howToStrings[position * 2 + 1]);
            view2.setAnimImageDrawableRscId(drawableIds[position * 2 + 1]);
        } else {
            // On small screens rows map one-to-one to entries.
            view1.initViews();

            view1.setHowToStr(howToStrings[position]);
            view1.setAnimImageDrawableRscId(drawableIds[position]);
        }

        // Only the last row gets the bottom margin.
        if (position == (getCount() - 1)) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view1.getLayoutParams();
            layoutParams.bottomMargin = (int) context.getResources().getDimension(
                    R.dimen.tutorial_layout_vertical_margin);
            view1.setLayoutParams(layoutParams);
        } else {
            ((LinearLayout.LayoutParams) view1.getLayoutParams()).bottomMargin = 0;
        }

        return view;
    }

    static class TutorialViewHolder {
        public TutorialAnimImageLayout firstLayout;
        public TutorialAnimImageLayout secondLayout;
    }
}
