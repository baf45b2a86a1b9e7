// Stand-in for the support library's LinearLayoutManager: reads and sets the position of its list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.getChildCount() == 0) return RecyclerView.NO_POSITION;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Padding is not subtracted from the bounds here, unlike in the support library.
            if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight())
                return recyclerView.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) recyclerView.setSelection(position);
    }
}
