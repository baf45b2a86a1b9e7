/*
 * Base for detail screens that page through the entries of one channel. onCreate reads the extras
 * a list screen passes (start position, channel id, title, open mode, ad flags, up intent,
 * feed-only filter), builds the pager from the subclass and starts loader 1, whose cursor feeds
 * the pager adapter. The first load result jumps to the tapped entry. The options menu comes from
 * the subclass plus a share item, and home goes to the passed up intent when there is one.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements
        LoaderManager.LoaderCallbacks,
        ViewPager.OnPageChangeListener {
    String feedTitle = "";
    private long channelId = 0;
    private Intent upIntent;

    /**
     * -1 means no jump pending; onCreate sets it from POSITION and the first load result consumes
     * it.
     */
    private int startPosition = -1;

     protected ContentPagerAdapter pagerAdapter;

    boolean openLinkInApp = false;
    int currentPosition = -1;

    protected ViewPager viewPager;

    private boolean suppressAdMob;
    private boolean suppressAds;
    private boolean onlyShowFeedItems = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        return feedTitle;
    }

    public void onClick(View v) {
    }

    /**
     * Returns the first non-empty of content, description and summary; for example content empty,
     * description null and summary "x" gives "x". A null summary becomes an empty string, so the
     * result is never null.
     */
    protected static String getContentText(Cursor c)
    {
        String result = c.getString(c.getColumnIndexOrThrow("content"));
        if (result == null || result.equals(""))
        {
            result = c.getString(c.getColumnIndexOrThrow("description"));
        }

        if (result == null || result.equals(""))
        {
            result = c.getString(c.getColumnIndexOrThrow("summary"));
            if (result == null) result = "";
        }
        return result;
    }

    protected abstract int getMenuResId();
    protected abstract ContentPagerAdapter createPagerAdapter();
    protected abstract ViewPager createViewPager();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // With extras but no POSITION the pager jumps to 0; with no extras at all
            // startPosition stays -1 and no jump happens.
            startPosition = extras.getInt("POSITION", 0);
            // A missing CHANNELID becomes -1, replacing the field's default of 0.
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        if (feedTitle == null)
            feedTitle = "";

        setToolbarTitle(feedTitle);

        viewPager = createViewPager();
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Loader id 1 is the one onLoadFinished handles.
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds)
        {
            ActivityHelper.setupAdsWithPlacement(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdMob);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] EB_PROJECTION = new String[]{
                "_id", "title", "summary", "description",
                "content", "link", "media_link", "pubdate",
                "_data", "thumb",
        };
        String whereCondition = "channel_id = ?";
        String channelIdString = Long.toString(channelId);
        String[] whereValue = new String[]{channelIdString};
        // With the feed-only flag, entries are further limited to those whose last_update is at or
        // after the date saved under the channel id in the RssRefreshDates preferences; channel 7
        // reads key "7". With no saved date, all of the channel's entries are shown.
        if (onlyShowFeedItems)
        {
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app252893.RssRefreshDates", Context.MODE_PRIVATE);
            String d = null;
            if (prefs != null)
            {
                d = prefs.getString(channelIdString, null);
            }
            if (d != null)
            {
                whereCondition += " AND last_update >= ?";
                whereValue = new String[]{channelIdString, d};
            }
        }

        return new android.support.v4.content.CursorLoader(
                this, RSSFeedContract.EntryUris.CONTENT_URI, EB_PROJECTION, whereCondition, whereValue, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The subclass's menu is inflated first, then a share item shown in the toolbar is added.
        getMenuInflater().inflate(getMenuResId(), menu);
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (item != null)
        {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 1:
                if (pagerAdapter != null) pagerAdapter.swapCursor(cursor);
                // The tapped entry is shown on the first load result only, so a reloaded cursor
                // keeps the page the user moved to.
                if (viewPager != null && startPosition >= 0) viewPager.setCurrentItem(startPosition, false);
                startPosition = -1;
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // The adapter drops its cursor when the loader resets.
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Without an up intent the base activity handles the home button.
            case android.R.id.home:
                if (upIntent != null)
                {
                    ActivityStarter.start(this, upIntent);
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share:
                // Shares the entry on screen; a missing or empty cursor shares nothing.
                int pos = viewPager.getCurrentItem();
                Cursor cursor = pagerAdapter.getCursor();
                Intent intent = null;
                if (pos >= 0 && cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToPosition(pos);
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // A null or empty title gives just the url; otherwise the text is "title: url".
                    intent.putExtra(Intent.EXTRA_TEXT, (title == null || title.equals("") ? "" : title + ": ") + url);
                }
                if (intent != null)
                {
                    // Sent directly, without a chooser.
                    startActivity(intent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
