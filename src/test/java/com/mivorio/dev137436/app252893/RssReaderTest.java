/*
 * Robolectric tests for the news reader. They cover the feed list activity, RssService fetching
 * feeds into RSSFeedProvider, the provider's rules for matching, notifying and trimming entries,
 * and the content pager activity. TestServer serves an RSS feed, an Atom feed and a thumbnail PNG
 * read from stubs/feeds. Channels and entries are inserted through the ContentResolver so the
 * provider's insert rules apply. runService executes a service intent on the test thread and
 * returns the broadcasts it sent.
 */
package com.mivorio.dev137436.app252893;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
    /**
     * Two RSS items, listed older first. The older item has an HTML-escaped description and a
     * media thumbnail; the newer has an audio enclosure. The tests expect the newer item to sort
     * first and the markup to be stripped to "first one".
     */
    private static final String RSS = "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>T</title>"
            + "<item><title>Older</title><link>http://localhost:8765/a</link><guid>a</guid>"
            + "<pubDate>Tue, 01 Dec 2026 12:00:00 +0000</pubDate><description>first &lt;b&gt;one&lt;/b&gt;</description>"
            + "<media:thumbnail url=\"http://localhost:8765/t.png\"/></item>"
            + "<item><title>Newer</title><link>http://localhost:8765/b</link><guid>b</guid>"
            + "<pubDate>Thu, 10 Dec 2026 17:30:00 +0000</pubDate><description>second</description>"
            + "<enclosure url=\"http://localhost:8765/b.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>";
    /**
     * One Atom entry whose author name and link href are expected in the author and link columns.
     */
    private static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
            + "<entry><title>Atom one</title><id>urn:1</id><link href=\"http://localhost:8765/x\"/>"
            + "<updated>2026-12-05T10:00:00Z</updated><author><name>Ann</name></author><summary>sum</summary></entry></feed>";

    private TestServer server;
    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        byte[] png;
        // The path is relative to the working directory the tests run from.
        try (InputStream in = new java.io.FileInputStream("stubs/feeds/thumb.png")) {
            png = in.readAllBytes();
        }
        server = new TestServer().serve("/rss.xml", "application/rss+xml", RSS).serve("/atom.xml", "application/atom+xml", ATOM)
                .serve("/t.png", "image/png", png);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private long channel(String url) {
        ContentValues v = new ContentValues();
        v.put("title", url);
        v.put("link", url);
        return Long.parseLong(cr.insert(RSSFeedContract.ChannelUris.CONTENT_URI, v).getLastPathSegment());
    }

    private List<Intent> runService(Intent intent) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RssService.FEED_PROCESSED);
        filter.addAction(RssService.FEED_STARTING);
        // An intent matches a filter only if all of its categories are in the filter, so adding
        // the default category lets broadcasts that carry it reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
        // onHandleIntent is called directly on the test thread, so the fetch and the database
        // writes finish before it returns; idling then delivers the queued broadcasts.
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return got;
    }

    private Cursor entries(long channelId) {
        // The channel id is bound as a string selection argument.
        return cr.query(RSSFeedContract.EntryUris.CONTENT_URI, null, "channel_id = ?", new String[]{"" + channelId}, null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void readerShowsTheFeedOpensThePagerAndShares() throws Exception {
        Activity dashboard = AppShellTest.startLauncher();
        Intent open = AppShellTest.tapSection(dashboard, "News");
        Rss83025 list = Robolectric.buildActivity(Rss83025.class, open).setup().get();
        assertEquals("News", list.getTitle().toString());

        // Creating the list activity starts RssService with its feed URL in the URL extra, which
        // is run here by hand.
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals("http://localhost:8765/rss.xml", fetch.getStringExtra("URL"));
        runService(fetch);
        ListView rows = list.findViewById(R.id.recycler);
        // Rows appear asynchronously once the provider data loads, so the test waits for both
        // entries.
        TestServer.waitFor(() -> rows.getAdapter().getCount() == 2);

        // Row 0 is the item listed second in the feed, so rows are ordered newest first.
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("Newer", text(newest, R.id.title));
        // The media view shows for the entry with an enclosure, and the thumbnail view for the
        // entry with a media thumbnail.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.media).getVisibility());
        View older = rows.getAdapter().getView(1, null, rows);
        assertEquals("first one", text(older, R.id.summary));
        assertEquals(View.VISIBLE, older.findViewById(R.id.thumb).getVisibility());

        older.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // Sharing goes through a chooser whose wrapped intent, in EXTRA_INTENT, carries "title:
        // link".
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Older: http://localhost:8765/a", shared.getStringExtra(Intent.EXTRA_TEXT));

        older.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        // Clicking the older row opens the pager at position 1 and passes along the list's title.
        assertEquals(1, detail.getIntExtra("POSITION", -1));
        assertEquals("News", detail.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));

        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup().get();
        assertEquals("News", pager.getTitle().toString());
        // The pager loads its cursor asynchronously, so the test waits until it sits on position 1
        // and a page has been inflated.
        TestServer.waitFor(() -> pager.viewPager.getCurrentItem() == 1 && pager.findViewById(R.id.title) != null);
        shadowOf(pager).clickMenuItem(R.id.share);
        assertEquals("Older: http://localhost:8765/a", shadowOf(pager).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Moving without smooth scrolling, followed by idling, makes share act on the page at
        // position 0.
        pager.viewPager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        shadowOf(pager).clickMenuItem(R.id.share);
        assertEquals("Newer: http://localhost:8765/b", shadowOf(pager).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Up: the pager goes back to the list, the list to the dashboard.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertEquals(Rss83025.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceReadsRssAndAtomAndReportsFailures() {
        // The service needs the channel id to file entries, and media support is switched on so
        // enclosures and thumbnails are recorded.
        long rss = channel("http://localhost:8765/rss.xml");
        Intent intent = new Intent(app, RssService.class).putExtra("URL", "http://localhost:8765/rss.xml")
                .putExtra("CHANNEL_ID", rss).putExtra("MEDIA_SUPPORT", true);
        List<Intent> got = runService(intent);
        // FEED_STARTING is sent first, and FEED_PROCESSED after the entries are stored.
        assertEquals(RssService.FEED_STARTING, got.get(0).getAction());
        assertEquals(RssService.FEED_PROCESSED, got.get(1).getAction());
        try (Cursor c = entries(rss)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Newer", c.getString(c.getColumnIndexOrThrow("title")));
            // The feed's date with a +0000 offset is stored as year-month-day
            // hours:minutes:seconds at the same clock time.
            assertEquals("2026-12-10 17:30:00", c.getString(c.getColumnIndexOrThrow("pubdate")));
            assertEquals("http://localhost:8765/b.mp3", c.getString(c.getColumnIndexOrThrow("media_link")));
            c.moveToNext();
            // The second row, the older item, has its thumbnail saved to the file in its _data
            // column.
            assertTrue(new java.io.File(c.getString(c.getColumnIndexOrThrow("_data"))).length() > 0);
        }

        long atom = channel("http://localhost:8765/atom.xml");
        runService(new Intent(app, RssService.class).putExtra("URL", "http://localhost:8765/atom.xml").putExtra("CHANNEL_ID", atom));
        try (Cursor c = entries(atom)) {
            c.moveToFirst();
            assertEquals("Atom one", c.getString(c.getColumnIndexOrThrow("title")));
            assertEquals("Ann", c.getString(c.getColumnIndexOrThrow("author")));
            assertEquals("http://localhost:8765/x", c.getString(c.getColumnIndexOrThrow("link")));
        }

        // A feed path the server does not serve still ends with FEED_PROCESSED, with STARTING
        // false.
        List<Intent> failed = runService(new Intent(app, RssService.class).putExtra("URL", "http://localhost:8765/missing.xml").putExtra("CHANNEL_ID", atom));
        Intent last = failed.get(failed.size() - 1);
        assertEquals(RssService.FEED_PROCESSED, last.getAction());
        assertEquals(false, last.getBooleanExtra("STARTING", true));
    }

    private Uri entry(long channelId, String guid, String title, String description, String pubdate) {
        ContentValues v = new ContentValues();
        v.put("channel_id", channelId);
        v.put("guid", guid);
        v.put("title", title);
        v.put("description", description);
        v.put("pubdate", pubdate);
        return cr.insert(RSSFeedContract.EntryUris.CONTENT_URI, v);
    }

    @Test
    public void providerReusesRowsAndNotifiesOnlyOnListedChanges() throws Exception {
        // Channels are matched by link, so inserting the same link twice returns the same row.
        long a = channel("http://one");
        assertEquals(a, channel("http://one"));
        assertTrue(channel("http://two") != a);

        int[] changes = new int[1];
        // The observer counts notifications on the entries URI and its descendants; each count is
        // checked only after idling, since onChange runs on the main looper.
        cr.registerContentObserver(RSSFeedContract.EntryUris.CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            public void onChange(boolean self) { changes[0]++; }
        });
        // Inserting a new entry notifies once.
        Uri first = entry(a, "g1", "Title", "d", "2026-12-01 10:00:00");
        ShadowLooper.idleMainLooper();
        assertEquals(1, changes[0]);
        assertEquals(first, entry(a, "g1", "Title", "d2", "2026-12-01 10:00:00"));   // same guid and title: a silent change
        assertEquals(first, entry(a, "", "Title", "d2", "2026-12-01 10:00:00"));     // no guid: matched by title and date
        ShadowLooper.idleMainLooper();
        // The two matched inserts above changed only the description and sent no notification.
        assertEquals(1, changes[0]);
        // The same entry with a changed pubdate is updated in place and announced, raising the
        // count to 2.
        assertEquals(first, entry(a, "g1", "Title", "d2", "2026-12-02 10:00:00"));   // a new date is announced
        ShadowLooper.idleMainLooper();
        assertEquals(2, changes[0]);
        assertTrue(!first.equals(entry(a, "g1", "Renamed", "d2", "2026-12-02 10:00:00"))); // guid with another title: a new row

        // A read entry stays read when the feed changes it; channel_id may come as an int.
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        cr.update(first, read, null, null);
        // Re-inserting the read entry returns its row, and has_been_read stays 1.
        assertEquals(first, entry(a, "g1", "Title", "d3", "2026-12-02 10:00:00"));
        try (Cursor c = cr.query(first, new String[]{"has_been_read"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        ContentValues intChannel = new ContentValues();
        intChannel.put("channel_id", (int) a);
        intChannel.put("title", "int");
        // The insert succeeds with the channel id given as an Integer rather than a Long.
        assertTrue(cr.insert(RSSFeedContract.EntryUris.CONTENT_URI, intChannel) != null);

        // openFile serves an entry's cached thumbnail, and nothing else.
        ContentValues thumb = new ContentValues();
        thumb.put("channel_id", a);
        thumb.put("title", "pic");
        thumb.put("thumb", "http://localhost:8765/t.png");
        // An entry with a thumbnail URL gets a file path in its _data column; writing three bytes
        // there shows openInputStream reads that file.
        Uri pic = cr.insert(RSSFeedContract.EntryUris.CONTENT_URI, thumb);
        String path;
        try (Cursor c = cr.query(pic, new String[]{"_data"}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        java.nio.file.Files.write(new java.io.File(path).toPath(), new byte[]{1, 2, 3});
        try (InputStream in = cr.openInputStream(pic)) {
            assertEquals(3, in.readAllBytes().length);
        }
        try {
            // Opening a file on the channels URI must throw IllegalArgumentException; reaching the
            // next line means it did not.
            cr.openInputStream(RSSFeedContract.ChannelUris.CONTENT_URI);
            throw new AssertionError("channels have no file");
        } catch (IllegalArgumentException expected) {
            assertNull(null);
        }
    }

    @Test
    public void pagerSharesAndBuildsItsMenuWithNullColumnsAndGoesUpWithoutAnUpIntent() {
        long a = channel("http://pager");
        Uri first = entry(a, "g1", "One", "d", "2026-12-02 10:00:00");
        Uri second = entry(a, "g2", "Two", "d", "2026-12-01 10:00:00");
        ContentValues v = new ContentValues();
        // The first entry loses its title and the second its link, so the pager must handle null
        // columns.
        v.putNull("title");
        v.put("link", "http://localhost:8765/one");
        cr.update(first, v, null, null);
        v = new ContentValues();
        v.putNull("link");
        cr.update(second, v, null, null);

        Intent open = new Intent(app, RSSClassicContentActivity.class).putExtra("CHANNELID", a).putExtra("OPEN_LINK_IN_APP", true);
        RSSClassicContentActivity pager = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
        // The pager's cursor loads asynchronously, so the test waits for the adapter to have one.
        TestServer.waitFor(() -> pager.pagerAdapter.getCursor() != null);
        shadowOf(pager).clickMenuItem(R.id.share);
        // With a null title, the share text is the link alone.
        assertEquals("http://localhost:8765/one", shadowOf(pager).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pager.viewPager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // The page for the entry with a null link builds its options menu without a refresh item.
        assertNull(PodcastTest.optionsMenu(pager).findItem(R.id.refresh));

        shadowOf(pager).clickMenuItem(android.R.id.home);
        // With no parent intent to go up to, Up starts nothing and finishes the pager.
        assertNull(shadowOf(pager).getNextStartedActivity());
        assertTrue(pager.isFinishing());
    }

    @Test
    public void providerTrimsChannelsPastTwoHundredEntries() {
        long a = channel("http://many");
        for (int i = 0; i < 201; i++) {
            ContentValues v = new ContentValues();
            v.put("channel_id", a);
            v.put("guid", "g" + i);
            v.put("title", "t" + i);
            // Each entry is one hour apart: i = 0 gives day 1, hour 0; i = 200 gives day 9 (1 +
            // 200 / 24) and hour 8 (200 % 24), the newest.
            v.put("pubdate", String.format("2026-11-%02d %02d:00:00", 1 + i / 24, i % 24));
            cr.insert(RSSFeedContract.EntryUris.CONTENT_URI, v);
        }
        RSSFeedProvider fresh = new RSSFeedProvider();
        // After a new provider creates its database helper, the channel is expected to hold 100
        // entries, the newest being t200.
        fresh.createOpenHelper(app);
        try (Cursor c = entries(a)) {
            assertEquals(100, c.getCount());
            c.moveToFirst();
            assertEquals("t200", c.getString(c.getColumnIndexOrThrow("title")));
        }
    }
}
