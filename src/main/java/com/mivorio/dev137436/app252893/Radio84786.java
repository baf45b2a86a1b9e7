/*
 * Shows a radio playlist screen and drives playback through a bound AudioService, with
 * AudioCacheService handling downloads and cache entries. onCreate either builds the playlist
 * straight from resource arrays or asks Radio84786_PlaylistManager to load or expand it; the
 * manager's answers come back as broadcasts to PlaylistManagerReceiver, which installs the new
 * playlist and hands it to the service. onStart binds the audio service and registers three
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so the two
 * methods must stay paired. Track info runs through two managed dialogs: id 3 is a progress dialog
 * whose preparation starts a background fetch, and id 2 shows the result. Setting a track as
 * ringtone, notification or alarm goes through a chain of the write-settings screen, the storage
 * permission request and SetRingtoneService, with the pending request kept in two fields between
 * steps.
 */
package com.mivorio.dev137436.app252893;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the playlist adapter's click and context-menu listener, and as the click listener for
 * the play, pause and stop buttons; every tap ends up in onClick, onItemClick or
 * onContextItemSelected.
 */
public class Radio84786 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter2.ContextMenuListener,
               PlaylistAdapter2.ItemClickListener  {

    private static boolean        audioActivityFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    private int                  toolbarColor;
    private String               statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; it stays null until the bind
     * completes, so nearly every use checks for null first.
     */
    private AudioService         audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheServiceConnection; while audioCacheService is null, the download and delete
     * context actions fall back to starting AudioCacheService with an intent.
     */
    private boolean              cacheServiceBound;
    private AudioCacheService    audioCacheService;
    private SetRingtoneReceiver  ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a running sync cannot touch views after the screen stops.
     */
    private CacheSyncTask        syncTask;

    private View                   trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState while the dialog is
     * showing and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int                            trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by setTrackInfo or by the metadata callback, read by
     * onPrepareDialog for dialog 2, and carried across recreation through the saved state bundle.
     */
    String                         trackInfoTitle;
    String                         trackInfoAlbum;
    String                         trackInfoArtist;
    String                         trackInfoYear;
    String                         trackInfoShoutcast;
    String                         trackInfoDescription;
    /**
     * The item whose info is being fetched; saved as "GettingTrackInfo", and a non-null value
     * after restore makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem                      pendingTrackInfoItem;
    /**
     * The running fetch task; cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared as soon as a result is delivered.
     */
    TrackInfoLoader                trackInfoTaskHolder;
    /**
     * Compared by hasNewBadHtml: a live stream whose URL equals this value skips the station
     * status request and shows its info with an empty result.
     */
    volatile String                lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding; it decides between
     * loading through the playlist manager and building directly, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean                playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh starts track 0 and then
     * clears the flag.
     */
    private boolean                autoRefreshPending;
    private boolean                retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item from the options menu; null until the menu is created or when the
     * refresh action is removed.
     */
    private MenuItem               refreshMenuItem;
    /**
     * Remembers a refresh animation request made before the menu item existed; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean                startRefreshWhenReady;
    /**
     * Keeps the refresh action in the menu; set when the playlist is expandable and saved across
     * recreation.
     */
    private boolean                needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and used on
     * restore to force an immediate playlist reload.
     */
    boolean                        showingTrackInfo;
    private Playlist               playlist;
    private CacheStore             cacheStore;
    private SeekBar                seekBar;
    private TextView               timeCurrentView;
    private TextView               trackTitleView;
    private ImageButton            playButton, pauseButton, stopButton;
    /**
     * -1 means not yet loaded; onCreate fills it from FeedTitles.getTitleIndex and the share
     * actions pass it to FeedTitles.getTitle for the fallback share text.
     */
    int                            defaultColorCache = -1;
    /**
     * The pending ringtone request type (1, 2 or 3) and track index; both are set together and
     * reset to -1 together once the request finishes, is refused or is cancelled.
     */
    private int pendingPermissionRequest = -1, pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode               audioSourceMode = PlayMode.STREAM;

    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast                  errorToast = null;

    /**
     * Placeholder values until applyThemeColors overwrites them during onCreate.
     */
    private int themeColor = -0x20000001, accentColor = -0x20000001;

    /**
     * serviceBound is true only between onServiceConnected and the disconnect or unbind;
     * serviceStartRequested covers the gap after bindService is called, so onStart does not bind
     * twice while a bind is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Each flag gates both adding its context menu entry and acting on that entry in
     * onContextItemSelected.
     */
    private boolean contextRingtoneAllowed = false, contextNotificationAllowed = false,
                    contextAlarmAllowed = false, contextShareAllowed = false;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Flipped on every blink tick so the time view alternates between visible and invisible.
     */
    private boolean  blinkOn = false;

    /**
     * Created while the activity is constructed, so its posts run on that thread's looper;
     * background fetch callbacks use it to get back to the UI.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the AudioService once bound and reconciles the service's playlist with this
     * screen's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast assumes the service returns a ServiceBinder; the service object is read
            // from its serviceRef.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before the playlist reconciliation below, so it reflects
            // whatever playlist the activity held at bind time.
            updatePlaybackUi();
            // A paused service playing this screen's playlist makes the elapsed time blink.
            if (audioService != null && isPlaybackActive()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three outcomes: the service already plays an equal playlist and its instance is
            // adopted so index and state are shared; the service has no playlist or an empty one
            // and receives this one; or it plays a different non-empty playlist and neither side
            // changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // If this activity's playlist is the same as the
                        // service's playlist, use the service's playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending autoplay starts at track 0 only once the service is known.
                if (autoRefreshPending) {
                    playTrack(0);
                    autoRefreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service and immediately asks it to open this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Radio84786_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A lost cache connection also drops the cache store, which must not outlive the
            // service it came from.
            cacheStore = null;
        }
    };

    /**
     * Each tick toggles the time view, so for example on, off, on gives a blinking clock while
     * playback is paused; stopBlinking restores visibility.
     */
    private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and clock from the service and reposts itself every 1000 ms while the
     * service reports playing, so the loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if(seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means no position is known; the clock then shows "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track. With title "Jazz", artist "A", no album and year
     * "1999" the inner text is "Jazz (A, 1999)"; items that allow it get " " plus their URL
     * appended; without a title the URL alone is used; a null item gives empty inner text. The
     * result always passes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audio) {
        String text = "";
        if (audio != null) {
            String title = audio.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audio.includeUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audio.url;
                }
            } else {
                String url = audio.url;
                if (url != null && url.length() > 0)
                    text = audio.url;
            }
        }
        String message = getString(R.string.listening_to, text);
        return message;
    }

    /**
     * Second step of the ringtone chain, once write-settings access is known. It records the
     * request, then either acts immediately when storage permission is already granted, shows a
     * rationale dialog, or asks the system directly. requestType 1, 2 and 3 map to ringtone,
     * notification and alarm sounds.
     */
    private void requestRingtonePermission(int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored request type, so
                                // onRequestPermissionsResult can tell the three sound types apart
                                // by code alone.
                                ActivityCompat.requestPermissions(Radio84786.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, abandons the request and clears the
                                // pending pair.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestType);
            }
        } else {
            // Permission already granted, so the work is done now and the pending pair is cleared,
            // as nothing will call back.
            switch (requestType) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step of the ringtone chain when the app may not change system settings. The OK button
     * opens the system write-settings screen with request code 50; onActivityResult resumes the
     * chain from the stored pair.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI selects which app's write-settings page the system
                        // shows.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app252893"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. onCreate passes 0 while
     * restoring track info and 86400000 ms (24 hours) otherwise, and onRestart passes 24 hours;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startLoadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.action.LOAD",
                                   null, this, Radio84786_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.FILENAME", "Radio84786_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * May be called from a background task callback, so the fields are cleared at once and all
     * dialog work is posted to uiHandler: remove the progress dialog 3, fill the fields, reset the
     * scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final MediaResult mediaResult) {
        trackInfoTaskHolder = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, mediaResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(audioItem.url);
                }
            });
        }
    }

    // Fills the track info fields, adding Shoutcast station details when available.
    private void setTrackInfo(AudioItem audioItem, MediaResult mediaResult) {
        // A null result or the empty() result falls through to the else branch, which shows the
        // title alone and blanks the station section.
        if (mediaResult != null && mediaResult != MediaResult.empty()) {
            String newline = System.getProperty("line.separator");
            // Track description from Shoutcast meta data, if any.
            // Show it above the station meta data.
            if (mediaResult.getDescription().length() > 0) {
                // The description sits two line separators below the title, for example "Station"
                // then a blank line then the description text.
                trackInfoTitle = audioItem.title +
                    newline + newline + mediaResult.getDescription();
            } else {
                trackInfoTitle = audioItem.title;
            }
            String statusText;
            // Any non-zero onlineStatus counts as online.
            if (mediaResult.onlineStatus != 0) {
                statusText = getString(R.string.metadata_status_online);
            } else {
                statusText = getString(R.string.metadata_status_offline);
            }
            // The station section has five lines in this order: online status, current and unique
            // listeners, peak listeners, max listeners and bitrate.
            trackInfoShoutcast = statusText + newline +
                getString(R.string.metadata_current_listeners,
                            mediaResult.currentListeners, mediaResult.uniqueListeners) +
                newline + getString(R.string.metadata_peak_listeners,
                            mediaResult.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                        mediaResult.maxListeners) + newline +
                            getString(R.string.metadata_bitrate,
                                        mediaResult.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so values from an earlier file track never show;
        // onPrepareDialog hides each blank section.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the play order to both the activity's playlist and the service's playlist, which may
     * be the same object, then stores the order's name under PLAYLIST_MODE. commit writes
     * synchronously; a null or empty message means no toast, as with the menu callers.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app252893.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service gets the mode through setRepeatMode, the
     * activity playlist gets it directly, and the name is stored under REPEAT_MODE in the same
     * preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app252893.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String  message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, so a null URL gives false and any URL
     * gives true while lastBadHtml is null.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The pause button shows only when the caller says playing and this screen's playlist is the
     * one the service plays; otherwise the play button shows. Exactly one of the two is visible
     * whenever both views are found.
     */
    private void updatePlayPauseButtons(boolean pressPlay) {
        boolean playing = pressPlay && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches this screen's current playlist, the index
        // reconciliation is skipped. If it is neither that nor the same as the new one, the method
        // returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the playing item is looked up in the new list, first as the same
                    // item and then by URL. For example, if the playing URL sits at position 2 of
                    // the new list, the index becomes 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If there is no current index, or if the
                    // playing track does not match, reset this index
                    // to the current service track.
                    if (currentIndex == -1 ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex),
                                              audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before replacing the service's
                // list, so the row indicators keep showing the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (errorToast == null)
                errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (errorToast != null) {
                errorToast.setText(message);
                errorToast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 means the color comes from the toolbar theme attribute; any other value
     * is used as given. When the attribute cannot be resolved, themeColor keeps its previous
     * value. The accent starts equal to the theme color and is then resolved from the toolbar
     * style with the theme color as fallback; the controls below are tinted with themeColor only.
     */
    private void applyThemeColors(int primaryColor) {
        // Get theme colors
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else
            themeColor = primaryColor;
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(
                ThemeUtils.obtainStyle(this, toolbarTheme), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and a phone radio when a ringtone is requested. Each failed check shows
     * its own long toast; when all pass, SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a phone.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                            // Tell the ringtone service to set this audio as the ringtone.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app252893.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app252893.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app252893.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike the title
     * and seek bar caches.
     */
    private void setTimeText(String str) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView !=null)
            timeCurrentView.setText(str);
    }

    /**
     * Sets the activity playlist's index, but reads the item from the adapter's playlist, so the
     * adapter must hold the same list for the index to line up. Nothing happens without an item
     * and a connected service; otherwise the service gets the playlist and a play intent carrying
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            if (adapter.playlist != null)
                item = adapter.playlist.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new track's title,
            // as it only sets the title while the view is uncached.
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                // When not bound yet, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI once the connection arrives.
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText records the title for the saved state and for the "no track" comparisons in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(str);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static String buildAnalyticsEventName() {
        // Lowercasing "Radio" gives "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /*
     * Starts expanding the playlist.
     */
    private void expandPlaylist() {
        // The manager receives a newly built playlist shell carrying the store key, the current
        // play order and the item class before the EXPAND request starts, together with the four
        // resource array ids. The refresh animation runs until a PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(),
                                   Radio84786_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storeKey = "Radio84786/radio_playlist_252893_137436_84786";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current play order is carried into the new playlist; repeat starts OFF here, but the
        // PLAYLIST_EXPANDED handler reapplies the previous repeat mode.
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = getClass().getName();
        Radio84786_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio84786_track_files);
        intent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio84786_track_titles);
        intent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio84786_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio84786_track_types);
        intent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.FILENAME", "Radio84786_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        intent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * "listIndex" stored by saveListPosition.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist));
            else {
                PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending autoplay starts track 0 when the service is idle, or paused on a different
            // playlist; the flag is cleared either way so it fires only once.
            if (autoRefreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                autoRefreshPending = false;
            }
        }
    }

    /**
     * Precedence: the activity playlist's order, then the service's order, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * this activity's private preferences. A first visible position of -1, meaning no row is fully
     * visible, is stored as 0.
     */
    private void saveListPosition() {
        // Save list position
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1)
                topPosition = 0;

            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    // Save playlist info
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and is playing a playlist equal to this screen's;
     * button updates and all service broadcasts are gated on it.
     */
    private boolean isPlaybackActive() {
        boolean activityActive = audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
        return activityActive;
    }

    /**
     * Below API 23 the permission is granted at install, so the method returns true; from API 23
     * the system is asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The view is made visible after stopping so it never stays hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (refreshBlinker != null && timeCurrentView != null) {
            refreshBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is counted as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean rv;
        rv = telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return rv;
    }

    /**
     * Before the menu exists there is no item to expand, so the request is parked in
     * startRefreshWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    /**
     * The parked request is cleared even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startRefreshWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Does nothing unless this screen's playlist is the active one. With a track, the title is set
     * only when the title view is uncached, the clock shows the position or "0:00", and while
     * playing the progress loop starts one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                int  trackPosition;
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTitle());
                trackPosition = audioService.getPosition();
                if (trackPosition != -1) {
                    setTimeText(TimeFormatter.formatTime(trackPosition));
                } else {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist to save is handed to the manager through setCurrentPlaylist before the SAVE
     * intent, so the service writes this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.action.SAVE",
                                   null, this, Radio84786_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.FILENAME", "Radio84786_playlist.json");
        Radio84786_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (refreshBlinker != null) {
            refreshBlinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative adapter positions are ignored.
        if (position >= 0) {
            // Play the track
            playTrack(position);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index;
        // onContextItemSelected reads both back. The track info entry is added only when the index
        // yields an item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, notification sound and alarm sound
            if (contextRingtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationAllowed) {
                menu.add(2, index,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmAllowed) {
                menu.add(3,
                         index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareAllowed) {
                menu.add(4, index,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String eventName = getString(R.string.Radio84786_activity_title);
        return eventName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Request code 50 comes back from the write-settings screen. If writing is now allowed and
        // a request is pending, the chain continues to the storage permission step; otherwise the
        // pending pair is cleared. The superclass always sees the result too.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play pushes this screen's playlist to the service and starts it at the current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while this playlist is active; otherwise
                // only the local index moves and the list is redrawn so the highlighted row
                // follows.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL and shows a toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // it is treated as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem itemObject) {
        boolean rv;
        // The item id is the track index set in onItemContextMenu; -1 goes straight to the
        // superclass.
        int index = itemObject.getItemId();
        if (index != -1) {
            AudioItem item;
            switch (itemObject.getGroupId()) {

                case 1:
                    // Groups 1 to 3 start the ringtone chain: with write-settings access the
                    // storage permission step runs directly, otherwise the write-settings screen
                    // is offered first. The break inside the inner if leaves the switch without
                    // the fallback call.
                    if (contextRingtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                            break;
                        }
                        requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if (contextNotificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                            break;
                        }
                        requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if (contextAlarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                            break;
                        }
                        requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4:
                    if (contextShareAllowed) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null) {
                                // Share builds the same "listening to" text as the share menu
                                // item, falling back to the feed title when the built text is
                                // empty.
                                String shareText = buildNowPlayingText(audio);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, FeedTitles
                                        .getTitle(this, defaultColorCache));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            item.source.isLiveStream();
                            // Track info is fetched when dialog 3 is prepared, so the item is
                            // stored first and showDialog triggers onPrepareDialog.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        // Downloads are offered only for downloadable items that are not live
                        // streams. Group 11 and group 12 differ only in that group 11's fallback
                        // intent carries AUTOPLAY true and its direct call passes true as the last
                        // argument.
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null)
                            audioCacheService.cancelDownload(item.url);
                    }
                    break;

                // Groups 14 and 15 both simply play the chosen track.
                case 14:
                    playTrack(index);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the track if its playlist is being played
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop the track if its playlist is being played
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Restart playback
                    if (audioService != null && playlist != null) {
                        boolean needUpdate;
                        // For the current track of the active playlist the service seeks to 0 and
                        // the cache service stores 0 under the track URL; for any other track only
                        // the stored 0 is written. The list is redrawn when something was written.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUrl(index), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUrl(index), 0);
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // Deletion goes to the bound cache service directly, or is sent as a
                            // DELETE intent when none is bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DELETE",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly, while every handled
                    // group returns true even when its guards skipped the action.
                    return super.onContextItemSelected(itemObject);
            }
            rv = true;
        } else {
            rv = super.onContextItemSelected(itemObject);
        }
        return rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio84786_activity_title);
        // The music controls stub is filled with the radio controls layout; if inflation gives no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup runs only while the cache is still -1.
        if (defaultColorCache == -1)
            defaultColorCache = FeedTitles.getTitleIndex(this);

        // Set when a track info fetch was in progress at save time, so the reload below uses a max
        // age of 0.
        boolean startPageTransaction = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                startPageTransaction = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle both fills the view and keeps statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoRefreshPending = false;

        // When the manager is idle: an expandable playlist is loaded asynchronously through the
        // manager, while a fixed playlist is built from the resource arrays and shown at once.
        // When the manager is still busy, a fresh start recomputes expandability, a restore keeps
        // its saved flags, and a running expansion resumes the refresh animation.
        if (!Radio84786_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Radio84786_track_types,
                                      R.array.Radio84786_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately when track info is being restored
                startLoadPlaylist(startPageTransaction || showingTrackInfo ? 0L :
                                      86400000L);
            } else {
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.storeKey = "Radio84786/radio_playlist_252893_137436_84786";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                    R.array.Radio84786_track_files,
                    R.array.Radio84786_track_titles,
                    R.array.Radio84786_track_descriptions,
                    R.array.Radio84786_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Radio84786_track_types,
                                          R.array.Radio84786_track_files);
            }
            if (Radio84786_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        ActivityHelper.setupAds(this, adView);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes the colors come from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position. Both OK and cancel clear
            // showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3: {
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog so
                // the next showDialog(3) creates and prepares it afresh; with no task running, the
                // cancel has no further effect.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTaskHolder != null) {
                            trackInfoTaskHolder.cancel(true);
                            trackInfoTaskHolder = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        // The share item is kept only when shareMenuVisible is true, and then always shown as an
        // action with the share icon.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed; a parked animation
        // request starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled so its callback does not post dialog work for a destroyed
        // screen.
        if (trackInfoTaskHolder != null) {
            trackInfoTaskHolder.cancel(true);
            trackInfoTaskHolder = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            // Share what is playing (or the current track)
            case R.id.share: {
                // Share text preference: the service's current title, when it is not the "no
                // track" string, plus the URL for items that allow it; otherwise the current
                // playlist item's text; and finally the feed title when nothing else produced
                // text.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.includeUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, FeedTitles.getTitle(this, defaultColorCache));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can scroll back to it
                // after expansion.
                saveListPosition();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                // Shuffle items return false after applying the mode so the superclass also
                // handles them.
                rv = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                rv = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    rv = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    rv = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    rv = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                rv = false;
                break;

        }

        if (!rv)
            rv = super.onOptionsItemSelected(item);

        return rv;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called on every pause so the list position and playback state are stored even if the
        // process is then killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: the title falls back to the "no title" string, and each of the artist, album,
        // year, station and description sections, with its heading and divider, shows only when
        // its text is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; the restored offset is applied only when a description
                            // section is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item: live streams query station status,
            // local assets are read from the APK, and other items are probed over the network. A
            // missing item removes the dialog and shows an error toast.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A live stream whose URL is not the remembered value gets a station status
                    // task; otherwise the dialog goes straight to the info view with the empty
                    // result.
                    if (hasNewBadHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        StationStatusTask downloader = new StationStatusTask(new StationStatusTask.Callback() {
                            @Override
                            public void onResult(MediaResult result) {
                                showTrackInfo(audioItem, result);
                            }
                        });
                        trackInfoTaskHolder = downloader;
                        downloader.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, MediaResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(final TrackInfo meta) {
                            trackInfoTaskHolder = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = meta != null && meta.artist != null ? meta.artist : "";
                                        trackInfoAlbum = meta != null && meta.album != null ? meta.album : "";
                                        trackInfoYear = meta != null && meta.year != null ? meta.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isLocalAsset()) {
                        MetadataLoader assetTask = new MetadataLoader(callback);
                        trackInfoTaskHolder = assetTask;
                        try {
                            String realUrl = audioItem.url;
                            // After recreation the playlist may not be reloaded yet, so there is no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            // For folder "audio" and URL "a.mp3" the asset path is "audio/a.mp3";
                            // with a null or empty folder the URL is used alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + realUrl : realUrl;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An unreadable asset clears the fetch state and replaces the progress
                            // dialog with an error toast.
                            e.printStackTrace();
                            trackInfoTaskHolder = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio84786.this,
                                                       R.string.error_could_not_get_selected_item,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask =
                            new StreamInfoTask(callback);
                        trackInfoTaskHolder = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio84786.this,
                                       R.string.error_no_track_info_available,
                                       Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone request types, and the action runs only when
        // the first result is a grant. The pending pair is cleared for every code, including those
        // handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: an EXPANDED status expands again and a SAVED
        // status loads with a 24-hour max age; other statuses change nothing.
        if (playlistExpandable) {
            ActivityHelper.resume();
            PlaylistStatus status = Radio84786_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must match those read back in onCreate, including "LastBad7Html" and
        // "GettingTrackInfo".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                                   pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                            showingTrackInfo);
        // The live scroll offset is read only while dialog 2 is showing; otherwise the last saved
        // value stays in the field and is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                         trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                            startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction",
                            needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        audioSourceMode = PodcastPreferences.getPlayMode(this);
        // Binds with the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates the service if
        // it is not running. The request flag stops a second bind while this one is pending.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app252893.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations stay balanced across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252893.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252893.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252893.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252893.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app252893.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Has no effect until the service is bound; onServiceConnected repeats it once the
        // connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the current playlist
        if (playlistExpandable && !Radio84786_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from audio service.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister the audio service broadcasts receiver if it exists.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone service broadcasts receiver if it exists.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager broadcasts receiver if it exists.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped and looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls background alone; the text color is then passed to
        // applyThemeColors, where -1 means taking the color from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent
                              intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252893.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev137436.app252893.SetRingtoneService.ERROR".equals(
                action)) {

            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
     * playlist that could not be loaded triggers expansion from resources, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is connected and
                // either has no playlist or plays one equal to the old activity playlist, so the
                // service moves to the new list.
                boolean needReset = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSameAs(playlist)));
                // Apply the repeat and playlist modes to the playlist
                Playlist.RepeatMode prevRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlayOrder prevPlaylistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio84786_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.playOrder = prevPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved back through the manager straight away.
                    savePlaylist();

                    if (needReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // When the service is paused on this playlist, the clock starts blinking as in
                    // onServiceConnected.
                    if (audioService != null && isPlaybackActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                action)) {
                // No saved playlist could be loaded, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                action)) {
                boolean needReset = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                     !audioService.getPlaylist().isSameAs(playlist)));
                // Apply the repeat and playlist modes to the playlist
                Playlist.RepeatMode prevRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlayOrder prevPlaylistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio84786_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.playOrder = prevPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (needReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app252893.Radio84786.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; it stops the refresh animation. A missing
                // status extra is ignored.
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // The status must be a PlaylistStatus name; valueOf throws on any other
                    // string.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while this screen's playlist is
     * the active one, so playback started elsewhere leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent
                              intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.mivorio.dev137436.app252893.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 0);
                    // The state extra must be an AudioService.PlaybackState name, as valueOf
                    // throws on any other string.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        // Preparing shows the new title and the pause button, stops any blinking
                        // and resets the clock to "0:00".
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getTitle());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it already shows the "no track"
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and blinks the clock until playback resumes
                        // or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Blink the time while paused
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so each row's playback indicator follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app252893.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        position = intent.getIntExtra("com.mivorio.dev137436.app252893.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev137436.app252893.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev137436.app252893.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the "no track" string. While the service is stopped, a
                    // non-empty text is blanked unless the title already reads "no track", so text
                    // arriving after a stop does not bring back the old title.
                    if (message != null && message.length() != 0) {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                message = "";
                        }
                    } else {
                        message = getString(R.string.no_track);
                    }
                    setTrackTitle(message);
                } else if ("com.mivorio.dev137436.app252893.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app252893.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title with the error message.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and playback state and
     * returns a Boolean telling onPostExecute whether the list needs redrawing. owner must be set
     * before execute, as the task reads the activity's fields through it without checks.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio84786 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needUpdate;
            Playlist playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                playlist = owner.playlist;
                boolean enableCleanupFeature = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                boolean serviceBound = owner.audioService != null;
                if (serviceBound) {
                    Playlist servicePlaylist = owner.audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), and samePlaylist alone already keeps every row out of the
                    // current-track branch.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int size = playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked before each item, so a cancel in onStop ends the
                        // loop at the next row.
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        boolean isCurrentTrack = item.isSameItem(currentItem);
                        if (owner.audioCacheService.hasKey(url)) {
                            CacheItem cacheItem = owner.audioCacheService.get(url);
                            if (cacheItem.expired) {
                                // An expired entry keeps its flag only when cleanup is enabled and
                                // its file exists; with cleanup disabled, every expired entry has
                                // its flag set to false.
                                boolean fileExists = enableCleanupFeature &&
                                    owner.audioCacheService != null &&
                                    url != null && url.length() > 0 &&
                                    new File(owner.audioCacheService.getString(url)).exists();
                                // If the item is set to get deleted, but it
                                // does not exist, remove the autodelete setting.
                                if (!fileExists) {
                                    owner.audioCacheService.putBoolean(url, false);
                                    needUpdate = true;
                                }
                            }
                            CacheItem.CachePolicy policy = cacheItem.policy;
                            // Trigger download for any items currently in the queue,
                            // if auto-download is enabled.
                            if (autoDownload && policy == CacheItem.CachePolicy.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    owner.audioCacheService.download(item.url, false, false);
                                }
                            } else if (policy == CacheItem.CachePolicy.PLAYING || policy == CacheItem.CachePolicy.STREAMING) {
                                // The track is marked as playing or streaming but
                                // is not the current track, so mark it stopped.
                                if (!samePlaylist || !isCurrentTrack) {
                                    owner.audioCacheService.putItem(url, CacheItem.CachePolicy.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }

                        // Update the current track's policy from the playback state.
                        if (samePlaylist && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.putItem(url, CacheItem.CachePolicy.STREAMING);
                                    needUpdate = true;
                                } else {
                                    owner.audioCacheService.putItem(url, CacheItem.CachePolicy.PLAYING);
                                    needUpdate = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.putItem(url, CacheItem.CachePolicy.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the expired-entry check runs,
                    // because there is no playback state to compare.
                    int size = playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        if (owner.audioCacheService.hasKey(url)) {
                            CacheItem cacheItem = owner.audioCacheService.get(url);
                            if (cacheItem.expired) {
                                boolean fileExists = enableCleanupFeature &&
                                    owner.audioCacheService != null &&
                                    url != null && url.length() > 0 &&
                                    new File(owner.audioCacheService.getString(url)).exists();
                                // If the item is set to get deleted, but it
                                // does not exist, remove the autodelete setting.
                                if (!fileExists) {
                                    owner.audioCacheService.putBoolean(url, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
                needUpdate = false;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && needUpdate && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
