/* Stand-in for androidx LinearLayoutManager: the ListView of the RecyclerView stand-in lays rows out. */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Empty here; the androidx constructor sets vertical, non-reversed layout.
     */
    public LinearLayoutManager(Context context) {
    }
}
