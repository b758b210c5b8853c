/*
 * With no overrides, RecyclerView.ItemDecoration's defaults apply: no item offsets and no drawing.
 */
package ui.list;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/** Dividers between the rows of a list; the list draws them itself. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public DividerItemDecoration(Context context, int orientation) {
    }
}
