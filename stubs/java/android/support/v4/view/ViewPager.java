// Stand-in for the support library's ViewPager: pages side by side, swiped or set.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    private static final class Page {
        final Object object;
        final int position;

        Page(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private PagerAdapter adapter;
    private final List<Page> pages = new ArrayList<>();
    private int currentItem;
    private int offscreenPageLimit = 1;
    private OnPageChangeListener listener;
    private float downX;
    private float lastX;
    private boolean dragging;
    private final int touchSlop;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener l) {
        listener = l;
    }

    public void setAdapter(PagerAdapter a) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            removePages(true);
        }
        adapter = a;
        currentItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * smoothScroll is ignored and the pager jumps straight to the page, where the support library
     * animates the move.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        scrollTo(0, 0);
        if (changed && listener != null) listener.onPageSelected(item);
    }

    /**
     * Destroys and rebuilds every page on any change without asking getItemPosition, where the
     * support library keeps the pages that report POSITION_UNCHANGED.
     */
    private void dataSetChanged() {
        removePages(true);
        if (adapter != null && currentItem >= adapter.getCount()) currentItem = Math.max(0, adapter.getCount() - 1);
        populate();
    }

    private void removePages(boolean all) {
        if (adapter == null || pages.isEmpty()) return;
        adapter.startUpdate(this);
        for (int i = pages.size() - 1; i >= 0; i--) {
            Page p = pages.get(i);
            if (all || Math.abs(p.position - currentItem) > offscreenPageLimit) {
                adapter.destroyItem(this, p.position, p.object);
                pages.remove(i);
            }
        }
        adapter.finishUpdate(this);
    }

    private void populate() {
        if (adapter == null) return;
        removePages(false);
        adapter.startUpdate(this);
        int first = Math.max(0, currentItem - offscreenPageLimit);
        int last = Math.min(adapter.getCount() - 1, currentItem + offscreenPageLimit);
        for (int pos = first; pos <= last; pos++) {
            if (pageAt(pos) == null) pages.add(new Page(adapter.instantiateItem(this, pos), pos));
        }
        Page current = pageAt(currentItem);
        if (current != null) adapter.setPrimaryItem(this, currentItem, current.object);
        adapter.finishUpdate(this);
        requestLayout();
    }

    private Page pageAt(int position) {
        for (Page p : pages) if (p.position == position) return p;
        return null;
    }

    private int positionOf(View child) {
        for (Page p : pages) if (adapter.isViewFromObject(child, p.object)) return p.position;
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int pos = adapter != null ? positionOf(child) : -1;
            int left = getPaddingLeft() + (pos - currentItem) * width;
            child.setVisibility(pos < 0 ? View.GONE : View.VISIBLE);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    /** Whether a child view wants the horizontal drag for itself. */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Tests only the view itself, where the support library also checks the children under the
        // touch point.
        return checkV && v.canScrollHorizontally(-dx);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        if (child.getVisibility() == View.VISIBLE && positionOf(child) == currentItem
                                && canScroll(child, true, (int) dx, (int) ev.getX(), (int) ev.getY())) {
                            return false;
                        }
                    }
                    dragging = true;
                    if (listener != null) listener.onPageScrollStateChanged(1);
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy((int) (lastX - ev.getX()), 0);
                lastX = ev.getX();
                // The position is always the current page, and the offset turns negative when
                // dragging back, where the support library reports the leftmost visible page with
                // an offset from 0 up to 1.
                if (listener != null && getWidth() > 0) listener.onPageScrolled(currentItem, getScrollX() / (float) getWidth(), getScrollX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dx = ev.getX() - downX;
                int target = currentItem;
                // A drag past a quarter of the width moves one page, and fling speed is not read,
                // unlike in the support library.
                if (Math.abs(dx) > getWidth() / 4f) target += dx < 0 ? 1 : -1;
                dragging = false;
                setCurrentItem(target, true);
                scrollTo(0, 0);
                if (listener != null) listener.onPageScrollStateChanged(0);
                return true;
        }
        return true;
    }
}
