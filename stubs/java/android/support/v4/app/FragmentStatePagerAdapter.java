// Stand-in for the support library's FragmentStatePagerAdapter: one framework fragment a page, added to the pager and removed when off screen.
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final android.app.FragmentManager fm;
    private FragmentTransaction transaction;
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fm = fm.fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) transaction = fm.beginTransaction();
        Fragment fragment = getItem(position);
        fragment.setMenuVisibility(false);
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) transaction = fm.beginTransaction();
        // Removes the fragment without saving its state, where the support library keeps each
        // removed page's saved state and restores it when the page comes back.
        transaction.remove((Fragment) object);
    }

    /** Only the page on screen shows its menu items. */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object != primary) {
            if (primary != null) primary.setMenuVisibility(false);
            primary = (Fragment) object;
            primary.setMenuVisibility(true);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
