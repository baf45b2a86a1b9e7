// Stand-in for the support library's FragmentActivity: an android.app.Activity with the support calls.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private LoaderManager loaderManager;

    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null) loaderManager = new LoaderManager(this);
        return loaderManager;
    }

    public FragmentManager getSupportFragmentManager() {
        // Builds a new wrapper on each call, where the support library returns one shared manager.
        return new FragmentManager(getFragmentManager());
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        if (loaderManager != null) loaderManager.destroy();
        super.onDestroy();
    }
}
