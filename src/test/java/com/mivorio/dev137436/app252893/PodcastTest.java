/*
 * End-to-end Robolectric tests of the podcast screens, which reach the player and cache services
 * by binding. setUp creates both services and registers their binders for the START intents. It
 * also serves a feed and two wav episodes, and gives the shadow media player a length for each
 * episode URL and its cache path so playback can prepare. pump then takes the system's part by
 * delivering queued service starts until none remain. The tests cover the episode list, the
 * episode screen, menus, repeat mode and download-first play mode.
 */
package com.mivorio.dev137436.app252893;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private static final String EP1 = "http://localhost:8765/episode1.wav", EP2 = "http://localhost:8765/episode2.wav";
    private TestServer server;
    private Application app;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        byte[] wav = Files.readAllBytes(Paths.get("stubs/feeds/episode1.wav"));
        // Both episode paths serve the same wav bytes.
        server = new TestServer().serve("/podcast.xml", "application/rss+xml", Files.readAllBytes(Paths.get("stubs/feeds/podcast.xml")))
                .serve("/episode1.wav", "audio/wav", wav).serve("/episode2.wav", "audio/wav", wav);
        // The host's part: bound clients get the real services, and the player knows the audio.
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding with these START intents returns the services created above, so the screens and
        // the test share one player and one cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev137436.app252893.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev137436.app252893.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Cached playback opens the file path rather than the URL, so each path also needs a
        // MediaInfo; 1000 ms formats as 0:01.
        for (String url : new String[]{EP1, EP2, new AudioCacheMap().getFilePath(EP1), new AudioCacheMap().getFilePath(EP2)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs every service request that the screens made, as the system would. */
    private void pump() {
        // The loop stops after 50 rounds if services keep starting others. Each round runs the
        // main looper first so that newly posted starts are queued.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).peekNextStartedService();
            if (next == null) {
                return;
            }
            String cls = next.getComponent().getClassName();
            // START intents only serve binding and are dropped, since the instances are already
            // bound.
            if ("com.mivorio.dev137436.app252893.audio.action.START".equals(next.getAction())
                    || "com.mivorio.dev137436.app252893.AudioCache.action.START".equals(next.getAction())) {
                shadowOf(app).getNextStartedService();
            } else if (cls.equals(AudioService.class.getName())) {
                // Other intents for the two bound services go to the same instances'
                // onStartCommand rather than to new ones.
                player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else if (cls.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else {
                try {
                    // Any other service is created and run by TestServer.runStarted.
                    TestServer.runStarted(Class.forName(cls).asSubclass(android.app.Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private Podcast4543 openPodcast() throws Exception {
        Intent open = AppShellTest.tapSection(AppShellTest.startLauncher(), "Podcast");
        // The screen is built from the intent a real dashboard tap produced, so its extras match.
        Podcast4543 podcast = Robolectric.buildActivity(Podcast4543.class, open).setup().get();
        pump();
        return podcast;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void choose(Podcast4543 podcast, int index, String title) {
        // A bare ContextMenuBuilder takes the place of a long press: the screen fills it for the
        // given row, then the item with the wanted title is selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(podcast);
        podcast.onItemContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                podcast.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void episodeListDownloadsPlaysFromCacheAndDeletes() throws Exception {
        Podcast4543 podcast = openPodcast();
        ListView rows = podcast.findViewById(R.id.recycler);
        // Row 0 is Episode 2, and downloading it caches EP2, so the list shows the newer episode
        // first.
        assertEquals(2, rows.getAdapter().getCount());
        TextView first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.title);
        assertEquals("Episode 2: The new morning show", first.getText().toString());
        // Loading the feed also writes the playlist JSON into the app's files directory.
        assertTrue(new java.io.File(app.getFilesDir(), "Podcast4543_playlist.json").exists());

        choose(podcast, 0, "Download");
        pump();
        assertTrue(cache.isCached(EP2));
        TextView status = rows.getAdapter().getView(0, null, rows).findViewById(R.id.cache_status);
        assertEquals("Downloaded", status.getText().toString());

        choose(podcast, 0, "Play");
        pump();
        assertTrue(player.isPlaying());
        // isPlayingCached shows the player used the downloaded file rather than the stream.
        assertTrue(player.isPlayingCached());

        choose(podcast, 0, "Delete download");
        // The delete is confirmed only by a toast, so the test polls for it.
        TestServer.waitFor(() -> "Downloaded file deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.isCached(EP2));
    }

    private Podcast4543_Episode openEpisode(Podcast4543 podcast, int index) {
        ListView rows = podcast.findViewById(R.id.recycler);
        // Clicking a row starts the episode screen; its intent is taken from the shadow and built
        // as a real activity.
        rows.getAdapter().getView(index, null, rows).performClick();
        Intent episode = shadowOf(podcast).getNextStartedActivity();
        Podcast4543_Episode screen = Robolectric.buildActivity(Podcast4543_Episode.class, episode).setup().get();
        pump();
        return screen;
    }

    static Menu optionsMenu(Activity screen) {
        // Building the menu by hand runs the screen's create and prepare callbacks, so item
        // visibility reflects the current cache state.
        Menu menu = new com.android.internal.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void episodeScreenPlaysSeeksDownloadsAndDeletes() throws Exception {
        Podcast4543_Episode episode = openEpisode(openPodcast(), 1);
        assertEquals("Episode 1: Welcome", text(episode, R.id.title_text));
        // Row 1 is Episode 1, the second of two, and its 1000 ms length shows as 0:01.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("0:01", text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(player.isPlaying());
        assertEquals(EP1, player.getCurrentItem().url);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // fromUser true, as from a drag, makes the screen seek the player to at least 500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        ShadowLooper.idleMainLooper();
        assertTrue(player.getPosition() >= 500);
        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(player.isPaused());

        Menu menu = optionsMenu(episode);
        assertTrue(menu.findItem(R.id.download).isVisible());
        // Before the download only Download is visible; the menu is rebuilt afterwards to find
        // Delete shown.
        assertFalse(menu.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.download));
        pump();
        assertTrue(cache.isCached(EP1));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        MenuItem delete = optionsMenu(episode).findItem(R.id.delete);
        assertTrue(delete.isVisible());
        episode.onOptionsItemSelected(delete);
        // The delete result arrives later, so the status text is polled until it reads Deleted.
        TestServer.waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(cache.isCached(EP1));
    }

    @Test
    public void repeatChosenInTheMenuSurvivesARefresh() throws Exception {
        Podcast4543 podcast = openPodcast();
        // A fresh menu is built for each choice; the refresh reloads the playlist, and the chosen
        // ALL_TRACKS repeat mode must carry over into it.
        podcast.onOptionsItemSelected(optionsMenu(podcast).findItem(R.id.repeat_mode_all));
        podcast.onOptionsItemSelected(optionsMenu(podcast).findItem(R.id.refresh));
        pump();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void screensCopeWithNoTrackIndexAndAStopBeforeTheirServicesConnect() throws Exception {
        Podcast4543 podcast = openPodcast();
        ListView rows = podcast.findViewById(R.id.recycler);
        rows.getAdapter().getView(0, null, rows).performClick();
        Intent open = shadowOf(podcast).getNextStartedActivity();
        // Without TRACK_INDEX the episode screen must still set up and pump without throwing.
        open.removeExtra("TRACK_INDEX");
        Robolectric.buildActivity(Podcast4543_Episode.class, open).setup();
        pump();

        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        Intent list = AppShellTest.tapSection(AppShellTest.startLauncher(), "Podcast");
        // Stopping before any pump means neither service has connected yet, and the stop must
        // still unbind both, adding two unbound connections.
        Robolectric.buildActivity(Podcast4543.class, list).create().start().stop();
        assertEquals(unbound + 2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void downloadFirstModeDownloadsThenPlays() throws Exception {
        // DOWNLOAD play mode with mounted external storage makes Play download the episode first
        // and then play the cached file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("play_mode", "DOWNLOAD").commit();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Podcast4543_Episode episode = openEpisode(openPodcast(), 0);
        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(cache.isCached(EP2));
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingCached());
    }
}
