// Stand-in for the support library's CursorLoader (obfuscated as d): queries through the ContentResolver and reloads on change.
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class d extends e<Cursor> {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            forceLoad();
        }
    };

    public d(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    protected Cursor loadInBackground() {
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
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
