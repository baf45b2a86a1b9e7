/*
 * Lists the entries of one RSS feed and keeps them fresh. On create and resume, loadFeed inserts a
 * channel row for the subclass's feed URL, decides from its last_update column whether to fetch,
 * and if so blanks that column, registers a result receiver and starts RssService. A cursor loader
 * keyed by the channel id fills the adapter. Start and result broadcasts drive the refresh action
 * view, and the result stamps a new last_update. onPause tears down both receivers and stops the
 * service, so onResume must register and load again.
 */
package com.mivorio.dev137436.app252893;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioActivity implements
        LoaderManager.LoaderCallbacks,
        FeedAdapter.ItemClickListener,
        FeedAdapter.ItemShareListener
{
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter adapter;
    /**
     * Non-null only while a fetch is in flight, from loadFeed's start until the result broadcast
     * or onPause; loadFeed checks it so a second fetch is not started meanwhile.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;

    private MenuItem refreshItem;
    /**
     * Remembers a refresh shown before the menu existed, so onCreateOptionsMenu can replay it once
     * refreshItem is found.
     */
    private boolean refreshPending;
    /**
     * Set from FeedTitles in onCreate and used to look up the title passed to the detail screen.
     */
    int feedIndex = -1;
    /**
     * Id of this feed's channel row, -1 until loadFeed parses it from the insert result; the entry
     * loader and the result receiver both depend on it.
     */
    private long channelId = -1;
    private int pendingCount = 0;
    private int retryCount = 0;
    private int loadCount = 0;
    /**
     * Set in onCreate; both receivers compare incoming URLs against this screen's own feed.
     */
    private String feedUrl;
    private int flags = 0;

    /* Class that handles repeated refresh broadcasts every time a refresh is started by an external source */
    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null)
            {
                // Broadcasts for other feeds are ignored; only a matching URL shows the refresh
                // indicator.
                if (url.equals(feedUrl)) showRefreshing();
            }
        }

    }

    private void registerStartReceiver()
    {
        // The guard keeps onCreate and onResume from registering a second receiver; onPause nulls
        // the field so the next resume registers afresh.
        if (startReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /* Class that handles the start and result broadcasts sent while a feed is processed */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            // A FEED_STARTING action shows the indicator without checking the URL; every other
            // action must carry this screen's feed URL.
            if (intent.getAction().equals("com.mivorio.dev137436.app252893.intent.action.FEED_STARTING"))
            {
                showRefreshing();
            }
            else if ((url != null) && (url.equals(feedUrl)))
            {
                if (starting)
                {
                    showRefreshing();
                }
                else
                {
                    // A finished fetch ends this receiver's job: it unregisters itself, which also
                    // lets the next loadFeed start a fetch, then stamps last_update with now so
                    // the age check in loadFeed has a base.
                    hideRefreshing();
                    unregisterResponseReceiver();

                    String nowString = DateUtils2.getCurrentDateString();
                    ContentResolver cr = getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put("last_update", nowString);
                    cr.update(RSSFeedContract.ChannelUris.CONTENT_URI, cv, "_id=?",
                            new String[]{"" + channelId});
                }
            }
        }
    }

    protected abstract FeedAdapter createAdapter();
    protected abstract String getFeedUrl();
    protected abstract String getAnalyticsTitle();
    protected abstract String getAnalyticsType();
    protected abstract void onRefreshStopped();
    protected abstract Class<?> getDetailActivityClass();
    protected abstract int getOpenMode();
    protected abstract Intent getUpIntent();
    protected abstract boolean isMediaSupported();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // adapter is null when createAdapter returned null, and the colour is then dropped.
        if (adapter != null) adapter.setBackgroundColor(backgroundColor);
    }

    /* Ways a tapped feed item can be opened */
    public static final class OpenMode {
        public static final int DETAIL_PAGE = 1;
        public static final int IN_APP_BROWSER = 2;
        public static final int EXTERNAL_BROWSER = 3;
        private static final int[] VALUES = new int[]{DETAIL_PAGE, IN_APP_BROWSER, EXTERNAL_BROWSER};

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected OpenMode() {
        }
    }

    @Override
    public final void onItemClick(Cursor cursor, int position) {
        Intent intent = null;

        // A negative position is ignored and nothing opens.
        if (position >= 0)
        {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // The two page modes build the same intent and differ only in OPEN_LINK_IN_APP, using
            // the extra keys RSSContentActivity.onCreate reads. External browser opens the link
            // directly and leaves intent null; any other mode value opens nothing.
            switch (getOpenMode())
            {
                case OpenMode.DETAIL_PAGE:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedTitles.getTitle(this, feedIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83025);
                    break;
                case OpenMode.IN_APP_BROWSER:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("CHANNELID", channelId);
                    intent.putExtra("FEED_LIST_ACTIVITY_TITLE", FeedTitles.getTitle(this, feedIndex));
                    intent.putExtra("SUPPRESS_ADMOB", false);
                    intent.putExtra("SUPPRESS_ADS", false);
                    intent.putExtra("UP_INTENT", getUpIntent());
                    intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                    intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83025);
                    break;
                case OpenMode.EXTERNAL_BROWSER:
                    try {
                        BrowserLauncher.openUrl(this, link);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            // Only the two page modes reach here with an intent; a missing target activity is
            // ignored.
            if (intent != null)
            {
                try {
                    ActivityStarter.start(this, intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // Nothing to do here
                }
            }

        }
    }

    @Override
    public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // A null or empty title gives just the link; otherwise the text is "title: link", as the
            // detail page shares it.
            shareIntent.putExtra(Intent.EXTRA_TEXT, (title == null || title.equals("") ? "" : title + ": ") + link);
            // The chooser lets the user pick the receiving app each time.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }

    protected abstract void showLoading();

    public final void loadFeed(boolean refreshPressed)
    {
        // Skips when a fetch is already in flight or the feed URL is null or empty. On first
        // launch onCreate and onResume both call this, and the second call finds the receiver set,
        // so only one fetch starts.
        if ((responseReceiver == null) && (feedUrl != null) && (!feedUrl.equals("")))
        {
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            // Inserts a channel row whose title and link are the URL; the returned URI gives the
            // channel id read back below.
            Uri newChannelUri = cr.insert(RSSFeedContract.ChannelUris.CONTENT_URI, values);

            String nowString = DateUtils2.getCurrentDateString();
            boolean updateFeed = false;
            Cursor cChannel = cr.query(newChannelUri, null, null, null, null);
            if ((cChannel != null) && (cChannel.moveToFirst()))
            {
                // updateFeed starts true once the row is found, so a pressed refresh, an empty
                // last_update or one that fails to parse leads to a fetch.
                channelId = ContentUris.parseId(newChannelUri);
                updateFeed = true;
                if (!refreshPressed)
                {

                    int lastUpdateIdx = cChannel.getColumnIndexOrThrow("last_update");
                    String lastUpdateString = cChannel.getString(lastUpdateIdx);
                    if ((lastUpdateString != null) && (!lastUpdateString.equals("")))
                    {
                        Date lastUpdate = DateUtils2.parse(lastUpdateString);
                        if (lastUpdate != null)
                        {
                            // Only refresh when the last update is more than five minutes old
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastUpdate);
                            cal.add(Calendar.MINUTE, 5);
                            Date now = DateUtils2.parse(nowString);
                            // Example: a last update of 10:00 gives 10:05; at 10:03 compare is
                            // positive and no fetch happens, at 10:06 it is negative and the feed
                            // is fetched. If now fails to parse, compare stays -1 and the feed is
                            // fetched.
                            int compare = -1;
                            if (cal.getTime() != null && now != null)
                            {
                                compare = cal.getTime().compareTo(now);
                            }
                            updateFeed = (compare < 0);
                        }
                    }
                }
                cChannel.close();
            }


            if (updateFeed)
            {
                // A pressed refresh skips showLoading.
                if (!refreshPressed) showLoading();
                IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, filter);

                // Blanking last_update before starting means a fetch cut short by onPause, whose
                // receiver never writes the new time, leaves the value empty, so the next loadFeed
                // fetches again.
                ContentValues cv = new ContentValues();
                cv.put("last_update", "");
                cr.update(RSSFeedContract.ChannelUris.CONTENT_URI, cv, "_id=?",
                        new String[]{"" + channelId});

                // The service gets the URL and channel id; its result broadcast is matched back by
                // URL in RSSResponseReceiver.
                Intent rssIntent = new Intent(this, RssService.class);
                rssIntent.putExtra("URL", feedUrl);
                rssIntent.putExtra("CHANNEL_ID", channelId);
                rssIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(rssIntent);
            }
            else
            {
                unregisterResponseReceiver();
            }

        }
    }

    protected final void unregisterResponseReceiver()
    {
        if (responseReceiver != null)
        {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showRefreshing() {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else { // If refresh item not created yet - set refreshPending to show when created
            refreshPending = true;
        }
    }

    protected final void hideRefreshing() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // onRefreshStopped runs and refreshPending is cleared even when the menu item is absent,
        // so a stale indicator is not replayed later.
        onRefreshStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedIndex = FeedTitles.getTitleIndex(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if (adapter != null)
        {
            recyclerView.setAdapter(adapter);
        }

        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme())
        {
            onToolbarColorsFromTheme();
        }


        // feedUrl must be set before the start receiver and loadFeed run, since both use it.
        feedUrl = getFeedUrl();

        registerStartReceiver();

        loadFeed(false);

        // The entry loader starts after loadFeed so channelId is already parsed; with no feed URL
        // no loader is created.
        if ((feedUrl != null) && (!feedUrl.equals("")))
        {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        ActivityHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] EB_PROJECTION = new String[] {
                "_id", "title", "summary", "description",
                "content", "link", "media_link", "pubdate",
                "_data", "thumb",
        };
        String ENTRY_LIST_WHERE_CONDITION = "channel_id = ?";
        String[] ENTRY_LIST_WHERE_VALUE = new String[] {Long.toString(channelId)};
        // Only entries of this screen's channel are queried; the null sort order leaves ordering
        // to the provider.
        return new android.support.v4.content.CursorLoader(
                this, RSSFeedContract.EntryUris.CONTENT_URI, EB_PROJECTION, ENTRY_LIST_WHERE_CONDITION, ENTRY_LIST_WHERE_VALUE, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);
        // Replays a refresh that was requested before the menu item existed.
        if (refreshPending) showRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object object) {
        Cursor cursor = (Cursor)object;
        switch (loader.getId())
        {
            // Id 1 is the loader started in onCreate.
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // The adapter drops its cursor when the loader resets.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Refresh forces a fetch, skipping the age check, unless one is already in flight.
                loadFeed(true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Everything set up for a fetch is torn down on pause: both receivers, the indicator and
        // the service; onResume registers and loads again.
        if (startReceiver != null)
        {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshing();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
