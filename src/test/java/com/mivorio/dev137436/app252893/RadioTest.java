/*
 * Robolectric tests for the radio screen and its Playlist model. Each screen test opens the
 * activity from the launcher dashboard. Service intents that the activity queues, such as playlist
 * LOAD, EXPAND and SAVE or player commands, are run by hand in the order they were started,
 * because later assertions read whichever intent comes next. TestServer serves the station
 * playlist and a status page on localhost:8765. The AudioService built in setUp is the binder
 * every client receives, so the activity's controls and the test's assertions act on one player.
 * The last test checks Playlist's index, repeat, shuffle and save/load rules directly.
 */
package com.mivorio.dev137436.app252893;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * A two-station PLS playlist. Its File URLs are the ones given media info in setUp, and its
     * titles are the row titles the tests read back.
     */
    static final String PLS = "[playlist]\nNumberOfEntries=2\nFile1=http://localhost:8765/station.wav\nTitle1=One FM\n"
            + "File2=http://localhost:8765/talk.wav\nTitle2=Two FM\nVersion=2\n";
    private TestServer server;
    private Application app;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The second route is the station status page; trackInfoShowsTheStationStatus expects 3
        // listeners, 2 unique, 128 kbps and the trailing title from this comma-separated line.
        server = new TestServer().serve("/station.pls", "audio/x-scpls", PLS)
                .serve("/7.html", "text/html", "<html><body>3,1,12,100,2,128,Morning Show</body></html>");
        // The host's part: bound clients get the real player, which plays the stand-in audio.
        player = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService by component now yields this player's binder, so whatever the
        // activity controls is the instance the tests assert on.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        for (String url : new String[]{"http://localhost:8765/station.wav", "http://localhost:8765/talk.wav"}) {
            // ShadowMediaPlayer needs media info for a data source before it can prepare it; each
            // stream is given a 60000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next test's TestServer.
        server.stop();
    }

    /** Opens the radio from the dashboard and answers its playlist requests. */
    private ActivityController<Radio84786> openRadio() throws Exception {
        Intent open = AppShellTest.tapSection(AppShellTest.startLauncher(), "Radio");
        ActivityController<Radio84786> controller = Robolectric.buildActivity(Radio84786.class, open).setup();
        // Only the LOAD intent queued by the new activity runs here; the follow-up intents stay
        // queued for each test to run or inspect.
        TestServer.runStarted(Radio84786_PlaylistManager.class);   // LOAD
        return controller;
    }

    private static ListView rows(Activity radio) {
        return radio.findViewById(R.id.recycler);
    }

    private static String rowTitle(Activity radio, int i) {
        ListView list = rows(radio);
        // The row is built from the adapter with no recycled view, so the check does not depend on
        // the ListView having laid out children.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString();
    }

    private void deliverToPlayer() {
        // Started services do not run on their own under Robolectric, so the next queued intent is
        // checked to target AudioService and then handed to onStartCommand, and the looper is
        // idled so posted work reaches the activity.
        Intent sent = TestServer.nextStarted();
        assertEquals(AudioService.class.getName(), sent.getComponent().getClassName());
        player.onStartCommand(sent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stationListIsExpandedSavedAndLoaded() throws Exception {
        Radio84786 radio = openRadio().get();
        // On a first run there is no saved file, so the station playlist is fetched from the
        // server and expanded into two rows.
        TestServer.runStarted(Radio84786_PlaylistManager.class);   // EXPAND, then SAVE
        assertEquals(2, rows(radio).getAdapter().getCount());
        assertEquals("One FM", rowTitle(radio, 0));
        File saved = new File(app.getFilesDir(), "Radio84786_playlist.json");
        assertTrue(saved.exists());

        server.stop();                                          // a fresh file loads without the network
        Radio84786 again = openRadio().get();
        assertEquals("Two FM", rowTitle(again, 1));
        assertTrue(TestServer.nextStarted().getAction().endsWith("action.SAVE"));   // the loaded list is saved again

        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath())));
        // 25 * 3600 * 1000 = 90,000,000 ms, making the saved list 25 hours old, which the
        // assertions below expect to be reported STALE and refetched.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes());
        // Drains every queued service intent so that nextStarted below sees only what the third
        // opening starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        openRadio();
        assertEquals(PlaylistStatus.STALE, Radio84786_PlaylistManager.readStatus(app));
        Intent expand = TestServer.nextStarted();
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
    }

    @Test
    public void controlsDriveThePlayerAndFollowItsBroadcasts() throws Exception {
        ActivityController<Radio84786> controller = openRadio();
        Radio84786 radio = controller.get();
        TestServer.runStarted(Radio84786_PlaylistManager.class);
        // Leftover SAVE or other intents are discarded so deliverToPlayer reads only player
        // commands.
        while (shadowOf(app).getNextStartedService() != null) { }

        // The row view is kept because it is clicked again near the end to restart playback.
        View row = rows(radio).getAdapter().getView(0, null, rows(radio));
        row.performClick();
        deliverToPlayer();
        // A second idle lets work posted during the first, such as state broadcasts after
        // preparing, run before the UI is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("One FM", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        // The play marker on row 0 shows that the list follows the player's current station.
        assertEquals(View.VISIBLE, rowMarker(radio, 0));

        radio.findViewById(R.id.pause).performClick();
        deliverToPlayer();
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

        // Next moves from station 0 to station 1, so the player's title becomes the second PLS
        // title.
        radio.findViewById(R.id.next).performClick();
        deliverToPlayer();
        ShadowLooper.idleMainLooper();
        assertEquals("Two FM", player.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, player.getState());

        radio.findViewById(R.id.stop).performClick();
        deliverToPlayer();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

        // Playback goes on when the screen is left; the list shows it again on return.
        row.performClick();
        deliverToPlayer();
        ShadowLooper.idleMainLooper();
        // Destroying the activity leaves playback running because the player instance is held by
        // the test, not by the screen.
        controller.pause().stop().destroy();
        TestServer.runStarted(Radio84786_PlaylistManager.class);   // SAVE on leaving
        Radio84786 back = openRadio().get();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, rowMarker(back, 0));
    }

    private static void refresh(Radio84786 radio) {
        // The options menu is built with PodcastTest's helper, and its refresh item is passed
        // straight to the activity.
        radio.onOptionsItemSelected(PodcastTest.optionsMenu(radio).findItem(R.id.refresh));
        TestServer.runStarted(Radio84786_PlaylistManager.class);   // EXPAND
    }

    @Test
    public void failedRefreshKeepsTheStationsAndTheirFile() throws Exception {
        Radio84786 radio = openRadio().get();
        TestServer.runStarted(Radio84786_PlaylistManager.class);   // EXPAND, then SAVE
        server.stop();
        // The replacement server has no routes, so expanding fails while the earlier list and file
        // stay in place.
        server = new TestServer();                                  // the station playlist answers 404
        refresh(radio);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio84786_PlaylistManager.readStatus(app));
        assertEquals(2, rows(radio).getAdapter().getCount());
        File saved = new File(app.getFilesDir(), "Radio84786_playlist.json");
        // The saved file still holds both stations in its items array after the failed refresh.
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(saved.toPath()))).getJSONArray("items").length());
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesAndSurvivesARefresh() throws Exception {
        Radio84786 radio = openRadio().get();
        TestServer.runStarted(Radio84786_PlaylistManager.class);
        // Shuffle alternates between on and off, and each change is announced by a toast.
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        radio.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        View repeat = radio.findViewById(R.id.indicator_repeat);
        // Repeat cycles through current song, all songs, off, and back to current song.
        repeat.performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        while (shadowOf(app).getNextStartedService() != null) { }
        refresh(radio);                                             // the new list keeps ALL_TRACKS
        // Starting from all songs, the next click turns repeat off; this only happens if the
        // refreshed list kept ALL_TRACKS.
        repeat.performClick();
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    private static int rowMarker(Activity radio, int i) {
        ListView list = rows(radio);
        return list.getAdapter().getView(i, null, list).findViewById(R.id.play_marker).getVisibility();
    }

    @Test
    public void trackInfoShowsTheStationStatus() throws Exception {
        Radio84786 radio = openRadio().get();
        TestServer.runStarted(Radio84786_PlaylistManager.class);
        // A real context menu is built with the platform's internal builder so the activity can
        // fill it for row 0, whose first item opens the track info dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        radio.onItemContextMenu(menu, 0);
        radio.onContextItemSelected(menu.getItem(0));
        // The station status is fetched asynchronously, so the test waits until the activity flags
        // the info dialog as shown.
        TestServer.waitFor(() -> radio.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Station is online"));
        assertTrue(status, status.contains("Listeners: 3 (2 unique)") && status.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().contains("Morning Show"));
    }

    private static Playlist stations(int count) {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://s/" + i;
            titles[i] = "S" + i;
            types[i] = "stream";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio84786/test", "T");
        return expander.expand(files, titles, titles, types).build();
    }

    @Test
    public void playlistRules() throws Exception {
        // Three stations with the current index at 2, the last one.
        Playlist list = stations(3);
        list.setCurrentIndex(2);
        // MANUAL advance past the end returns false without repeat; with ALL_TRACKS it wraps to 0,
        // and previous from 0 wraps back to 2.
        assertFalse(list.next(Playlist.AdvanceMode.MANUAL));     // the end, without repeat
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an AUTOMATIC advance stays on index 2.
        list.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(2, list.getCurrentIndex());
        list.playOrder = Playlist.PlayOrder.SHUFFLE;
        // With SHUFFLE, a manual advance from 2 must land on another index; getItem(3) is one past
        // the end and returns null.
        list.next(Playlist.AdvanceMode.MANUAL);
        assertTrue(list.getCurrentIndex() != 2);
        assertEquals(null, list.getItem(3));

        Playlist other = stations(2);
        // isSameAs holds between lists from stations() even with counts 3 and 2, while matches
        // needs equal contents: 3 against 2 fails, 3 against a fresh 3 succeeds.
        assertTrue(list.isSameAs(other));
        assertFalse(list.matches(other));
        assertTrue(list.matches(stations(3)));
        assertFalse(list.isSameAs(null));
        assertEquals("Radio84786", list.classNameKey);

        // A known timestamp lets the save/load round trip be checked exactly.
        list.timestamp = 1234L;
        new Playlist.PlaylistLoader(list).save(app, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "t.json");
        // After loading from the file, the loader reports itself incomplete, yet it still carries
        // the saved timestamp and converts into a playlist equal to the saved one.
        assertFalse(loader.isComplete());
        assertEquals(1234L, loader.timestamp);
        Playlist loaded = loader.toPlaylist(app);
        assertTrue(loaded.matches(list));
        assertEquals("S1", loaded.getItem(1).title);
    }
}
