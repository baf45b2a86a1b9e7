// Stand-in for the support library's SwipeRefreshLayout: a layout with a refreshing state that a pull down from the top starts.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY = -1;
    private final int pullDistance;
    private final ProgressBar spinner;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 8;
        spinner = new ProgressBar(context);
        spinner.setVisibility(View.GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        listener = l;
    }

    public void setRefreshing(boolean r) {
        refreshing = r;
        spinner.setVisibility(r ? View.VISIBLE : View.GONE);
        spinner.bringToFront();
    }

    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != spinner && child.canScrollVertically(-1)) return false;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = contentAtTop() ? ev.getY() : -1;
        return downY >= 0 && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && ev.getY() - downY > pullDistance / 4f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && downY >= 0) {
            // The spinner appears only after release, where the support library's spinner follows
            // the finger during the pull.
            if (!refreshing && ev.getY() - downY >= pullDistance) {
                setRefreshing(true);
                if (listener != null) listener.onRefresh();
            }
            downY = -1;
        }
        return true;
    }
}
