// Stand-in for the support library's CursorLoader: queries through the ContentResolver and reloads on change.
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class CursorLoader extends Loader<Cursor> {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Reloads at once on every change, where the support library defers the reload while
            // the loader is stopped and skips it after a reset.
            forceLoad();
        }
    };

    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    protected Cursor loadInBackground() {
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            cursor.getCount();
            cursor.registerContentObserver(observer);
        }
        return cursor;
    }

    @Override
    protected void onReleaseData(Cursor old) {
        if (!old.isClosed()) {
            old.unregisterContentObserver(observer);
            old.close();
        }
    }
}
