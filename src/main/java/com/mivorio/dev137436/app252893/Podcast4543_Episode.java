/*
 * Shows one episode of a podcast playlist and controls its playback, download and cache state.
 * onStart takes the shared playlist from Podcast4543_PlaylistManager, loads the track, binds
 * AudioService and AudioCacheService and registers three broadcast receivers. onStop saves the
 * cache file, unbinds both services and unregisters the receivers. The two service connections,
 * the receivers and the user's clicks all feed the same UI updaters through the shared playlist,
 * trackIndex, audioService and cacheService fields. Most checks count the displayed track as
 * active only when the service's playlist matches this one and the service's trackIndex equals
 * this screen's.
 */
package com.mivorio.dev137436.app252893;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app252893.CacheItem.CachePolicy;

import java.util.Date;

public class Podcast4543_Episode extends MivorioActivity {

    /**
     * Static, so every instance sees the same value. onCreateContextMenu shows the
     * download-and-play and download entries only while it is true, and onPrepareOptionsMenu hides
     * all three download-related options items when it is false.
     */
    private static boolean allowDownloads = true;

    /**
     * Static helper shared by every instance; here only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Position of this podcast in one of the parent class arrays, searched once in onCreate. It
     * stays -1 when no entry matches. loadTrack passes it to FeedTitles.getTitle.
     */
    int parentIndex = -1;

    /**
     * Episode list for this screen. When it matches the list the service already holds,
     * onServiceConnected swaps in the service's own instance, so both read the same current index
     * and playback state.
     */
    private Playlist playlist;
    /**
     * Index of the displayed episode; -1 means nothing is loaded. It is saved under the key
     * "Track". It can differ from playlist.getCurrentIndex() when the user browses an episode
     * other than the one the service plays.
     */
    private int trackIndex = -1;

    /**
     * Taken from the inflated menu in onCreateOptionsMenu. They stay null until the menu exists,
     * so every visibility updater null-checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private boolean showShareButton = false;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceStartPending marks a bind
     * request in flight, so onStart and startAudioService do not bind twice. cacheBound and
     * cacheBindPending play the same roles for the cache service, and onStop clears the bound and
     * pending flags together after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStartPending;
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * Read again from PodcastPreferences in each onStart and passed to playTrack by the play
     * button and the play context entry. With STREAM, an uncached remote item streams instead of
     * being downloaded first.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Only used to delay restoring the status line after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * View references filled lazily with findViewById. onStop nulls seekBar and statusText, so
     * they are found again after a restart.
     */
    private ProgressBar downloadProgress;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    /**
     * Colour that applyThemeColor puts on the icons and labels. It keeps its current value when
     * the toolbar theme attribute resolves to no resource.
     */
    private int themeColor = -0x20000001;
    /**
     * Background colour from onToolbarSwatchReady, applied to the controls area and the episode
     * header.
     */
    private int swatchColor;

    /**
     * One instance of each listener, reused, so updatePlayControls can swap the container's click
     * handler between them.
     */
    private Podcast4543_Episode.PlayClickListener playClickListener = new Podcast4543_Episode.PlayClickListener();
    private Podcast4543_Episode.PauseClickListener pauseClickListener = new Podcast4543_Episode.PauseClickListener();

    /**
     * Runs each time AudioService binds. It reconciles this screen's playlist with the one the
     * service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // When get() yields null, nothing else runs and serviceBound stays false.
            Podcast4543_Episode.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            if (Podcast4543_Episode.this.audioService != null) {
                Podcast4543_Episode.this.serviceBound = true;
                Podcast4543_Episode.this.syncPlaybackUi();
                // This screen already has a playlist. It adopts the service's copy when the two
                // match and hands its own over when the service has none or an empty one.
                // Otherwise it replaces the service's list only when that list is not preparing,
                // playing or paused, so playback of another list is not cut off.
                if (Podcast4543_Episode.this.playlist != null) {
                    Playlist servicePlaylist = Podcast4543_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Podcast4543_Episode.this.playlist.matches(servicePlaylist)) {
                            Podcast4543_Episode.this.playlist = servicePlaylist;
                        } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            Podcast4543_Episode.this.audioService.setPlaylist(Podcast4543_Episode.this.playlist);
                            Podcast4543_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        Podcast4543_Episode.this.audioService.setPlaylist(Podcast4543_Episode.this.playlist);
                        Podcast4543_Episode.this.audioService.playerType = 2;
                    }

                    // Rebuilding the menu lets onPrepareOptionsMenu evaluate the
                    // go-to-current-track item now that audioService is set.
                    Podcast4543_Episode.this.supportInvalidateOptionsMenu();

                    // Resumes the paused blink when the service is paused on this very episode.
                    // The episode is matched both by playlist index and by item identity.
                    if (Podcast4543_Episode.this.audioService != null && Podcast4543_Episode.this.playlist.getCurrentIndex() == Podcast4543_Episode.this.trackIndex && Podcast4543_Episode.this.audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = Podcast4543_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameItem(Podcast4543_Episode.this.audioService.getCurrentItem())) {
                            Podcast4543_Episode.this.startBlinking();
                        }
                    }
                } else {
                    // This screen has no playlist of its own. It takes the service's list when
                    // that list is non-empty, the service's player type is 2, and this class's
                    // name equals the list's className or contains its classNameKey. It then
                    // displays the list's current track.
                    Playlist servicePlaylist = Podcast4543_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast4543_Episode.this.audioService.getPlayerType() == 2) {
                        String className = Podcast4543_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameKey)) {
                            Podcast4543_Episode.this.playlist = servicePlaylist;
                            Podcast4543_Episode.this.loadTrack(Podcast4543_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }

            }
        }

        // After a dropped connection, later calls see audioService as null and skip all service
        // work until a new bind succeeds.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast4543_Episode.this.serviceBound = false;
            Podcast4543_Episode.this.audioService = null;
        }
    };

    /**
     * Runs when AudioCacheService binds. It loads this podcast's cache file, then shows the cache
     * status and the saved position of the displayed episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast4543_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Podcast4543_Episode.this.cacheBound = true;
            if (Podcast4543_Episode.this.cacheService != null) {
                // The same file name is saved in onStop and is checked by the LOADED broadcast
                // handler, so this podcast's cache data stays apart from other screens.
                Podcast4543_Episode.this.cacheService.requestCache("Podcast4543_cache.dat");
                if (Podcast4543_Episode.this.playlist != null) {
                    AudioItem item = Podcast4543_Episode.this.playlist.getItem(Podcast4543_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast4543_Episode.this.refreshCacheStatus(item.url);
                        // When the service is already on this episode, the seek bar keeps the live
                        // position set by syncPlaybackUi instead of the stored one.
                        boolean isCurrentTrack;
                        if (Podcast4543_Episode.this.audioService != null) {
                            isCurrentTrack = Podcast4543_Episode.this.playlist.matches(Podcast4543_Episode.this.audioService.getPlaylist()) && Podcast4543_Episode.this.audioService.trackIndex == Podcast4543_Episode.this.trackIndex;
                        } else {
                            isCurrentTrack = false;
                        }

                        if (!isCurrentTrack) {
                            Podcast4543_Episode.this.restoreProgress(item.url);
                        }
                    }

                    // Download, cancel and delete visibility depends on cache status, which was
                    // not available before this bind.
                    Podcast4543_Episode.this.updateOptionsMenuItems();
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast4543_Episode.this.cacheBound = false;
            Podcast4543_Episode.this.cacheService = null;
        }
    };

    private Podcast4543_Episode.AudioCacheServiceReceiver cacheReceiver;
    private Podcast4543_Episode.AudioServiceReceiver audioReceiver;
    private Podcast4543_Episode.FileDownloaderReceiver downloadReceiver;

    private boolean blinkVisible;

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast4543_Episode.this.currentTimeText != null) {
                // blinkVisible flips on every run, so the time text alternates between shown and
                // hidden while paused.
                if (Podcast4543_Episode.this.blinkVisible) {
                    Podcast4543_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast4543_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                Podcast4543_Episode.this.blinkVisible = !Podcast4543_Episode.this.blinkVisible;
            }

        }
    });

    /**
     * Keeps the seek bar and current time in step with the service. It reposts itself every 1000
     * ms while isPlaying holds. On pause or stop it makes one last update and stops reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast4543_Episode.this.seekBar != null && Podcast4543_Episode.this.audioService != null && (Podcast4543_Episode.this.audioService.isPlaying() || Podcast4543_Episode.this.audioService.isPaused())) {
                boolean isCurrentTrack;
                if (Podcast4543_Episode.this.playlist != null && Podcast4543_Episode.this.playlist.matches(Podcast4543_Episode.this.audioService.getPlaylist()) && Podcast4543_Episode.this.audioService.trackIndex == Podcast4543_Episode.this.trackIndex) {
                    isCurrentTrack = true;
                } else {
                    isCurrentTrack = false;
                }

                // Only the displayed episode's position is drawn. For any other episode the bar is
                // left alone, but the loop still runs while the service plays.
                if (isCurrentTrack) {
                    int position = Podcast4543_Episode.this.audioService.getPosition();
                    // Zero and negative positions both show as 0:00 with the bar at its start.
                    if (position > 0) {
                        Podcast4543_Episode.this.seekBar.setProgress(position);
                        Podcast4543_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        Podcast4543_Episode.this.seekBar.setProgress(0);
                        Podcast4543_Episode.this.setCurrentTimeText("0:00");
                    }
                }

                if (Podcast4543_Episode.this.audioService.isPlaying()) {
                    Podcast4543_Episode.this.seekBar.postDelayed(this, 1000L);
                }

            }
        }
    };

    /**
     * Lazy lookup used by most callers; it returns null when the layout has no seekbar view.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Returns the cache service's status for url, or fallback when that status is NONE or no cache
     * service is bound. For example, a playing episode whose cache status is DOWNLOADED shows
     * DOWNLOADED, while one with NONE shows the PLAYING fallback.
     */
    private CachePolicy resolveCacheStatus(String url, CachePolicy fallback) {
        CachePolicy status;
        if (this.cacheService != null) {
            status = this.cacheService.getPolicy(url);
        } else {
            status = CachePolicy.NONE;
        }

        return status == CachePolicy.NONE ? fallback : status;
    }

    /**
     * A menuColor of -1 asks for the primary colour of the toolbar_theme style; any other value is
     * used as is. The colour then tints the play and pause icons with SRC_IN and colours the
     * current-time, status, total-time, track and date labels. Views missing from the layout are
     * skipped.
     */
    private void applyThemeColor(int menuColor) {
        if (menuColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            this.themeColor = menuColor;
        }

        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.themeColor);
        }

        label = findViewById(R.id.status_text);
        if (label != null) {
            label.setTextColor(this.themeColor);
        }

        label = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(this.themeColor);
        }

        label = findViewById(R.id.track_text);
        if (label != null) {
            label.setTextColor(this.themeColor);
        }

        label = findViewById(R.id.date_text);
        if (label != null) {
            label.setTextColor(this.themeColor);
        }

    }

    /**
     * startService keeps AudioService running apart from the binding, and the same intent is then
     * used to bind when no binding exists. When already bound, onServiceConnected will not fire
     * again, so the UI is synced here directly.
     */
    private void startAudioService(Intent intent) {
        this.startService(intent);
        if (!this.serviceBound) {
            this.serviceStartPending = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.syncPlaybackUi();
        }

    }

    /**
     * Adds an entry only when its id is absent, so repeated calls for one id leave a single entry.
     */
    private static void addMenuItem(ContextMenu ctxMenu, int menuItemId, int titleResId) {
        if (ctxMenu.findItem(menuItemId) == null) {
            ctxMenu.add(Menu.NONE, menuItemId, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows the label from getLabel.
     */
    private void setStatusText(CachePolicy status) {
        if (this.statusText == null) {
            this.statusText = findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            if (status != CachePolicy.STOPPED && status != CachePolicy.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    // Stores the cache status of a file, together with the playback position when one is known.
    private void saveCacheStatus(String url, CachePolicy status) {
        // Nothing is stored when url is null or when the cache service or playlist is missing.
        if (url != null && this.cacheService != null && this.playlist != null) {
            int playPosition;
            if (this.audioService != null) {
                playPosition = this.audioService.getPosition();
            } else {
                playPosition = -1;
            }

            // Without a bound audio service the position is -1 and only the status is stored.
            // Otherwise the status and position are stored together.
            if (playPosition != -1) {
                this.cacheService.putIntWithPolicy(url, playPosition, status);
            } else {
                this.cacheService.putItem(url, status);
            }
        }
    }

    /**
     * Starts playback of trackIndex. Local or external items go straight to AudioService.
     * Downloadable remote items play from the cache when isCached returns true, stream when the
     * player type is STREAM, and otherwise start a download. Items that are stream-only or not
     * downloadable start nothing here.
     */
    private void playTrack(PlayMode playerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                // The service receives this screen's playlist and autostart before any PLAY intent
                // is sent, so the TRACK_INDEX extra refers to this list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setAutoStart(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                Intent playIntent;
                if (!item.isLocal() && !item.isExternal()) {
                    if (!item.isStreamOnly() && item.isDownloadable()) {
                        if (this.cacheService != null) {
                            if (this.cacheService.isCached(item.url)) {
                                playIntent = new Intent("com.mivorio.dev137436.app252893.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX", this.trackIndex);
                                playIntent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 2);
                                // The start point is whatever the seek bar shows. It is also
                                // written to the cache under the item's url, so restoreProgress
                                // and syncPlaybackUi can show it later.
                                int seekPosition = this.getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev137436.app252893.extra.SEEK_TO", seekPosition);
                                this.cacheService.putInt(item.url, seekPosition);
                                // If the service is already streaming this same file, the label
                                // stays STREAMING even though a cached copy exists.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isPlayingStreamed()) {
                                    this.setStatusText(CachePolicy.STREAMING);
                                } else {
                                    this.setStatusText(CachePolicy.PLAYING);
                                }

                                this.startAudioService(playIntent);
                            } else if (playerType == PlayMode.STREAM) {
                                playIntent = new Intent("com.mivorio.dev137436.app252893.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX", this.trackIndex);
                                playIntent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 2);
                                int seekPosition = this.getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev137436.app252893.extra.SEEK_TO", seekPosition);
                                this.cacheService.putInt(item.url, seekPosition);
                                // Mirrors the cached case: if a cached copy of this file is
                                // already playing, the label stays PLAYING.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isPlayingCached()) {
                                    this.setStatusText(CachePolicy.PLAYING);
                                } else {
                                    this.setStatusText(CachePolicy.STREAMING);
                                }

                                this.startAudioService(playIntent);
                            } else if (this.canStartDownload(item.url)) {
                                String url = item.url;
                                if (url != null && url.length() > 0) {
                                    if (CacheSettings.isStorageAvailable()) {
                                        this.cacheService.putInt(item.url, this.getSeekPosition());
                                        // download returning false means the request did not
                                        // start, and a long toast reports it.
                                        if (!this.cacheService.download(url, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Without a bound cache service no path for a remote item can be
                            // chosen, so only a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local or external files: the start position is kept once the cache service
                    // is connected.
                    playIntent = new Intent("com.mivorio.dev137436.app252893.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 2);
                    int seekPosition = this.getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev137436.app252893.extra.SEEK_TO", seekPosition);
                    if (this.cacheService != null) {
                        this.cacheService.putInt(item.url, seekPosition);
                    }
                    this.setStatusText(CachePolicy.PLAYING);
                    this.startAudioService(playIntent);
                }
            }

        }
    }

    /**
     * isPlaying picks which button is visible and which listener the buttons container gets. A tap
     * anywhere on the container therefore pauses while playing and plays otherwise. Views are
     * looked up lazily, and missing ones are skipped.
     */
    private void updatePlayControls(boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            View.OnClickListener listener;
            if (isPlaying) {
                listener = this.pauseClickListener;
            } else {
                listener = this.playClickListener;
            }

            this.buttonsView.setOnClickListener(listener);
        }

        // Exactly one of play or pause is shown.
        int visibility;
        if (this.playButton != null) {
            if (isPlaying) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }

            this.playButton.setVisibility(visibility);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }

            this.pauseButton.setVisibility(visibility);
        }

    }

    /**
     * Returns false without a cache service, or when the status is QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Every other status, NONE included, allows a new download.
     */
    private boolean canStartDownload(String url) {
        boolean canStart = false;
        if (this.cacheService != null) {
            CachePolicy status = this.cacheService.getPolicy(url);
            if (status != CachePolicy.QUEUED && status != CachePolicy.DOWNLOADING && status != CachePolicy.DOWNLOADED && status != CachePolicy.PLAYING) {
                canStart = true;
            }
        }

        return canStart;
    }

    /**
     * Displays episode index of the playlist and makes it the current trackIndex. An index with no
     * item leaves everything unchanged. Afterwards it restores the cached status and position,
     * sets the total time and seek range, and refreshes the menus. With a bound service it then
     * mirrors the playback state the way AudioServiceReceiver does for STATE_CHANGED.
     */
    private void loadTrack(int index) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText;
                // A parseable date shows as a relative span with one-minute resolution. An
                // unparseable one shows as the raw string, and a missing one hides the date line.
                if (item.date != null && item.date.length() > 0) {
                    Date published = DateUtils2.parse(item.date);
                    Date now = new Date();
                    if (published != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), 60000L, 327680).toString();
                    } else {
                        dateText = item.date;
                    }
                } else {
                    dateText = "";
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = findViewById(R.id.track_text);
                // The position shown is one-based: index 0 in a 12-item playlist reads as 1 and 12
                // through the x_of_y string.
                if (this.trackIndex != -1 && this.playlist != null) {
                    String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                this.refreshCacheStatus(item.url);
                this.restoreProgress(item.url);
                // The duration is multiplied by 1000 for the seek range, so 90 gives a maximum of
                // 90000. A duration of 0 or less leaves the previous total time and range in
                // place.
                if (item.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                this.updateMenuVisibility();
                this.updateOptionsMenuItems();
                if (this.audioService != null) {
                    this.updatePlayControls(this.audioService.isPlaying());
                    // Playing shows the live status and stops the blink. Paused starts the blink.
                    // Stopped resets the bar. Preparing shows a buffering message only for a
                    // downloadable item that is not cached or whose cache cannot be checked.
                    AudioService.PlaybackState state = this.audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        this.syncPlaybackUi();
                        this.stopBlinking();
                        this.setStatusText(
                                this.resolveCacheStatus(this.getCurrentFileUrl(),
                                        CachePolicy.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        this.startBlinking();
                        this.setStatusText(CachePolicy.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        this.resetSeekBar();
                        this.stopBlinking();
                        this.setStatusText(
                                this.resolveCacheStatus(this.getCurrentFileUrl(),
                                        CachePolicy.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        this.stopBlinking();
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(this.trackIndex);
                            if (trackItem != null && trackItem.isDownloadable() &&
                                    (this.cacheService == null || !this.cacheService.isCached(trackItem.url))) {
                                this.setStatusMessage(this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                this.getActivityTitleForAnalytics();
                String analyticsLabel = "Podcast (" + FeedTitles.getTitle(this, this.parentIndex) + ")";
            }
        }

    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     * isPlayingCurrentTrack also requires the same track index.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
            active = true;
        }

        return active;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when no cache service is bound.
     */
    private boolean isQueuedOrDownloading(String url) {
        boolean pending = false;
        if (this.cacheService != null) {
            CachePolicy status = this.cacheService.getPolicy(url);
            if (status == CachePolicy.QUEUED || status == CachePolicy.DOWNLOADING) {
                pending = true;
            }
        }

        return pending;
    }

    private boolean isPlayingCurrentTrack() {
        boolean current = false;
        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
            current = true;
        }

        return current;
    }

    /**
     * Null or empty names never match. This matters because getCurrentFileUrl returns an empty
     * string when no item is loaded.
     */
    private boolean isCurrentFile(String filename) {
        boolean matches;
        if (filename != null && filename.length() > 0 && filename.equals(this.getCurrentFileUrl())) {
            matches = true;
        } else {
            matches = false;
        }

        return matches;
    }

    /**
     * Acts only when the service is on this screen's track. The PAUSED status is written to the
     * cache before the PAUSE action goes to the service.
     */
    private void pausePlayback() {
        boolean isCurrentTrack = false;
        if (this.audioService != null && this.playlist != null) {
            if (this.playlist.matches(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
                isCurrentTrack = true;
            }

            if (isCurrentTrack) {
                if (this.cacheService != null) {
                    this.cacheService.putItem(this.getCurrentFileUrl(), CachePolicy.PAUSED);
                }

                this.startService(new Intent("com.mivorio.dev137436.app252893.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
            }
        }

    }

    /**
     * Free-text counterpart of setStatusText, for messages such as buffering, byte progress,
     * deletion and error text.
     */
    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(message);
        }

    }

    /**
     * Progress of the seek bar, or 0 when there is none; playTrack sends this as the start
     * position.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    private void refreshCacheStatus(String url) {
        if (this.cacheService != null) {
            this.setStatusText(this.cacheService.getPolicy(url));
        }

    }

    /**
     * Url of the displayed item, or an empty string when there is no playlist or no item at
     * trackIndex. The receivers compare broadcast urls against this value.
     */
    private String getCurrentFileUrl() {
        AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
        return item != null ? item.url : "";
    }

    /**
     * Shows the stored position for url. Stored values of 0 or less leave the seek bar as it is.
     */
    private void restoreProgress(String url) {
        if (this.cacheService != null) {
            int position = this.cacheService.getInt(url);
            if (position > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(position);
                this.setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }

    }

    /**
     * Hides go-to-current-track when no service is bound, no track is loaded, the playlist is not
     * the service's, or the displayed track is already the playlist's current one. The menu is
     * invalidated only when visibility actually changes.
     */
    private void updateMenuVisibility() {
        if (this.gotoTrackItem != null) {
            boolean wasVisible = this.gotoTrackItem.isVisible();
            boolean visible = true;
            if (this.audioService == null || this.trackIndex == -1 || !this.isPlaylistActive()
                    || (this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex)) {
                visible = false;
            }

            if (wasVisible != visible) {
                this.gotoTrackItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeText == null) {
            this.totalTimeText = findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTimeText);
        }

    }

    /**
     * Shows download only for a downloadable, uncached item that canStartDownload allows, cancel
     * only while that item is DOWNLOADING, and delete only when it is cached. With no cache
     * service or no playlist, all three are hidden. The menu is invalidated only if some
     * visibility changed, and onPrepareOptionsMenu then reapplies its own rules.
     */
    private void updateOptionsMenuItems() {
        boolean changed = false;
        if (this.cacheService != null && this.playlist != null) {
            String url = this.getCurrentFileUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable;
            if (item != null && item.isDownloadable() && !this.cacheService.isCached(url)) {
                downloadable = true;
            } else {
                downloadable = false;
            }

            boolean wasVisible;
            if (this.downloadItem != null) {
                wasVisible = this.downloadItem.isVisible();
                boolean visible;
                if (downloadable && this.canStartDownload(url)) {
                    visible = true;
                } else {
                    visible = false;
                }

                if (wasVisible != visible) {
                    this.downloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                wasVisible = this.cancelDownloadItem.isVisible();
                boolean visible;
                if (downloadable && (this.cacheService != null && this.cacheService.getPolicy(url) == CachePolicy.DOWNLOADING)) {
                    visible = true;
                } else {
                    visible = false;
                }

                if (wasVisible != visible) {
                    this.cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }

            if (this.deleteItem != null) {
                wasVisible = this.deleteItem.isVisible();
                boolean visible;
                if (item != null && item.isDownloadable() && this.cacheService.isCached(this.getCurrentFileUrl())) {
                    visible = true;
                } else {
                    visible = false;
                }

                if (wasVisible != visible) {
                    this.deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            this.supportInvalidateOptionsMenu();
        }

    }

    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeText == null) {
            this.currentTimeText = findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTimeText);
        }

    }

    /**
     * Returns the bar and the current-time text to the start. It runs when playback stops, or when
     * a state change concerns a track other than the displayed one.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Finds the seek bar again on every call. Does nothing without the seek bar or a bound
     * service. When the service is prepared on this track, range and position come from it.
     * Otherwise the bar shows the position stored in the cache for the displayed item.
     */
    private void syncPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null) {
                boolean isCurrentTrack;
                if (this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
                    isCurrentTrack = true;
                } else {
                    isCurrentTrack = false;
                }

                int time;
                if (this.audioService.isPrepared() && isCurrentTrack) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    time = this.audioService.getPosition();
                    if (time > 0) {
                        this.seekBar.setProgress(time);
                        this.setCurrentTimeText(TimeFormatter.formatTime(time));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    time = this.audioService.getDuration();
                    if (time > 0) {
                        this.setTotalTimeText(TimeFormatter.formatTime(time));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // Each call posts another progressUpdater run one second later, which
                        // starts its self-reposting loop.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    AudioItem item;
                    if (this.playlist != null) {
                        item = this.playlist.getItem(this.trackIndex);
                    } else {
                        item = null;
                    }

                    if (this.cacheService != null && item != null) {
                        time = this.cacheService.getInt(item.url);
                        if (time > 0) {
                            this.seekBar.setProgress(time);
                            this.setCurrentTimeText(TimeFormatter.formatTime(time));
                        } else {
                            this.seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                        }
                    } else {
                        // Without cache data the bar returns to the start, and the time text keeps
                        // its previous value.
                        this.seekBar.setProgress(0);
                    }
                }

                // Only user drags act here. The service seeks only when it is on this track, but
                // the new position is always shown and stored for the displayed item, so a later
                // playTrack starts from there.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Podcast4543_Episode.this.audioService != null) {
                            boolean isSameTrack = Podcast4543_Episode.this.playlist != null && Podcast4543_Episode.this.playlist.matches(Podcast4543_Episode.this.audioService.getPlaylist()) && Podcast4543_Episode.this.audioService.trackIndex == Podcast4543_Episode.this.trackIndex;
                            if (isSameTrack) {
                                Podcast4543_Episode.this.audioService.seekTo(progress);
                            }

                            Podcast4543_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (Podcast4543_Episode.this.cacheService != null) {
                                Podcast4543_Episode.this.cacheService.putInt(Podcast4543_Episode.this.getCurrentFileUrl(), progress);
                            }
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The pause button shows only while the service plays this very track.
                this.updatePlayControls(this.audioService.isPlaying() && isCurrentTrack);
            }

        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }

    }

    /**
     * Also forces the time text visible, so the blink never leaves it hidden. It does nothing
     * until currentTimeText has been found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast4543_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the entries added by onCreateContextMenu. Download requests go to the bound
     * cache service directly. Otherwise they go as a DOWNLOAD intent carrying the url and an
     * AUTOPLAY flag.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            // Download and play passes true where plain download (12) passes false, matching the
            // AUTOPLAY extra of the intent path. AudioCacheServiceReceiver starts playback when a
            // DOWNLOADED broadcast carries AUTOPLAY true.
            case 11:
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFileUrl(), false, true);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", this.getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", true);
                    this.startService(downloadIntent);
                }

                this.getActivityTitleForAnalytics();
                break;
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFileUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", this.getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                break;
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileUrl());
                }
                break;
            // Stream always forces STREAM mode; play (15) uses the mode read from preferences in
            // onStart.
            case 14:
                this.playTrack(PlayMode.STREAM);
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrack(this.playerType);
                this.getActivityTitleForAnalytics();
                break;
            // Pause applies only when the service is on this track.
            case 16:
                if (this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }
                break;
            // Stop is sent whenever the service holds this playlist, even if it is on another
            // track.
            case 17:
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.mivorio.dev137436.app252893.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                break;
            // Rewind seeks the service to zero and stores 0 for the playlist's current item, which
            // is the one the service is on. The on-screen bar is reset only when that item is the
            // displayed one.
            case 18:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.putInt(currentItem.url, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                break;
            case 19:
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", this.getCurrentFileUrl());
                    this.startService(deleteIntent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Podcast4543_activity_title);

        // A long press on play, pause or the buttons container opens the same context menu.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Find the position of this podcast among the parent activity classes.
        if (this.parentIndex == -1) {
            // Searches both arrays in order. The labelled break leaves both loops at the first
            // entry that, prefixed with the package name and a dot, equals this podcast's class
            // name. foundIndex is the position within whichever array matched, or -1 when neither
            // contains it.
            int[] classArrays = new int[]{R.array.activity_000_classes, R.array.hidden_activity_classes};
            int arrayCount = classArrays.length;
            int arrayIndex = 0;
            int foundIndex;

            search:
            while (true) {
                if (arrayIndex >= arrayCount) {
                    foundIndex = -1;
                    break;
                }

                String[] parentClassNames = this.getResources().getStringArray(classArrays[arrayIndex]);
                String parentPackagePattern = this.getPackageName() + ".";
                int classCount = parentClassNames.length;

                for (int i = 0; i < classCount; ++i) {
                    if ("com.mivorio.dev137436.app252893.Podcast4543".equals(parentPackagePattern + parentClassNames[i])) {
                        foundIndex = i;
                        break search;
                    }
                }

                ++arrayIndex;
            }

            this.parentIndex = foundIndex;
        }

        if (savedInstanceState != null) {
            // Reads back the index that onSaveInstanceState stored; Bundle.getInt gives 0 when the
            // key is absent.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }

        // With a playlist and no restored index, the intent's TRACK_INDEX picks the episode.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast4543_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(index);
            }
        }

        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        ActivityHelper.setupAds(this, adLayout);
        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyThemeColor take the colour from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu from the current state, and only when both the cache service and
     * a playlist exist. A downloadable item without a cached copy gets download, cancel, stream,
     * pause and stop entries as state allows. Other items get play, pause and stop. Rewind and
     * delete can be added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.cacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // Download-related entries appear only for downloadable items for which
                // isCached returns false. The else-if branches below apply otherwise.
                if (item != null && item.isDownloadable() && !this.cacheService.isCached(this.getCurrentFileUrl())) {
                    if (allowDownloads && this.canStartDownload(this.getCurrentFileUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isQueuedOrDownloading(this.getCurrentFileUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String url = this.getCurrentFileUrl();
                    // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED.
                    boolean canStream = false;
                    if (this.cacheService != null) {
                        CachePolicy status = this.cacheService.getPolicy(url);
                        if (status != CachePolicy.STREAMING && status != CachePolicy.DOWNLOADING && status != CachePolicy.DOWNLOADED && status != CachePolicy.PLAYING && status != CachePolicy.PAUSED) {
                            canStream = true;
                        }
                    }

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService != null) {
                    if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind appears only when the seek bar has moved past 0.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete appears whenever the cache reports the displayed url as cached.
                if (this.cacheService.isCached(this.getCurrentFileUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // References to the items that the updaters toggle later are kept; share is removed unless
        // showShareButton is set.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            // The playlist is replaced only when the manager returns one, and a track is loaded
            // only when the intent carries TRACK_INDEX.
            Playlist playlist = Podcast4543_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.loadTrack(index);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileUrl());
                }
                break;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", this.getCurrentFileUrl());
                    this.startService(deleteIntent);
                }
                break;
            // Unlike the download-and-play context entry, this download never autoplays.
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFileUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", this.getCurrentFileUrl());
                    downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                break;
            // Jumps to the playlist's current index. A toast is shown when that index is -1 or
            // when there is no playlist.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.putInt(currentItem.url, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                break;
            // Builds "title (artist, album, date) url" from whichever parts are non-empty and
            // wraps it in the listening_to string. For example, title Ep, artist A, album B and a
            // parseable date give "Ep (A, B, formatted date) " followed by the url. Without a
            // playlist the activity title is shared, and with a playlist but no item the text
            // stays empty.
            case R.id.share: {
                String shareText = "";
                String activityTitle = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(this.trackIndex);
                    if (shareItem != null) {
                        String label = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String date = shareItem.date;
                        boolean hasArtist;
                        if (artist != null && artist.length() > 0) {
                            hasArtist = true;
                        } else {
                            hasArtist = false;
                        }

                        boolean hasAlbum;
                        if (album != null && album.length() > 0) {
                            hasAlbum = true;
                        } else {
                            hasAlbum = false;
                        }

                        boolean hasDate;
                        if (date != null && date.length() > 0) {
                            hasDate = true;
                        } else {
                            hasDate = false;
                        }

                        if (hasArtist || hasAlbum || hasDate) {
                            label = label + " (";
                            if (hasArtist) {
                                label = label + artist;
                                if (hasAlbum) {
                                    label = label + ", " + album;
                                }

                                if (hasDate) {
                                    Date published = DateUtils2.parse(date);
                                    if (published != null) {
                                        label = label + ", " + DateUtils.formatDateTime(this, published.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                label = label + album;
                                if (hasDate) {
                                    Date published = DateUtils2.parse(date);
                                    if (published != null) {
                                        label = label + ", " + DateUtils.formatDateTime(this, published.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date published = DateUtils2.parse(date);
                                if (published != null) {
                                    label = label + DateUtils.formatDateTime(this, published.getTime(), 524304);
                                }
                            }

                            label = label + ")";
                        }

                        label += " ";
                        shareText = label + shareItem.url;
                    }
                } else {
                    shareText = activityTitle;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
                this.startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                // Stop is sent only when the service holds this playlist.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.mivorio.dev137436.app252893.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility on every menu preparation. Go-to-current-track needs an active
     * playlist whose current index is set and differs from the displayed track. Download, cancel
     * and delete also need allowDownloads, and here cancel shows for QUEUED as well as
     * DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean isActive = this.playlist.matches(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(isActive && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        if (allowDownloads && this.cacheService != null && this.playlist != null) {
            String url = this.getCurrentFileUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean downloadable;
            if (item != null && item.isDownloadable() && !this.cacheService.isCached(url)) {
                downloadable = true;
            } else {
                downloadable = false;
            }

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.canStartDownload(url));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(url));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.cacheService.isCached(this.getCurrentFileUrl()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the key that onCreate reads back.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playlist and track are set before binding, so the service connections have something
        // to compare against when they fire.
        if (this.playlist == null) {
            this.playlist = Podcast4543_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast4543_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.loadTrack(index);
                    }
                }
            }
        }

        // Read again on each start, so a mode changed in PodcastPreferences applies after
        // returning.
        this.playerType = PodcastPreferences.getPlayMode(this);
        // A bind is requested only when none exists and none is pending. The pending flag stays
        // set until onStop clears it.
        if (!this.serviceBound && !this.serviceStartPending) {
            this.serviceStartPending = true;
            // START action with player type 2; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent startIntent = new Intent("com.mivorio.dev137436.app252893.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 2);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBindPending) {
            this.cacheBindPending = true;
            Intent cacheIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations never stack.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app252893.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app252893.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app252893.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app252893.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app252893.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Podcast4543_Episode.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev137436.app252893.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev137436.app252893.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            this.downloadReceiver = new Podcast4543_Episode.FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.registerReceiver(this.downloadReceiver, downloadFilter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app252893.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Podcast4543_Episode.AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }

        // With no bound service yet this returns early; the real sync happens in
        // onServiceConnected.
        this.syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache file is saved on every stop: directly when bound, otherwise through a
        // SAVE_CACHE intent naming the same file.
        if (this.cacheService != null) {
            this.cacheService.saveCache("Podcast4543_cache.dat");
        } else {
            Intent saveIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev137436.app252893.extra.FILENAME", "Podcast4543_cache.dat");
            this.startService(saveIntent);
        }

        // The pending flags are cleared together with the bound flags, so the next onStart binds
        // again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStartPending = false;
            this.audioService = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.downloadReceiver != null) {
            this.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // These views are found again lazily after a restart.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int menuColor) {
        // A toolbarColor of -1 leaves the controls and header backgrounds unchanged. menuColor
        // goes to applyThemeColor, where -1 means the theme's colour.
        if (toolbarColor != -1) {
            this.swatchColor = toolbarColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }

            layout = (LinearLayout)this.findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColor(menuColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to cache broadcasts. LOADED is filtered by cache file name, and every other action by
     * a non-empty url equal to the displayed item's. ERROR and STATUS_CHANGE read that url from
     * the FILE extra, the others from FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileUrl;
            if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals("Podcast4543_cache.dat")) {
                    Podcast4543_Episode.this.updateOptionsMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for this item only changes which menu items show.
                fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast4543_Episode.this.getCurrentFileUrl())) {
                    Podcast4543_Episode.this.updateOptionsMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app252893.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast4543_Episode.this.getCurrentFileUrl())) {
                    // A finished or already-cached download hides the progress bar before the
                    // status changes.
                    if (Podcast4543_Episode.this.downloadProgress == null) {
                        Podcast4543_Episode.this.downloadProgress = Podcast4543_Episode.this.findViewById(R.id.download_progress);
                    }

                    if (Podcast4543_Episode.this.downloadProgress != null) {
                        Podcast4543_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast4543_Episode.this.updateOptionsMenuItems();
                    // With AUTOPLAY, the finished download starts playing this screen's track at
                    // once and is recorded as PLAYING. Otherwise it is recorded as DOWNLOADED.
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", false)) {
                        Intent playIntent = new Intent("com.mivorio.dev137436.app252893.audio.action.PLAY", null, Podcast4543_Episode.this.getApplicationContext(), AudioService.class);
                        Podcast4543_Episode.this.setStatusText(CachePolicy.PLAYING);
                        Podcast4543_Episode.this.saveCacheStatus(fileUrl, CachePolicy.PLAYING);
                        playIntent.putExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX", Podcast4543_Episode.this.trackIndex);
                        playIntent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 2);
                        Podcast4543_Episode.this.startAudioService(playIntent);
                    } else {
                        Podcast4543_Episode.this.setStatusText(CachePolicy.DOWNLOADED);
                        Podcast4543_Episode.this.saveCacheStatus(fileUrl, CachePolicy.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.DELETED".equals(action)) {
                fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast4543_Episode.this.getCurrentFileUrl())) {
                    // The deleted message stays for 4500 ms. The status then returns to the
                    // service's playing or paused state, or else to the cache status, and the menu
                    // items are refreshed.
                    Podcast4543_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast4543_Episode.this.handler != null) {
                        Podcast4543_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast4543_Episode.this.audioService != null) {
                                    if (Podcast4543_Episode.this.audioService.isPlaying()) {
                                        Podcast4543_Episode.this.setStatusText(CachePolicy.PLAYING);
                                    } else if (Podcast4543_Episode.this.audioService.isPaused()) {
                                        Podcast4543_Episode.this.setStatusText(CachePolicy.PAUSED);
                                    } else if (Podcast4543_Episode.this.cacheService != null) {
                                        Podcast4543_Episode.this.setStatusText(Podcast4543_Episode.this.cacheService.getPolicy(Podcast4543_Episode.this.getCurrentFileUrl()));
                                    }
                                } else if (Podcast4543_Episode.this.cacheService != null) {
                                    Podcast4543_Episode.this.setStatusText(Podcast4543_Episode.this.cacheService.getPolicy(Podcast4543_Episode.this.getCurrentFileUrl()));
                                }

                                Podcast4543_Episode.this.updateOptionsMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast4543_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.CANCELLED".equals(action)) {
                fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast4543_Episode.this.getCurrentFileUrl())) {
                    Podcast4543_Episode.this.setStatusText(CachePolicy.CANCELLED);
                    Podcast4543_Episode.this.updateOptionsMenuItems();
                }
            } else {
                if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.ERROR".equals(action)) {
                    fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILE");
                    if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast4543_Episode.this.getCurrentFileUrl())) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.ERROR_MESSAGE");
                        // A non-empty error text is shown through error_message; otherwise the
                        // generic ERROR label is used.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Podcast4543_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            Podcast4543_Episode.this.setStatusText(CachePolicy.ERROR);
                        }

                        Podcast4543_Episode.this.updateOptionsMenuItems();
                    }
                } else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILE");
                    if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast4543_Episode.this.getCurrentFileUrl())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.STATUS");
                        if (statusName != null) {
                            // The STATUS extra must hold the exact name of a CachePolicy constant
                            // for valueOf.
                            CachePolicy cachePolicy = CachePolicy.valueOf(statusName);
                            Podcast4543_Episode.this.setStatusText(cachePolicy);
                            Podcast4543_Episode.this.updateOptionsMenuItems();
                        }
                    }
                }
            }

        }
    }

    /**
     * Reacts to AudioService broadcasts; NOW_PLAYING_TEXT_CHANGED is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252893.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev137436.app252893.extra.CURRENT_ITEM");
                // State updates apply only for player type 2, and only when the playlist's current
                // item is the displayed one, matched by index and by identity. Any other state
                // change resets the bar and shows play, so a screen browsing a different episode
                // looks idle.
                if (playerType == 2 && Podcast4543_Episode.this.playlist != null && audioItem != null && Podcast4543_Episode.this.playlist.getCurrentIndex() == Podcast4543_Episode.this.trackIndex && audioItem.isSameItem(Podcast4543_Episode.this.playlist.getCurrentItem())) {
                    // The STATE extra must hold the exact name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    Podcast4543_Episode.this.updatePlayControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        Podcast4543_Episode.this.syncPlaybackUi();
                        Podcast4543_Episode.this.stopBlinking();
                        Podcast4543_Episode.this.setStatusText(Podcast4543_Episode.this.resolveCacheStatus(Podcast4543_Episode.this.getCurrentFileUrl(), CachePolicy.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        Podcast4543_Episode.this.startBlinking();
                        Podcast4543_Episode.this.setStatusText(CachePolicy.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        Podcast4543_Episode.this.resetSeekBar();
                        Podcast4543_Episode.this.stopBlinking();
                        Podcast4543_Episode.this.setStatusText(Podcast4543_Episode.this.resolveCacheStatus(Podcast4543_Episode.this.getCurrentFileUrl(), CachePolicy.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        Podcast4543_Episode.this.stopBlinking();
                        if (Podcast4543_Episode.this.playlist != null) {
                            AudioItem trackItem = Podcast4543_Episode.this.playlist.getItem(Podcast4543_Episode.this.trackIndex);
                            if (trackItem != null && trackItem.isDownloadable() &&
                                    (Podcast4543_Episode.this.cacheService == null || !Podcast4543_Episode.this.cacheService.isCached(trackItem.url))) {
                                Podcast4543_Episode.this.setStatusMessage(Podcast4543_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }

                    // Once playback is running, the go-to-current-track item is re-evaluated.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast4543_Episode.this.updateMenuVisibility();
                    }
                } else {
                    Podcast4543_Episode.this.resetSeekBar();
                    Podcast4543_Episode.this.updatePlayControls(false);
                    Podcast4543_Episode.this.stopBlinking();
                }
            } else if ("com.mivorio.dev137436.app252893.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILE");
                // Position broadcasts for the displayed file move the bar and are stored in the
                // cache, so the position is still there after leaving the screen.
                if (Podcast4543_Episode.this.isCurrentFile(file)) {
                    int progress = intent.getIntExtra("com.mivorio.dev137436.app252893.extra.SEEK_POSITION", 0);
                    if (Podcast4543_Episode.this.getSeekBar() != null) {
                        Podcast4543_Episode.this.seekBar.setProgress(progress);
                        Podcast4543_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }

                    if (Podcast4543_Episode.this.cacheService != null) {
                        Podcast4543_Episode.this.cacheService.putInt(file, progress);
                    }
                }
            } else if (!"com.mivorio.dev137436.app252893.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev137436.app252893.broadcast.TRACK_CHANGED".equals(action)) {
                    int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX", -1);
                    // When the service moves to another track, the screen follows it; an unchanged
                    // index reloads nothing.
                    if (trackIndex != Podcast4543_Episode.this.trackIndex) {
                        Podcast4543_Episode.this.loadTrack(trackIndex);
                    }
                } else if ("com.mivorio.dev137436.app252893.broadcast.ERROR".equals(action) && Podcast4543_Episode.this.audioService != null) {
                    Podcast4543_Episode.this.setStatusText(CachePolicy.ERROR);
                }
            }

        }
    }

    /**
     * Reacts to download progress, cancellation and errors, each only for the displayed item's
     * url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileUrl;
            if ("com.mivorio.dev137436.app252893.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast4543_Episode.this.getCurrentFileUrl())) {
                    long currentProgress = intent.getLongExtra("com.mivorio.dev137436.app252893.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app252893.extra.TOTAL_BYTES", 0L);
                    // With a known total, both sizes go through TimeFormatter.formatBytes to ints
                    // for the progress bar, which hides once the current value reaches the
                    // maximum. With a total of 0, only a byte-count message is shown and the bar
                    // is left as it was.
                    if (totalBytes > 0L) {
                        Podcast4543_Episode.this.setStatusMessage(TimeFormatter.formatBytesProgress(context, currentProgress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (Podcast4543_Episode.this.downloadProgress == null) {
                            Podcast4543_Episode.this.downloadProgress = Podcast4543_Episode.this.findViewById(R.id.download_progress);
                        }

                        if (Podcast4543_Episode.this.downloadProgress != null) {
                            int currentBytes = TimeFormatter.formatBytes(currentProgress);
                            int maxBytes = TimeFormatter.formatBytes(totalBytes);
                            Podcast4543_Episode.this.downloadProgress.setMax(maxBytes);
                            Podcast4543_Episode.this.downloadProgress.setProgress(currentBytes);
                            Podcast4543_Episode.this.downloadProgress.setVisibility(currentBytes < maxBytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast4543_Episode.this.setStatusMessage(TimeFormatter.formatBytesProgress(context, currentProgress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    Podcast4543_Episode.this.updateOptionsMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252893.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast4543_Episode.this.getCurrentFileUrl())) {
                    // Cancelling hides the progress bar and shows CANCELLED; a failure below does
                    // the same with its error text, or with the ERROR label when the text is
                    // empty.
                    Podcast4543_Episode.this.setStatusText(CachePolicy.CANCELLED);
                    if (Podcast4543_Episode.this.downloadProgress == null) {
                        Podcast4543_Episode.this.downloadProgress = Podcast4543_Episode.this.findViewById(R.id.download_progress);
                    }

                    if (Podcast4543_Episode.this.downloadProgress != null) {
                        Podcast4543_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast4543_Episode.this.updateOptionsMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252893.FileDownloader.broadcast.ERROR".equals(action)) {
                fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(Podcast4543_Episode.this.getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Podcast4543_Episode.this.setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        Podcast4543_Episode.this.setStatusText(CachePolicy.ERROR);
                    }

                    if (Podcast4543_Episode.this.downloadProgress == null) {
                        Podcast4543_Episode.this.downloadProgress = Podcast4543_Episode.this.findViewById(R.id.download_progress);
                    }

                    if (Podcast4543_Episode.this.downloadProgress != null) {
                        Podcast4543_Episode.this.downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast4543_Episode.this.updateOptionsMenuItems();
                }
            }

        }
    }

    /**
     * Pause button; pausePlayback itself checks that the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast4543_Episode.this.pausePlayback();
        }
    }

    /**
     * Play button; it starts the displayed track in the mode read from preferences in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast4543_Episode.this.playTrack(Podcast4543_Episode.this.playerType);
            Podcast4543_Episode.this.getActivityTitleForAnalytics();
        }
    }
}
