// Stand-in for the support library's LoaderManager: runs each loader off the main thread, delivers on it and reloads on change.
package android.support.v4.app;

import android.os.Bundle;
import android.util.SparseArray;

import android.support.v4.content.Loader;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);
        void onLoadFinished(Loader<D> loader, D data);
        void onLoaderReset(Loader<D> loader);
    }

    private final FragmentActivity activity;
    private final SparseArray<Loader> loaders = new SparseArray<>();

    LoaderManager(FragmentActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Loader<D> loader = loaders.get(id);
        if (loader == null) {
            loader = callbacks.onCreateLoader(id, args);
            loaders.put(id, loader);
            loader.start(id, callbacks);
        } else {
            loader.redeliver(callbacks);
        }
        return loader;
    }

    /**
     * Resets every loader when the activity is destroyed, even for a configuration change, where
     * the support library keeps its loaders alive across the change.
     */
    void destroy() {
        for (int i = 0; i < loaders.size(); i++) loaders.valueAt(i).reset();
        loaders.clear();
    }
}
