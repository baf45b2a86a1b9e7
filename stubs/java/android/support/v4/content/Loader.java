// Stand-in for the support library's Loader: loads in the background and delivers on the main thread.
package android.support.v4.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Loader<D> {
    /**
     * One thread runs the loads of all loaders in turn, where the support library uses a thread
     * pool and cancels a load that a newer forceLoad replaces.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private int id;
    protected final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoaderManager.LoaderCallbacks<D> callbacks;
    private D data;
    private boolean hasData;
    private boolean reset;

    protected Loader(Context context) {
        this.context = context.getApplicationContext();
    }

    public int getId() {
        return id;
    }

    protected abstract D loadInBackground();

    /** Releases data that is no longer delivered. */
    protected void onReleaseData(D old) {
    }

    public void start(int id, LoaderManager.LoaderCallbacks<D> cb) {
        this.id = id;
        callbacks = cb;
        forceLoad();
    }

    public void redeliver(LoaderManager.LoaderCallbacks<D> cb) {
        callbacks = cb;
        if (hasData) cb.onLoadFinished(this, data);
    }

    /** Loads again; the result replaces the delivered data. */
    public void forceLoad() {
        EXECUTOR.execute(() -> {
            final D result = loadInBackground();
            handler.post(() -> deliver(result));
        });
    }

    private void deliver(D result) {
        if (reset) {
            onReleaseData(result);
            return;
        }
        D old = data;
        data = result;
        hasData = true;
        if (callbacks != null) callbacks.onLoadFinished(this, result);
        if (old != null && old != result) onReleaseData(old);
    }

    public void reset() {
        reset = true;
        if (callbacks != null) callbacks.onLoaderReset(this);
        if (data != null) onReleaseData(data);
        data = null;
        hasData = false;
    }
}
