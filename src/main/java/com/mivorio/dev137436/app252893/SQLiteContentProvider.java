package com.mivorio.dev137436.app252893;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider on one SQLite database; subclasses make the helper and do the writes.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{
	/**
	 * Created in onCreate and used by subclasses for their queries and writes.
	 */
	protected SQLiteOpenHelper openHelper;

	public abstract SQLiteOpenHelper createOpenHelper(Context context);
	public abstract Uri doInsert(Uri uri, ContentValues values);
	public abstract int doUpdate(Uri uri, ContentValues values, String where, String[] whereArgs);
	public abstract int doDelete(Uri uri, String where, String[] whereArgs);

	@Override
	public boolean onCreate() {
		openHelper = createOpenHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert, update and delete only forward to the subclass, which must notify observers
		// itself.
		return doInsert(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return doUpdate(uri, values, where, whereArgs);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return doDelete(uri, where, whereArgs);
	}

	/** Tells the uri's observers of a change, when there is a uri. */
	protected void maybeNotifyChange(Uri uri) {
		// A null uri, such as one from a failed insert, sends no notification.
		if (uri != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
