/* Stand-in for the support library's LinearLayoutManager: the vertical list's scroll position. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        // With no RecyclerView attached, the position is dropped, while the support class keeps it
        // for the next layout.
        if (recyclerView == null) {
            return;
        }
        // Posted, so the rows have been laid out before the scroll.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < recyclerView.rows.getChildCount()) {
                    recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
                }
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0, count = recyclerView.rows.getChildCount(); i < count; ++i) {
                View row = recyclerView.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
