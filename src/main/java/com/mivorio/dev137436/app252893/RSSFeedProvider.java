/*
 * Content provider over a two-table SQLite store of feed channels and their entries, addressed by
 * URIs that a static matcher turns into integer codes which every operation switches on. Inserts
 * de-duplicate: a channel is looked up by title and link, an entry by guid and then by title,
 * thumbnail and publication date, and an existing entry is rewritten when it brings an update date
 * or its fields differ. The helper is created lazily through createOpenHelper; its constructor
 * records the external cache directory in a static field and trims each channel's oldest entries,
 * deleting their cached thumbnail files. Single-row URIs take their id from the second path
 * segment, and openFile serves the file whose path is stored in an entry's _data column.
 */
package com.mivorio.dev137436.app252893;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content provider that stores and retrieves RSS feed entries and channels.
 */
public class RSSFeedProvider extends SQLiteContentProvider
{
    /**
     * Built on the first createOpenHelper call and reused afterwards, so the pruning in its
     * constructor runs once per provider instance.
     */
    private DatabaseHelper dbHelper;
    /**
     * Static so the static deleteCachedFiles and every provider instance share it. It is set by
     * the helper constructor and is null when no external cache directory is available, in which
     * case doInsert stores an empty cached-thumbnail path.
     */
    private static File cacheDir;

    /**
     * Column holding each entry's feed guid. It is used in the schema, in the upgrade step from
     * version 2 and in the lookup in findEntryByGuid.
     */
    private static final String GUID_COLUMN = "guid";

    /**
     * Opens rssfeed.db at version 4, builds or migrates both tables, and prunes old entries on
     * construction. The pruning opens the writable database at once, so onCreate or onUpgrade runs
     * inside the constructor rather than on the first query.
     */
    private static final class DatabaseHelper
        extends SQLiteOpenHelper
    {
        DatabaseHelper(final Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Must be set before trimOldEntries, because a rebuild triggered by that call's
            // database open runs deleteCachedFiles, which reads this field.
            cacheDir = context.getExternalCacheDir();

            trimOldEntries();
        }

        @Override
		public final void onCreate(final SQLiteDatabase db)
        {
            // Title and link are each UNIQUE on their own, so a channel whose title alone or link
            // alone matches another row cannot be inserted, even though doInsert only pre-checks
            // the pair.
            db.execSQL("CREATE TABLE " + ChannelTable.NAME + " ("
                       + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                       + ChannelTable.Columns.TITLE + " TEXT UNIQUE,"
                       + ChannelTable.Columns.LINK + " TEXT UNIQUE,"
                       + ChannelTable.Columns.LAST_UPDATE + " TEXT"
                       + ");");

            // _id is created first in both tables, and several readers take column 0 as the row
            // id. The _data column holds the cached thumbnail path that openFile serves.
            db.execSQL("CREATE TABLE " + EntryTable.NAME + " ("
                       + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                       + EntryTable.Columns.CHANNEL_ID + " INTEGER,"
                       + EntryTable.Columns.TITLE + " TEXT,"
                       + EntryTable.Columns.DESCRIPTION + " TEXT,"
                       + EntryTable.Columns.SUMMARY + " TEXT,"
                       + EntryTable.Columns.CONTENT + " TEXT,"
                       + EntryTable.Columns.LINK + " TEXT,"
                       + EntryTable.Columns.PUB_DATE + " TEXT,"
                       + EntryTable.Columns.UPDATED + " TEXT,"
                       + EntryTable.Columns.AUTHOR + " TEXT,"
                       + EntryTable.Columns.THUMB + " TEXT,"
                       + EntryTable.Columns.HAS_BEEN_READ + " boolean,"
                       + EntryTable.Columns.MEDIA_LINK + " TEXT,"
                       + GUID_COLUMN + " TEXT,"
                       + EntryTable.Columns.LAST_UPDATE + " TEXT,"
                       + EntryTable.Columns.CACHED_THUMB + " TEXT"
                       + ");");
        }

        @Override
		public final void onUpgrade(final SQLiteDatabase db,
                                    final int oldVersion, final int newVersion)
        {
            assert newVersion == DATABASE_VERSION;
            // Any stored version outside 1 to 4, or a target other than 4, rebuilds from scratch.
            // Both tables are dropped, every file in the cache directory is deleted and the schema
            // is recreated, so all stored channels and entries are lost.
            if (newVersion != DATABASE_VERSION
                || oldVersion <= 0
                || oldVersion > DATABASE_VERSION)
            {
                db.execSQL("DROP TABLE IF EXISTS " + ChannelTable.NAME);
                db.execSQL("DROP TABLE IF EXISTS " + EntryTable.NAME);
                deleteCachedFiles();
                onCreate(db);
            }
            else
            {
                // Cases fall through, so every step from the stored version onward runs; from
                // version 2, for example, guid and then last_update are added. A failing ALTER,
                // such as one for a column that already exists, is swallowed so that the later
                // steps still run.
                switch (oldVersion)
                {
                    case 1:
                    {
                        try
                        {
                            db.execSQL("ALTER TABLE " + EntryTable.NAME
                                       + " ADD COLUMN " + EntryTable.Columns.MEDIA_LINK
                                       + " TEXT");
                        }
                        catch (SQLException ignored) {}
                        //$FALL-THROUGH$
                    }
                    case 2:
                    {
                        try
                        {
                            db.execSQL("ALTER TABLE " + EntryTable.NAME
                                       + " ADD COLUMN " + GUID_COLUMN
                                       + " TEXT");
                        }
                        catch (SQLException ignored) {}
                        //$FALL-THROUGH$
                    }
                    case 3:
                    {
                        try
                        {
                            db.execSQL("ALTER TABLE " + EntryTable.NAME
                                       + " ADD COLUMN " + EntryTable.Columns.LAST_UPDATE
                                       + " TEXT"); 
                        }
                        catch (SQLException ignored) {}
                        //$FALL-THROUGH$
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }

        /**
         * For each channel with more than 200 entries, keeps the 100 with the greatest pubdate and
         * removes the rest together with their cached thumbnail files. For example, 250 entries
         * lose 150, while a channel with exactly 200 is left alone. Pubdate is TEXT, so "greatest"
         * follows string order.
         */
        private void trimOldEntries()
        {
            Cursor channelCursor = null;
            Cursor entryCursor = null;
            SQLiteDatabase db = getWritableDatabase(); 
            // Runs once per helper construction and reads every channel row.
            channelCursor = db.rawQuery("SELECT * FROM " + ChannelTable.NAME, null);
            if (channelCursor != null && channelCursor.moveToFirst())
            {
                do
                {
                    // Column 0 of SELECT * is the channel _id.
                    long chanKey = channelCursor.getLong(0);
                    String countQuery = "SELECT COUNT(*) FROM " 
                                        + EntryTable.NAME + " WHERE "
                                        + EntryTable.Columns.CHANNEL_ID + "=" + chanKey;
                    SQLiteStatement statement = db.compileStatement(countQuery);
                    long count = statement.simpleQueryForLong();
                    statement.close();
                    if(count > 200)
                    {
                        // In SQLite, LIMIT -1 OFFSET 100 means every row after the first 100, here
                        // every entry beyond the newest 100 in pubdate order. These rows are read
                        // first so that their thumbnail files can be found before the same set is
                        // deleted.
                        String deleteQuery = "SELECT * FROM " + EntryTable.NAME
                                             + " WHERE " + BaseColumns._ID + " in( SELECT "
                                             + BaseColumns._ID + " FROM " + EntryTable.NAME
                                             + " WHERE " + EntryTable.Columns.CHANNEL_ID + "="
                                             + chanKey + " ORDER BY " + EntryTable.Columns.PUB_DATE
                                             + " DESC LIMIT -1 OFFSET 100)";
                        // The previous channel's cursor is closed before this one replaces it; the
                        // last is closed at the end.
                        if (entryCursor != null) entryCursor.close();
                        entryCursor = db.rawQuery(deleteQuery, null);
                        if (entryCursor != null && entryCursor.moveToFirst())
                        {
                            do 
                            {
                                // A result of -1 means the table has no _data column, and then no
                                // file is touched for that row.
                                final int columnNum = entryCursor.getColumnIndex(EntryTable.Columns.CACHED_THUMB);
                                if(columnNum != -1)
                                {
                                    String filePath = entryCursor.getString(columnNum);
                                    File file = new File(filePath);
                                    if(file.exists())
                                    {
                                        file.delete();
                                    }
                                }
                            }
                            while (entryCursor.moveToNext());
                        }
                        // Uses the same subquery as the read above, so the rows deleted are the
                        // ones whose files were just handled.
                        deleteQuery = "DELETE FROM " + EntryTable.NAME
                                             + " WHERE " + BaseColumns._ID + " in( SELECT "
                                             + BaseColumns._ID + " FROM " + EntryTable.NAME
                                             + " WHERE " + EntryTable.Columns.CHANNEL_ID + "="
                                             + chanKey + " ORDER BY " + EntryTable.Columns.PUB_DATE
                                             + " DESC LIMIT -1 OFFSET 100)";
                        db.execSQL(deleteQuery);
                    } 
                } 
                while (channelCursor.moveToNext());
            }
            if (channelCursor != null)
            {
            	channelCursor.close();
            }
            if (entryCursor != null)
            {
            	entryCursor.close();
            }
        }

        /**
         * Deletes each name listed in cacheDir when cacheDir is a directory. File.delete fails
         * quietly on a non-empty subdirectory, so such subdirectories remain. Its only caller is
         * the full rebuild in onUpgrade.
         */
        private static void deleteCachedFiles()
        {
            if (cacheDir.isDirectory())
            {
                String[] listFiles = cacheDir.list();
                for (int i = 0; i < listFiles.length; i++)
                {
                    File f =  new File(cacheDir, listFiles[i]);

                    f.delete();
                }
            }
        }
    }
    
    /**
     * Updates by match code. List URIs apply the caller's where as given; single-row URIs prepend
     * _id from the second path segment and wrap the caller's clause in parentheses, so entries/7
     * with title=? becomes _id=7 AND (title=?). whereArgs bind only the placeholders in the
     * caller's clause. Per-channel entry URIs and icon URIs throw, and maybeNotifyChange runs
     * after every matched update, even one that touched no row.
     */
    @Override
    public final int doUpdate(final Uri uri, final ContentValues values,
                              final String where, final String[] whereArgs)
    {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int update = 0;
        switch (sUriMatcher.match(uri))
        {
            case CHANNELS:
                update = db.update(ChannelTable.NAME, values, where, whereArgs);
                break;
            case SINGLE_CHANNEL:
                update = db.update(ChannelTable.NAME, values, BaseColumns._ID + '='
                                                              + uri.getPathSegments().get(1)
                                                              + (!TextUtils.isEmpty(where) ?
                                                              " AND (" + where + ')' : ""),
                                   whereArgs);
                break;
            case ENTRIES:
                update = db.update(EntryTable.NAME, values, where, whereArgs);
                break;
            case SINGLE_ENTRY:
                update = db.update(EntryTable.NAME, values, BaseColumns._ID + '='
                                                            + uri.getPathSegments().get(1)
                                                            + (!TextUtils.isEmpty(where) ?
                                                            " AND (" + where + ')' : ""),
                                   whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        maybeNotifyChange(uri);
        return update;
    }

    /**
     * Uses the same match codes and the same _id-plus-where composition as doUpdate, and returns
     * the number of rows removed.
     */
    @Override
    public final int doDelete(final Uri uri, final String where, final String[] whereArgs)
    {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        int delete = 0;
        switch (sUriMatcher.match(uri))
        {
            case CHANNELS:
                delete = db.delete(ChannelTable.NAME, where, whereArgs);
                break;
            case SINGLE_CHANNEL:
                delete = db.delete(ChannelTable.NAME, BaseColumns._ID + '='
                                                      + uri.getPathSegments().get(1)
                                                      + (!TextUtils.isEmpty(where) ?
                                                      " AND (" + where + ')' : ""),
                                   whereArgs);
                break;
            case ENTRIES:
                delete = db.delete(EntryTable.NAME, where, whereArgs);
                break;
            case SINGLE_ENTRY:
                delete = db.delete(EntryTable.NAME, BaseColumns._ID + '='
                                                    + uri.getPathSegments().get(1)
                                                    + (!TextUtils.isEmpty(where) ?
                                                    " AND (" + where + ')' : ""),
                                   whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        maybeNotifyChange(uri);
        return delete;
    }

    /**
     * Returns one DatabaseHelper per provider, built on the first call. Building it opens the
     * database and prunes entries, so that first call does the disk work.
     */
    @Override
	public final SQLiteOpenHelper createOpenHelper(Context context)
    {
        if (dbHelper == null)
        {
            dbHelper = new DatabaseHelper(context);
        }
        return dbHelper;
    }

    /**
     * Inserts or merges a channel or an entry and returns its row URI. HAS_DATE is read as a flag,
     * true by default, and removed so it never reaches the table; when it is false, the title
     * lookup ignores pubdate. Missing columns get defaults before any lookup, so matching compares
     * against the same defaults that stored rows received. Unknown URIs throw.
     */
    @Override
	public final Uri doInsert(final Uri uri, final ContentValues initialValues)
    {
        boolean hasDate = true;

        if (initialValues != null)
        {
            // An absent or null flag keeps hasDate true.
            final Boolean shouldSort = initialValues.getAsBoolean(EntryTable.Columns.HAS_DATE);
            if (shouldSort != null)
            {
                hasDate = shouldSort;
            }
        }

        ContentValues values;
        Uri rssuri = null;

        if (initialValues != null)
        {
            // Copied so that the defaults and removals below do not change the caller's
            // ContentValues.
            values = new ContentValues(initialValues);
        }
        else
        {
            values = new ContentValues();
        }

        if (values.containsKey(EntryTable.Columns.HAS_DATE))
        {
            values.remove(EntryTable.Columns.HAS_DATE);
        }

        final SQLiteDatabase db = openHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri))
        {
            case CHANNELS:
            {
                // Make sure that the necessary fields are set
                if (!values.containsKey(ChannelTable.Columns.TITLE))
                {
                    // Resources.getSystem supplies the platform's own untitled string without
                    // needing this provider's context.
                    Resources r = Resources.getSystem();
                    values.put(ChannelTable.Columns.TITLE, r.getString(android.R.string.untitled));
                }

                if (!values.containsKey(ChannelTable.Columns.LINK))
                {
                    values.put(ChannelTable.Columns.LINK, "");
                }

                if (!values.containsKey(ChannelTable.Columns.LAST_UPDATE))
                {
                    values.put(ChannelTable.Columns.LAST_UPDATE, "");
                }

                // Insert the channel unless one with the same title and link exists
                final String theTitle = (String) values.get(ChannelTable.Columns.TITLE);
                final String theURL = (String) values.get(ChannelTable.Columns.LINK);
                // An existing pair returns its URI without writing or notifying, so the caller's
                // other values, such as last_update, are discarded.
                final Long channelID = findChannelId(db, theTitle, theURL); 

                if (channelID == null)
                {
                    
                    // Title is passed as the null-column argument of SQLiteDatabase.insert. A
                    // title or link already used by a different channel violates UNIQUE, so insert
                    // returns -1 and the IllegalStateException below follows.
                    long rowId = db.insert(ChannelTable.NAME, ChannelTable.Columns.TITLE, values);
                    if (rowId >= 0)
                    {
                        rssuri = ContentUris.withAppendedId(RSSFeedContract.ChannelUris.CONTENT_URI, rowId);
                    }
                    else
                    {
                        throw new IllegalStateException("could not insert content values: " + values);
                    }

                    assert rssuri != null;
                    maybeNotifyChange(rssuri);
                }
                else
                {
                    rssuri = ContentUris.withAppendedId(RSSFeedContract.ChannelUris.CONTENT_URI, channelID);
                }
            }
            break;

            case ENTRIES:
            {
                // Make sure all the values are there
                if (!values.containsKey(EntryTable.Columns.CHANNEL_ID))
                {
                    // Put as an Integer here; getAsLong further down reads any number type.
                    values.put(EntryTable.Columns.CHANNEL_ID, 0);
                }

                if (!values.containsKey(EntryTable.Columns.TITLE))
                {
                    Resources r = Resources.getSystem();
                    values.put(EntryTable.Columns.TITLE, r.getString(android.R.string.untitled));
                }

                if (!values.containsKey(EntryTable.Columns.DESCRIPTION))
                {
                    values.put(EntryTable.Columns.DESCRIPTION, "");
                }

                if (!values.containsKey(EntryTable.Columns.SUMMARY))
                {
                    values.put(EntryTable.Columns.SUMMARY, "");
                }

                if (!values.containsKey(EntryTable.Columns.CONTENT))
                {
                    values.put(EntryTable.Columns.CONTENT, "");
                }

                if (!values.containsKey(EntryTable.Columns.LINK))
                {
                    values.put(EntryTable.Columns.LINK, "");
                }

                if (!values.containsKey(EntryTable.Columns.PUB_DATE))
                {
                    // The generated current date is what a later pubdate match in findEntryByTitle
                    // compares against, unless the caller sends HAS_DATE false.
                    values.put(EntryTable.Columns.PUB_DATE, DateUtils2.getCurrentDateString());
                }

                if (!values.containsKey(EntryTable.Columns.UPDATED))
                {
                    values.put(EntryTable.Columns.UPDATED, "");
                }

                if (!values.containsKey(EntryTable.Columns.THUMB))
                {
                    values.put(EntryTable.Columns.THUMB, "");
                }

                // The unread default is for new rows only; an update keeps the stored flag.
                final boolean readFlagGiven = values.containsKey(EntryTable.Columns.HAS_BEEN_READ);
                if (!readFlagGiven)
                {
                    values.put(EntryTable.Columns.HAS_BEEN_READ, false);
                }

                // Computed after the defaults, so a missing updated value counts as no update
                // date. A non-empty one makes a matched existing entry be rewritten
                // unconditionally.
                final boolean hasUpdated = !values.get(EntryTable.Columns.UPDATED).equals("");

                if (!values.containsKey(EntryTable.Columns.MEDIA_LINK))
                {
                    values.put(EntryTable.Columns.MEDIA_LINK, "");
                }

                if (!values.containsKey(GUID_COLUMN))
                {
                    values.put(GUID_COLUMN, "");
                }

                // Unlike the other defaults, an explicitly empty last_update is also replaced with
                // the current date.
                if (!values.containsKey(EntryTable.Columns.LAST_UPDATE)
                    || values.get(EntryTable.Columns.LAST_UPDATE).equals(""))
                {
                    values.put(EntryTable.Columns.LAST_UPDATE, DateUtils2.getCurrentDateString());
                }

                // The channel id is not checked against the channel table; entries without one are
                // matched and stored under channel 0.
                Long channelID = values.getAsLong(EntryTable.Columns.CHANNEL_ID);
                String theTitle = (String) values.get(EntryTable.Columns.TITLE);
                String theGuid = (String) values.get(GUID_COLUMN);

                final String thumbUrl = (String) values.get(EntryTable.Columns.THUMB);

                // The guid lookup also requires a matching title when the title is non-null. An
                // empty guid skips the lookup and returns null.
                Map<String, String> entry = findEntryByGuid(db, channelID, theGuid, theTitle);

                if (entry == null)
                {
                    // A null pubDate drops the pubdate condition, so the entry matches on title,
                    // channel and thumbnail alone.
                    String pubDate = hasDate ? (String) values.get(EntryTable.Columns.PUB_DATE) : null;
                    entry = findEntryByTitle(db, channelID, theTitle, pubDate, thumbUrl);
                }

                Long entryId = null;
                boolean performUpdate = false;
                Boolean notifyContentChanged = null;

                if (entry == null)
                {
                    try
                    {
                        // Inserted first without a cached thumbnail path, because the file name
                        // needs the new row id; the update below adds it.
                        long rowId = db.insert(EntryTable.NAME, EntryTable.Columns.TITLE, values);

                        if (rowId >= 0)
                        {
                            rssuri = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, rowId);

                            // Without a cache directory the thumbnail is not cached.
                            if (thumbUrl != null && !thumbUrl.equals("") && cacheDir != null)
                            {
                                if (!cacheDir.exists())
                                {
                                    cacheDir.mkdirs();
                                }
                                // For example, row 42 gets thumb_42.bmp inside cacheDir. Only the
                                // path is stored here; no file is written.
                                values.put(EntryTable.Columns.CACHED_THUMB, new File(cacheDir, "thumb_" + rowId + ".bmp").getPath());
                            }
                            else
                            {
                                values.put(EntryTable.Columns.CACHED_THUMB, "");
                            }
                            // Rewrites the new row with all values plus _data, binding the id as a
                            // string.
                            db.update(EntryTable.NAME, values, BaseColumns._ID + "=?", new String[]
                                      {
                                          String.valueOf(rowId)
                                      });
                            entryId = rowId;
                        }
                        else
                        {
                            throw new IllegalStateException("could not insert content values: " + values);
                        }

                        assert rssuri != null;
                        notifyContentChanged = true;
                    }
                    catch (Exception e)
                    {
                        // Any failure during the insert or the follow-up update, including the
                        // IllegalStateException above, is swallowed. The method then returns null
                        // and sends no notification, since notifyContentChanged stays null.
                        rssuri = null;
                        entryId = null;
                    }
                }
                else
                {
                    final String rowId = entry.get(BaseColumns._ID);
                    // The id arrives as text, like every value the lookups return.
                    entryId = (rowId != null) ? Long.parseLong(rowId) : null;

                    // A non-empty update date forces the rewrite. Notification follows only if the
                    // stored date was null or different; a stored "A" with a new "A" is rewritten
                    // silently.
                    if (hasUpdated && (entryId != null))
                    {
                        final String oldValue = entry.get(EntryTable.Columns.UPDATED);
                        final String newValue = (String) values.get(EntryTable.Columns.UPDATED);
                        rssuri = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, entryId);
                        performUpdate = true;
                        assert rssuri != null;
                        notifyContentChanged = (oldValue == null || !oldValue.equals(newValue)) ? Boolean.TRUE : Boolean.FALSE;
                    }
                    else
                    {
                        // Changes to these fields are both written and announced.
                        final List<String> importantFields = Arrays.asList(
                            EntryTable.Columns.TITLE,
                            EntryTable.Columns.PUB_DATE,
                            EntryTable.Columns.UPDATED,
                            EntryTable.Columns.THUMB,
                            EntryTable.Columns.MEDIA_LINK
                        );

                        final boolean importantChange = hasChangedFields(entry, values, importantFields);
                        boolean anyChange = importantChange;

                        if (!anyChange)
                        {
                            // Checked only when no important field changed; a change here is
                            // written but not announced.
                            final List<String> unimportantFields = Arrays.asList(
                                EntryTable.Columns.DESCRIPTION,
                                EntryTable.Columns.SUMMARY,
                                EntryTable.Columns.CONTENT,
                                EntryTable.Columns.LINK,
                                EntryTable.Columns.AUTHOR,
                                EntryTable.Columns.LAST_UPDATE);

                            anyChange = hasChangedFields(entry, values, unimportantFields);
                        }

                        if (anyChange)
                        {
                            rssuri = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, entryId);
                            performUpdate = true;
                            assert rssuri != null;
                            // Only changes to the important fields are announced
                            notifyContentChanged = importantChange;
                        }
                    }

                }

                if (performUpdate)
                {
                    if (!readFlagGiven) values.remove(EntryTable.Columns.HAS_BEEN_READ);
                    db.update(EntryTable.NAME, values, BaseColumns._ID + "=?", new String[]
                              {
                                  String.valueOf(entryId)
                              });
                }

                // An unchanged existing entry still returns its URI; a failed insert returns null.
                if (rssuri == null && entryId != null)
                {
                    rssuri = ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, entryId);
                }

                assert rssuri != null;
                // A null flag, as for an unchanged entry or a failed insert, means no
                // notification.
                if (notifyContentChanged != null && notifyContentChanged)
                {
                    maybeNotifyChange(rssuri);
                }
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        return rssuri;
    }

	/**
	 * Returns true if any listed field differs between the stored row and the new values. Both
	 * null counts as unchanged and exactly one null counts as changed. For example, an author left
	 * out of the new values counts as a change when the row has one, since doInsert fills no
	 * default for author.
	 */
	private static boolean hasChangedFields(final Map<String,
			String> entry, final ContentValues values, final List<String> fields)
	{
		boolean result = false;

		for (String field : fields)
		{
		    final Object oldValue = entry.get(field);
		    final Object newValue = values.get(field);
		    if (oldValue != null && newValue != null)
		    {
		        result |= !oldValue.equals(newValue);
		    }
		    else
		    {
		        result |= oldValue != newValue;
		    }
		}
		return result;
	}

	/**
	 * Returns the first entry in the channel with this guid, and with this title when one is
	 * given, as a map from column name to text value. It returns null when the guid is null or
	 * empty or when nothing matches.
	 */
	private static Map<String, String> findEntryByGuid(final SQLiteDatabase db, final long channelID,
			final String guid, final String title)
	{
		Map<String, String> entry = null;
		if (guid != null && guid.length() > 0)
		{
		    Cursor curs = null;
		    try
		    {
		        final List<String> args = new ArrayList<String>();
		        args.add(guid);
		        args.add(Long.toString(channelID));
		        String sql = "SELECT * FROM " + EntryTable.NAME + " WHERE " + GUID_COLUMN
		                     + "=? AND " + EntryTable.Columns.CHANNEL_ID + "=?";
		        if (title != null)
		        {
		            args.add(title);
		            sql += " AND " + EntryTable.Columns.TITLE + "=?";
		        }
		        curs = db.rawQuery(sql, args.toArray(new String[args.size()]));

		        if (curs.moveToFirst())
		        {
		            // Return the ID, the update date and all other columns
		            final Long entryId = curs.getLong(0);
		            entry = new HashMap<String, String>();
		            entry.put(BaseColumns._ID, Long.toString(entryId));

		            int dateIndex = curs.getColumnIndexOrThrow(EntryTable.Columns.UPDATED);
		            entry.put(EntryTable.Columns.UPDATED, curs.getString(dateIndex));
		            // Starts at 1 because column 0, _id, is already stored in the map; the
		            // remaining columns are copied by name, so the map also holds every stored
		            // field that hasChangedFields compares.
		            for (int i = 1, colCount = curs.getColumnCount(); i < colCount; i++)
		            {
		            	entry.put(curs.getColumnName(i), curs.getString(i));
		            }
		        }
		    }
		    finally
		    {
		        if (curs != null)
		        {
		            curs.close();
		        }
		    }
		}
		return entry;
	}

	/**
	 * Exact match on both title and link. Returns the first row's column 0 id, or null when no row
	 * matches.
	 */
	private static Long findChannelId(final SQLiteDatabase db, final String theTitle,
			final String theURL)
	{
		Cursor curs = null;
		Long channelID = null;

		try
		{
		    curs = db.rawQuery("SELECT * FROM " + ChannelTable.NAME +
		                       " WHERE " + ChannelTable.Columns.TITLE + "=? AND " +
		                       ChannelTable.Columns.LINK + "=?",
		                       new String[]
		                       {
		                           theTitle,
		                           theURL
		                       });

		    if (curs.moveToFirst())
		    {
		        channelID = curs.getLong(0);
		    }
		}
		finally
		{
		    if (curs != null)
		    {
		        curs.close();
		    }
		}
		return channelID;
	}

	/**
	 * Fallback match within a channel on title and thumbnail URL, plus pubdate when one is given,
	 * returning the same column map as findEntryByGuid or null. Because the thumbnail is always
	 * compared, the same title with a different thumbnail counts as a new entry.
	 */
	private static Map<String, String> findEntryByTitle(final SQLiteDatabase db, final long channelID,
			final String theTitle, final String pubDate, final String thumbUrl)
	{
		Map<String, String> entry = null;
		Cursor curs = null;
		try
		{
		    final List<String> args = new ArrayList<String>();
		    args.add(theTitle);
		    args.add(Long.toString(channelID));
		    args.add(thumbUrl);
		    String sql = "SELECT * FROM " + EntryTable.NAME +
		                 " WHERE " + EntryTable.Columns.TITLE + "=? AND " +
		                 EntryTable.Columns.CHANNEL_ID + "=? AND " +
		                 EntryTable.Columns.THUMB + "=?";

		    if (pubDate != null)
		    {
		        args.add(pubDate);
		        sql += " AND " + EntryTable.Columns.PUB_DATE + "=?";
		    }
		    curs = db.rawQuery(sql, args.toArray(new String[args.size()]));
		    if (curs.moveToFirst())
		    {
		        // Return the ID, the update date and all other columns
		        final Long entryId = curs.getLong(0);
		        entry = new HashMap<String, String>();
		        entry.put(BaseColumns._ID, Long.toString(entryId));

	            int dateIndex = curs.getColumnIndexOrThrow(EntryTable.Columns.UPDATED);
	            entry.put(EntryTable.Columns.UPDATED, curs.getString(dateIndex));
		        for (int i = 1, colCount = curs.getColumnCount(); i < colCount; i++)
		        {
		        	entry.put(curs.getColumnName(i), curs.getString(i));
		        }
		    }

		}
		finally
		{
		    if (curs != null)
		    {
		        curs.close();
		    }
		}
		return entry;
	}

	/**
	 * Maps each match code to its MIME type. The per-channel entry list shares the entry directory
	 * type, while the icon code and unmatched URIs throw.
	 */
	@Override
	public String getType(final Uri uri)
	{
		String contentType;
        switch (sUriMatcher.match(uri))
        {
            case CHANNELS:
                contentType = ChannelTable.CONTENT_TYPE;
                break;

            case SINGLE_CHANNEL:
                contentType = ChannelTable.CONTENT_ITEM_TYPE;
                break;

            case ENTRIES:
                contentType = EntryTable.CONTENT_TYPE;
                break;

            case SINGLE_ENTRY:
                contentType = EntryTable.CONTENT_ITEM_TYPE;
                break;

            case ENTRIES_BY_CHANNEL:
                contentType = EntryTable.CONTENT_TYPE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
		return contentType;
	}

	/**
	 * Accepts only single-entry URIs. ContentProvider.openFileHelper reads the _data column of
	 * that row, which holds the cached thumbnail path, and opens that file in the given mode; a
	 * failure surfaces as a FileNotFoundException with the same message.
	 */
	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode)
		throws FileNotFoundException
	{
		if (sUriMatcher.match(uri) != SINGLE_ENTRY)
		{
			throw new IllegalArgumentException("openFile only supported for entry id");
		}

    	try
		{
			return openFileHelper(uri, mode);
		}
		catch (FileNotFoundException e)
		{
			throw new FileNotFoundException(e.getMessage());
		}
	}

    /**
     * Chooses the table and filter by match code. List URIs limit the columns through the
     * projection maps, and entry lists default to newest pubdate first. Single-row URIs filter by
     * the id segment and set no projection map. A caller's non-empty sortOrder replaces the
     * default, and channel lists and single rows have no default order.
     */
    @Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder)
    {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy = null;

        switch (sUriMatcher.match(uri))
        {
            case CHANNELS:
            {
                qb.setTables(ChannelTable.NAME);
                qb.setProjectionMap(sChannelProjectionMap);
                break;
            }
            case SINGLE_CHANNEL:
            {
                qb.setTables(ChannelTable.NAME);
                qb.appendWhere(BaseColumns._ID + '=' + uri.getPathSegments().get(1));
                break;
            }
            case ENTRIES:
            {
                qb.setTables(EntryTable.NAME);
                qb.setProjectionMap(sEntryProjectionMap);
                orderBy = EntryTable.DEFAULT_ENTRY_SORT_ORDER;
                break;
            }
            case SINGLE_ENTRY:
            {
                qb.setTables(EntryTable.NAME);
                qb.appendWhere(BaseColumns._ID + '=' + uri.getPathSegments().get(1));
                break;
            }
            case ENTRIES_BY_CHANNEL:
            {
                qb.setTables(EntryTable.NAME);
                // entrieslist/n selects the entries whose channel_id is n.
                qb.appendWhere(EntryTable.Columns.CHANNEL_ID + '=' + uri.getPathSegments().get(1));
                qb.setProjectionMap(sEntryProjectionMap);
                orderBy = EntryTable.DEFAULT_ENTRY_SORT_ORDER;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // If no sort order is specified use the default
        final String queryOrder = TextUtils.isEmpty(sortOrder) ? orderBy : sortOrder;

        // Get the database and run the query
        final SQLiteDatabase db = openHelper.getReadableDatabase();
        // SQLiteQueryBuilder joins the appendWhere filter and the caller's selection with AND;
        // grouping and having are not used.
        final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, queryOrder);

        // Tells the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    private static final String DATABASE_NAME = "rssfeed.db";
    /**
     * onUpgrade steps versions 1 to 3 up to this one and rebuilds for any other stored version.
     */
    private static final int DATABASE_VERSION = 4;

    // Projection maps
    private static HashMap<String, String> sChannelProjectionMap;
    private static HashMap<String, String> sEntryProjectionMap;

    /**
     * Codes returned by sUriMatcher. CHANNEL_ICON is registered, but no switch has a case for it,
     * so its URIs reach each default branch.
     */
    private static final int CHANNELS = 1;
    private static final int SINGLE_CHANNEL = 2;
    private static final int ENTRIES = 3;
    private static final int SINGLE_ENTRY = 4;
    private static final int ENTRIES_BY_CHANNEL = 5;
    private static final int CHANNEL_ICON = 7;

    // Create and initialize URI matcher.
    private static final UriMatcher sUriMatcher;

    /**
     * Table name, MIME types and column names for channels.
     */
    private static final class ChannelTable
    {
        public static final String NAME = "rssfeed_channel";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";

        public static final class Columns
            implements BaseColumns
        {
            public static final String TITLE = "title";
            public static final String LINK = "link";
            public static final String LAST_UPDATE = "last_update";
        }
    }

    /**
     * Names for the entry table. The default sort orders by the TEXT pubdate column, descending.
     */
    private static final class EntryTable
    {
        public static final String NAME = "rssfeed_entry";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
        public static final String DEFAULT_ENTRY_SORT_ORDER = Columns.PUB_DATE + " DESC";

        public static final class Columns
            implements BaseColumns
        {
            public static final String CHANNEL_ID = "channel_id";
            public static final String TITLE = "title";
            public static final String DESCRIPTION = "description";
            public static final String SUMMARY = "summary";
            public static final String CONTENT = "content";
            public static final String LINK = "link";
            public static final String PUB_DATE = "pubdate";
            public static final String UPDATED = "updated";
            public static final String AUTHOR = "author";
            public static final String THUMB = "thumb";
            public static final String HAS_BEEN_READ = "has_been_read";
            public static final String LAST_UPDATE = "last_update";
            public static final String MEDIA_LINK = "media_link";
            /**
             * Named _data because openFileHelper reads the file path from a column of that name.
             */
            public static final String CACHED_THUMB = "_data";

            // Note, this is NOT stored in the DB.
            // If true, the entry has a pubdate.  If false, it doesn't
            public static final String HAS_DATE = "has_date";
        }
    }

    /**
     * All URIs share one authority. In UriMatcher, # matches only a numeric segment, so the ids
     * that the single-row and per-channel cases concatenate into SQL are digits.
     */
    static
    {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.mivorio.dev137436.app252893.provider.RSSFeed", "channels", CHANNELS);
        sUriMatcher.addURI("com.mivorio.dev137436.app252893.provider.RSSFeed", "channels/#", SINGLE_CHANNEL);
        sUriMatcher.addURI("com.mivorio.dev137436.app252893.provider.RSSFeed", "channels/#/icon", CHANNEL_ICON);
        sUriMatcher.addURI("com.mivorio.dev137436.app252893.provider.RSSFeed", "entries", ENTRIES);
        sUriMatcher.addURI("com.mivorio.dev137436.app252893.provider.RSSFeed", "entries/#", SINGLE_ENTRY);
        sUriMatcher.addURI("com.mivorio.dev137436.app252893.provider.RSSFeed", "entrieslist/#", ENTRIES_BY_CHANNEL);

        // Identity maps that rename nothing and only limit list queries to these columns.
        sChannelProjectionMap = new HashMap<String, String>();
        sChannelProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sChannelProjectionMap.put(ChannelTable.Columns.TITLE, ChannelTable.Columns.TITLE);
        sChannelProjectionMap.put(ChannelTable.Columns.LAST_UPDATE, ChannelTable.Columns.LAST_UPDATE);
        sChannelProjectionMap.put(ChannelTable.Columns.LINK, ChannelTable.Columns.LINK);

        sEntryProjectionMap = new HashMap<String, String>();
        sEntryProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        sEntryProjectionMap.put(EntryTable.Columns.CHANNEL_ID, EntryTable.Columns.CHANNEL_ID);
        sEntryProjectionMap.put(EntryTable.Columns.TITLE, EntryTable.Columns.TITLE);
        sEntryProjectionMap.put(EntryTable.Columns.DESCRIPTION, EntryTable.Columns.DESCRIPTION);
        sEntryProjectionMap.put(EntryTable.Columns.SUMMARY, EntryTable.Columns.SUMMARY);
        sEntryProjectionMap.put(EntryTable.Columns.CONTENT, EntryTable.Columns.CONTENT);
        sEntryProjectionMap.put(EntryTable.Columns.LINK, EntryTable.Columns.LINK);
        sEntryProjectionMap.put(EntryTable.Columns.PUB_DATE, EntryTable.Columns.PUB_DATE);
        sEntryProjectionMap.put(EntryTable.Columns.UPDATED, EntryTable.Columns.UPDATED);
        sEntryProjectionMap.put(EntryTable.Columns.AUTHOR, EntryTable.Columns.AUTHOR);
        sEntryProjectionMap.put(EntryTable.Columns.THUMB, EntryTable.Columns.THUMB);
        sEntryProjectionMap.put(EntryTable.Columns.HAS_BEEN_READ, EntryTable.Columns.HAS_BEEN_READ);
        sEntryProjectionMap.put(EntryTable.Columns.LAST_UPDATE, EntryTable.Columns.LAST_UPDATE);
        sEntryProjectionMap.put(EntryTable.Columns.MEDIA_LINK, EntryTable.Columns.MEDIA_LINK);
        sEntryProjectionMap.put(EntryTable.Columns.CACHED_THUMB, EntryTable.Columns.CACHED_THUMB);
    }
}
