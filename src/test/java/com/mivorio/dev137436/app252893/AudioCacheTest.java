/*
 * Robolectric tests of AudioCacheService, its FileDownloader and the saving and loading of the
 * cache map, against a local TestServer. Requests go straight to onStartCommand, and the services
 * they start are run with TestServer.runStarted. TestServer.record captures broadcasts so their
 * order and extras can be checked. An item's policy goes from QUEUED through DOWNLOADING to
 * DOWNLOADED, ERROR or CANCELLED, and a delete sets it back to READY.
 */
package com.mivorio.dev137436.app252893;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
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
public class AudioCacheTest {
    /**
     * Prefixes of the app's extras and actions, joined to short names in the assertions.
     */
    static final String X = "com.mivorio.dev137436.app252893.extra.";
    static final String AC = "com.mivorio.dev137436.app252893.AudioCache.";
    static final String FD = "com.mivorio.dev137436.app252893.FileDownloader.broadcast.";
    private static final String EPISODE = "http://localhost:8765/ep.mp3";

    private TestServer server;
    private Application app;
    private AudioCacheService cache;
    /**
     * Filled with the value 3 and served on both audio paths, so a saved file's length can be
     * compared with 60000.
     */
    private final byte[] audio = new byte[60000];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(audio, (byte) 3);
        server = new TestServer().serve("/ep.mp3", "audio/mpeg", audio).serve("/slow.mp3", "audio/mpeg", audio)
                .serve("/page.html", "text/html", "<html>login</html>");
        // The cancel test relies on this path, listed in server.slow, still downloading when it
        // cancels.
        server.slow.add("/slow.mp3");
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(Intent intent) {
        // Delivers the intent straight to the created service with start id 1, the call the system
        // would make after startService.
        cache.onStartCommand(intent, 0, 1);
    }

    private static Intent download(String url) {
        // AUTOPLAY is expected to come back on the DOWNLOADED broadcast.
        return new Intent(AC + "action.DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true);
    }

    @Test
    public void downloadsOnceThenAnswersFromTheCacheAndDeletes() {
        List<Intent> got = TestServer.record(app, FD + "PROGRESS", AC + "broadcast.DOWNLOADING", AC + "broadcast.DOWNLOADED",
                AC + "broadcast.ALREADY_IN_CACHE", AC + "broadcast.DELETED");
        send(download(EPISODE));
        assertEquals(CacheItem.CachePolicy.QUEUED, cache.getPolicy(EPISODE));
        // Runs the FileDownloader that the cache started; its first broadcast is a progress report
        // carrying the 60000-byte total.
        TestServer.runStarted(FileDownloader.class);

        Intent progress = got.get(0);
        assertEquals(FD + "PROGRESS", progress.getAction());
        assertEquals(audio.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        Intent done = got.get(got.size() - 1);
        assertEquals(AC + "broadcast.DOWNLOADED", done.getAction());
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        assertEquals(CacheItem.CachePolicy.DOWNLOADED, cache.getPolicy(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        assertTrue(file.getPath().startsWith(cache.getDirectory()));
        assertEquals(audio.length, file.length());
        assertTrue(cache.isCached(EPISODE));

        // With the server stopped, a second request can only be answered from the cache: no
        // service starts, and ALREADY_IN_CACHE arrives once the looper runs.
        server.stop();
        send(download(EPISODE));
        assertNull(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper();
        assertEquals(AC + "broadcast.ALREADY_IN_CACHE", got.get(got.size() - 1).getAction());

        send(new Intent(AC + "action.DELETE").putExtra(X + "FROM_URI", EPISODE));
        // The delete completes later, so the test polls for the DELETED broadcast before checking
        // the file.
        TestServer.waitFor(() -> got.get(got.size() - 1).getAction().equals(AC + "broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
        assertEquals(CacheItem.CachePolicy.READY, cache.getPolicy(EPISODE));
    }

    @Test
    public void refusesHtmlAndReportsTheMessage() {
        String url = "http://localhost:8765/page.html";
        List<Intent> errors = TestServer.record(app, AC + "broadcast.ERROR");
        send(download(url));
        TestServer.runStarted(FileDownloader.class);
        assertEquals(CacheItem.CachePolicy.ERROR, cache.getPolicy(url));
        // The html page is refused for its content type; the error broadcast carries the message
        // and, under FILE, the requested URL.
        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(url, errors.get(0).getStringExtra(X + "FILE"));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cancelLeavesNoFile() throws Exception {
        String url = "http://localhost:8765/slow.mp3";
        send(download(url));
        Intent start = shadowOf(app).getNextStartedService();
        // The downloader is built by hand and run on its own thread, so cancelDownload can be
        // called while onHandleIntent is still downloading.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(start));
        worker.start();
        TestServer.waitFor(() -> cache.getPolicy(url) == CacheItem.CachePolicy.DOWNLOADING);

        cache.cancelDownload(url);
        // cancelDownload leaves a started-service intent, which is handed to the running
        // downloader's onStartCommand.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        worker.join(10000);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CachePolicy.CANCELLED, cache.getPolicy(url));
        File dir = new File(cache.getDirectory());
        // The cancelled download leaves no partial file in the cache directory.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void downloaderNamesAFileInADirectoryAfterItsUrl() {
        File dir = new File(cache.getDirectory());
        dir.mkdirs();
        Intent intent = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", EPISODE).putExtra(X + "TO_PATH", dir.getPath());
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        // With no file name given, the file takes the URL's last path segment, ep.mp3, inside
        // TO_PATH.
        assertEquals(audio.length, new File(dir, "ep.mp3").length());
    }

    @Test
    public void cacheMapSurvivesSaveAndLoadAcrossNames() {
        List<Intent> loaded = TestServer.record(app, AC + "broadcast.LOADED", AC + "broadcast.SAVED");
        cache.requestCache("a.dat");
        TestServer.runStarted(AudioCacheLoader.class);       // no file yet: an empty map
        cache.putItem(EPISODE, CacheItem.CachePolicy.DOWNLOADED);
        cache.putInt(EPISODE, 4321);

        cache.requestCache("b.dat");
        TestServer.runStarted(AudioCacheSaver.class);        // a.dat is saved first
        TestServer.runStarted(AudioCacheLoader.class);
        // b.dat holds a separate map, so the entry put while a.dat was loaded is absent.
        assertFalse(cache.hasKey(EPISODE));

        cache.requestCache("a.dat");
        TestServer.runStarted(AudioCacheSaver.class);
        TestServer.runStarted(AudioCacheLoader.class);
        // Back on a.dat, both the saved policy and the 4321 value return, so both survive the save
        // and reload.
        assertEquals(CacheItem.CachePolicy.DOWNLOADED, cache.getPolicy(EPISODE));
        assertEquals(4321, cache.getInt(EPISODE));
        assertEquals(AC + "broadcast.LOADED", loaded.get(loaded.size() - 1).getAction());
    }

    @Test
    public void settingsScreenDrivesPlayModeAndCacheSettings() {
        // These are the defaults before any setting is stored: stream play mode and an enabled
        // cache.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
        assertTrue(CacheSettings.isEnabled());
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) settings.findPreference("play_mode")).setValue("DOWNLOAD");
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cache_enabled", false)
                .putBoolean("cache_auto_download", true).commit();
        assertFalse(CacheSettings.isEnabled());
        assertTrue(CacheSettings.isAutoDownloadEnabled());
        // With the cache disabled, download returns false even though auto-download is on.
        assertFalse(cache.download(EPISODE, false, false));
    }
}
