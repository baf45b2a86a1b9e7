/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through a
 * bound audio service and a bound audio cache service. onStart binds both services and registers
 * four broadcast receivers, and onStop undoes all of it, so every service call must tolerate a
 * null or unbound service. The playlist is either built at once from resource arrays or loaded and
 * expanded by the playlist manager service, whose broadcasts replace the playlist and sync it into
 * the player. A background task reconciles cache entries with the playlist and the player's state.
 * Context menu and option actions become intents to those services, and ringtone requests go
 * through a write-settings step and then a storage-permission step, with the pending request held
 * in fields between callbacks.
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
import android.media.AudioManager;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the adapter's click, item-click and context-menu listener: refreshAdapter passes this
 * activity for all three roles when it builds the adapter.
 */
public class Podcast4543 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ContextMenuListener, PlaylistAdapter2.ItemClickListener {
	/**
	 * Same file name goes to the playlist manager for load, save and expand requests, so all three
	 * operate on one stored playlist.
	 */
	static final String PLAYLIST_FILENAME = "Podcast4543_playlist.json";
	/**
	 * Passed to requestCache when the cache service connects; the LOADED broadcast is acted on
	 * only when its FILENAME extra equals this value.
	 */
	static final String AUDIO_CACHE_FILENAME = "Podcast4543_cache.dat";
	static final String ANALYTICS_TYPE = "Podcast";
	/**
	 * Preferences file where setRepeatMode persists the REPEAT_MODE key; unlike the activity's own
	 * getPreferences store used for list position.
	 */
	static final String PREFS_NAME = "com.mivorio.dev137436.app252893.SoundBoardActivity";

	/**
	 * Read only in onItemContextMenu, where it gates the download and download-and-play entries.
	 */
	private static boolean downloadOptionsEnabled = true;
	private static MivorioActivity.NavigationHelper navigationChecker = new MivorioActivity.NavigationHelper();

	private AudioService audioService;
	/**
	 * audioBound becomes true only in onServiceConnected; audioBindPending is raised before
	 * bindService so a second startAudioService call while a bind is in flight does not bind
	 * twice.
	 */
	private boolean audioBound = false;
	private boolean audioBindPending = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service instance comes from the binder's serviceRef; audioService is
			// null-checked before it is used below.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			audioBound = true;
			if (playlist !=null && audioService !=null) {
				Playlist srvcPlaylist = audioService.getPlaylist();
				// Three cases: the player has no playlist, so it gets ours and auto-start; it
				// already has an equal playlist, so we adopt its instance so list and player share
				// one current index and state, and the adapter is repointed; otherwise the player
				// keeps its own playlist and ours is left alone.
				if (srvcPlaylist ==null || srvcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoStart(true);
				} else if (playlist.isSameAs(srvcPlaylist)) {
					playlist = srvcPlaylist;
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
					if (adapter !=null) {
						adapter.setPlaylist(srvcPlaylist);
					}
				}
				// A cleanup pass runs on every player connect so cache policies reflect the
				// now-known player state; the field holds only the newest task, which is the one
				// onStop cancels.
				cacheCleanupTask = new CacheCleanupTask();
				if (cacheCleanupTask !=null) {
					cacheCleanupTask.execute();
				}
				// Plays the first track when a play was queued before the bind completed, then
				// clears the flag so it fires once.
				if (pendingPlayback) {
					playTrack(0);
					pendingPlayback = false;
				}
			}
			// Rebuilds the options menu because onPrepareOptionsMenu shows goto_current_track only
			// when audioService is set.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy nulls it.
			audioBound = false;
		}
	};
	private boolean cacheServiceBound = false;
	private boolean cacheBindPending = false;
	private AudioCacheService audioCacheService;
	private CacheStore cacheStore;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;
			// Asks the cache service to load this screen's cache file; its later LOADED broadcast
			// triggers a cleanup pass and a list refresh in AudioCacheServiceReceiver.
			audioCacheService.requestCache(AUDIO_CACHE_FILENAME);
			// Auto-start is re-enabled only when the player is already on this playlist, so a
			// player busy with another list is not affected.
			if (audioService !=null && playlist !=null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setAutoStart(true);
			}

			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter !=null) {
				// Gives the adapter the cache service as its store so rows can show download and
				// cache states.
				adapter.setCacheStore(audioCacheService);
			}

			cacheCleanupTask = new CacheCleanupTask();
			if (cacheCleanupTask !=null) {
				cacheCleanupTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// Detaches the store from the adapter as well, so rows stop reading from a service
			// that is gone.
			cacheStore = null;
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter !=null) {
				adapter.setCacheStore(null);
			}
		}
	};
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each tick flips statusBlinkOn and shows or hides the elapsed-time view accordingly, so the
	 * time blinks at the timer's rate.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView !=null) {
				if (statusBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});
	// Keeps the seek bar and the elapsed time in step with the player while it plays.
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the player has no position; the bar still receives -1
					// while the text is reset to 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Reposts itself every 1000 ms only while the player reports playing, so the
					// loop ends on pause or stop and must be posted again to resume.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast4543.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Created with the activity, so it posts to the main thread; used to move dialog work out of
	 * dialog callbacks and loader results.
	 */
	private final Handler handler = new Handler();
	private CacheCleanupTask cacheCleanupTask;

	/**
	 * Display rotation captured in onCreate; -1 until then or when no display is available.
	 */
	private int rotation = -1;

	private boolean pendingPlayback = false;
	/**
	 * Set true when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * One toast is reused by setRepeatMode, so quick repeated taps replace its text rather than
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private String statusText;
	/**
	 * -1 means the feed title index has not been looked up yet; onCreate fills it, and it names
	 * the feed in share text fallbacks.
	 */
	int themeIndex = -1;

	//------------------------------------------------------------------------------
	// Audio cache interface.
	//------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter !=null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app252893.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The URL identifies the track; nothing happens unless it is in this playlist and
				// the AUTOPLAY extra is true. Example: download-and-play sends AUTOPLAY true, so
				// when the DOWNLOADED broadcast arrives the player gets this playlist and a PLAY
				// intent for that index; a plain download sends false, so nothing plays.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
				if (fromUri !=null && fromUri.length() > 0) {
					int index = -1;
					if (playlist !=null) {
						index = playlist.indexOfUrl(fromUri);
					}
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setAutoStart(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev137436.app252893.audio.action.PLAY", null, Podcast4543.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						// Binds the player if no bind exists or is pending, so the activity hears
						// its state after the play request starts it.
						startAudioService();
					}
				}
			} else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FROM_URI");
				if (fromUri !=null && fromUri.length() > 0) {
					// The deletion toast is shown only when the removed file belongs to a track of
					// this playlist.
					if (playlist != null && playlist.indexOfUrl(fromUri) != -1) {
						Toast.makeText(Podcast4543.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.FILENAME");
				// LOADED broadcasts for other cache files are ignored; for ours a cleanup pass
				// runs and rows refresh with the loaded entries.
				if (filename != null && filename.equals(AUDIO_CACHE_FILENAME)) {
					cacheCleanupTask = new CacheCleanupTask();
					if (cacheCleanupTask !=null) {
						cacheCleanupTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter !=null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev137436.app252893.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					// Error text from the cache service is shown as a long toast when present and
					// non-empty.
					Toast.makeText(Podcast4543.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	//------------------------------------------------------------------------------
	// Sync cache entries with the playlist and the player.
	//------------------------------------------------------------------------------
	final class CacheCleanupTask extends AsyncTask<Object, Object, Object> {
		public CacheCleanupTask() {
		}

		@Override
		protected Object doInBackground(Object... args) {
			boolean cacheChanged = false;
			if (playlist !=null && audioCacheService !=null) {
				// Both settings are read on each run, so a change takes effect at the next pass.
				boolean manageCache = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService !=null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// The current item stays empty unless the player holds this playlist, so no
					// row counts as current when it plays another list.
					AudioItem current = AudioItem.empty();
					if (samePlaylist) {
						current = audioService.getCurrentItem();
					}
					int count = playlist.size();
					// The loop also checks isCancelled each step, so cancelling from onStop stops
					// the pass between items.
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						boolean isCurrent = item.isSameItem(current);
						// Only URLs that already have a cache entry are reconciled for expiry and
						// stale policies.
						if (audioCacheService.hasKey(url)) {
							CacheItem cacheItem = audioCacheService.get(url);
							// An expired entry is left alone when cleanup is on and its file
							// exists; in any other case putBoolean(url, false) is written and the
							// pass counts as changed.
							if (cacheItem.expired) {
								boolean delete = manageCache && isCachedFile(url);
								if (!delete) {
									audioCacheService.putBoolean(url, false);
									cacheChanged = true;
								}
							}
							CacheItem.CachePolicy policy = cacheItem.policy;
							// With auto-download on, a QUEUED entry starts a download for
							// downloadable, non-live items, using the same flags as the plain
							// download menu action.
							if (autoDownload && policy == CacheItem.CachePolicy.QUEUED) {
								if (item.isDownloadable() && !item.source.isLiveStream()) {
									audioCacheService.download(item.url, false, false);
								}
							} else if (policy == CacheItem.CachePolicy.PLAYING || policy == CacheItem.CachePolicy.STREAMING) {
								if (!(samePlaylist && isCurrent)) {
									audioCacheService.putItem(url, CacheItem.CachePolicy.STOPPED);
									cacheChanged = true;
								}
							}
						}
						// The current track's policy is set from live player state: playing and
						// streaming gives STREAMING, playing a local or cached file gives PLAYING,
						// paused gives PAUSED, and any other state leaves it. This runs outside
						// the hasKey check above.
						if (samePlaylist && isCurrent) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.putItem(url, CacheItem.CachePolicy.STREAMING);
									cacheChanged = true;
								} else {
									audioCacheService.putItem(url, CacheItem.CachePolicy.PLAYING);
									cacheChanged = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.putItem(url, CacheItem.CachePolicy.PAUSED);
								cacheChanged = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						if (audioCacheService.hasKey(url)) {
							CacheItem cacheItem = audioCacheService.get(url);
							if (cacheItem.expired) {
								boolean delete = manageCache && isCachedFile(url);
								if (!delete) {
									audioCacheService.putBoolean(url, false);
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object arg0) {
			Boolean cacheChanged = (Boolean) arg0;
			// onPostExecute runs on the UI thread; a cancelled task or a pass with no writes skips
			// the list refresh.
			if (false == isCancelled() && cacheChanged) {
				// This matters only if the cache changed.
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean isCachedFile(String url) {
		// True only when the cache service is bound, the URL is non-empty and a file exists at the
		// path the service gives for that URL.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}


	//------------------------------------------------------------------------------
	// Track info.
	//------------------------------------------------------------------------------
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	TrackInfoLoader trackInfoLoader;
	boolean showingTrackInfo;
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched; saved as a parcelable so the fetch can be restarted after
	 * recreation, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared against an item URL in isNewHtml to decide whether to fetch station status; saved
	 * and restored with instance state.
	 */
	volatile String lastBadHtml;

	//------------------------------------------------------------------------------
	// Audio service interface.
	//------------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the player holds this playlist, so another list's
			// playback does not move this screen's seek bar or title.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev137436.app252893.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev137436.app252893.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 0);
				// A state change refreshes all rows so play and pause indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app252893.broadcast.POSITION_CHANGED".equals(action)) {
				// onStop nulls seekBar, so it is looked up again lazily here.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// The position from the extra, 0 when absent, sets both the bar and the
					// elapsed-time text.
					int position = intent.getIntExtra("com.mivorio.dev137436.app252893.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev137436.app252893.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app252893.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app252893.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.ERROR_MESSAGE");
				if (message != null) {
					// Player errors are shown in the track title view and kept in statusText for
					// instance state.
					setStatusText(message);
				}
			}
		}
	}

	//------------------------------------------------------------------------------
	// SetRingtoneReceiver
	//------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app252893.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app252893.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results and swaps the resulting playlist into this screen
	 * and, where allowed, into the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the player is synced only when it has
				// no playlist or holds the one shown now, so a player on another list is not taken
				// over.
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode and play order are read from the outgoing playlist so the user's
				// choices carry over to the loaded one.
				Playlist.RepeatMode repeatMode = getRepeatModeForNextPlaylist();
				Playlist.PlayOrder playOrder = getPlayOrderMode();
				Playlist loaded = Podcast4543_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// setPlaylistState runs before the adapter refresh so the player's current
					// track is marked in the new list when rows are drawn.
					setPlaylistState(playlist);
					refreshAdapter();
					// The loaded list is written back through the manager; the expanded branch
					// does not, since the expand request already asks the manager to save after
					// expanding.
					savePlaylistState();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist needs to be expanded.
				refreshPlaylist();
			} else if ("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeForNextPlaylist();
				Playlist.PlayOrder playOrder = getPlayOrderMode();
				Playlist loaded = Podcast4543_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					setPlaylistState(playlist);
					refreshAdapter();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The refresh spinner stops after expansion whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.ERROR".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.STATUS");
				if (state != null) {
					// valueOf throws on a status name that PlaylistStatus does not have.
					PlaylistStatus status = PlaylistStatus.valueOf(state);
					switch (status) {
						// Only an expansion error stops the spinner; other error states leave it
						// running.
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

	//------------------------------------------------------------------------------
	// MANAGE GUI
	//------------------------------------------------------------------------------
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private int toolbarSwatch;
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	private boolean statusBlinkOn = false;
	private SeekBar seekBar;
	/**
	 * These flags gate the ringtone, notification, alarm and share context actions; they start
	 * false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Read only in onCreateOptionsMenu to keep or remove the share action.
	 */
	private boolean shareItemVisible = false;

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// A primary colour of -1 is ignored and the last swatch kept.
		if (primaryColor != -1) {
			toolbarSwatch = primaryColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The time view is looked up lazily because it may not be cached yet.
	 */
	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	//------------------------------------------------------------------------------
	// Menu.
	//------------------------------------------------------------------------------
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the playlist is built by the playlist manager rather than directly from resources;
	 * saved with instance state and used in onRestart and onStop.
	 */
	boolean playlistExpandable = false;

	/**
	 * With a menu item present the action view is expanded at once and the request cleared;
	 * otherwise the request is kept in refreshSpinning.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the action view when the item exists and always clears the pending request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	//------------------------------------------------------------------------------
	// Activity overrides.
	//------------------------------------------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast4543_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared navigation helper with the "material"
		// key.
		return navigationChecker.isReachable(this, "material");
	}

	/**
	 * Yields "podcast_event"; its callers in this class call it without using the value.
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast4543_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looks up the feed title index only once per instance.
		if (themeIndex == -1) {
			themeIndex = FeedTitles.getTitleIndex(this);
		}

		boolean showTrackInfoDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// The track-info flow resumes after recreation if a fetch was pending or the info
			// dialog was showing.
			showTrackInfoDialog = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText !=null) {
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(STATE_REFRESH_SPINNING);
			refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		}
		pendingPlayback = false;
		// Nothing is started while the manager is already loading or expanding; otherwise an
		// expandable playlist is loaded through the manager and a plain one is built here.
		if (!Podcast4543_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4543_track_types, R.array.Podcast4543_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The value goes out as the MAX_AGE_MILLISECS extra: 24 hours normally, 0 when the
				// track info dialog is or was showing. Example: recreated while the info dialog is
				// up, showingTrackInfo is true, so 0 is sent.
				int delay = 0;
				if (!showingTrackInfo && !showTrackInfoDialog) {
					delay = 24 * 3600 * 1000; // 24hrs
				}
				startPlaylistLoad(delay);
			} else {
				// Load playlist immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Store key and settings here match those in refreshPlaylist, so both build
				// equivalent playlists; this path also pulls files, titles, descriptions and types
				// from resource arrays.
				expander.storeKey = "Podcast4543/podcast_playlist_252893_137436_4543";
				expander = expander.withResources(this, R.array.Podcast4543_track_files, R.array.Podcast4543_track_titles, R.array.Podcast4543_track_descriptions, R.array.Podcast4543_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.playOrder = getPlayOrderMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClass = "com.mivorio.dev137436.app252893.Podcast4543_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// The playlist manager is busy loading or expanding.
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation the restored expandable and refresh
				// flags are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast4543_track_types, R.array.Podcast4543_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner starts only for expansion, not for a plain load.
			if (Podcast4543_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHelper.resume();
			PlaylistStatus state = Podcast4543_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 3600 * 1000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	//------------------------------------------------------------------------------
	// Context menu.
	//------------------------------------------------------------------------------
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

	/**
	 * The pending type and item index are stored first because the grant arrives later in
	 * onRequestPermissionsResult, which reads them. Granted already: the ringtone is set now and
	 * the pending fields cleared. Rationale needed: a dialog asks first and OK requests with the
	 * pending type as request code. Otherwise the system request is made directly.
	 */
	private void requestStoragePermissionFor(int permissionRequested, int argument) {
		pendingPermissionType = permissionRequested;
		pendingPermissionItem = argument;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast4543.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any button other than OK, drops the pending request.
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequested);
			}
		} else {
			switch (permissionRequested) {
				case RINGTONE_PERMISSION_REQUEST:
					setAsRingtone(argument, RINGTONE_TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_PERMISSION_REQUEST:
					setAsRingtone(argument, RINGTONE_TYPE_NOTIFICATION_SOUND);
					break;
				case ALARM_SOUND_PERMISSION_REQUEST:
					setAsRingtone(argument, RINGTONE_TYPE_ALARM_SOUND);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	//------------------------------------------------------------------------------
	// Context menu groups.
	//------------------------------------------------------------------------------
	private final static int NORMAL_ID  = 0;
	private final static int RINGTONE_ID  = 1;
	private final static int NOTFICATION_ID  = 2;
	private final static int ALARM_ID  = 3;
	private final static int SHARE_ID  = 4;

	// Pending permission request and the playlist index it applies to.
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Context menu entries use these values as the group id and the playlist index as the item id,
	 * so onContextItemSelected switches on group id to pick the action.
	 */
	private static final int AUDIO_STOP_ID = 17;
	private static final int AUDIO_STREAM_ID = 14;
	private static final int AUDIO_PAUSE_ID = 16;
	private static final int AUDIO_PLAY_ID = 15;
	private static final int AUDIO_REWIND_ID = 18;
	private static final int AUDIO_DOWNLOAD_ID = 12;
	private static final int AUDIO_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int AUDIO_CANCEL_DOWNLOAD_ID = 13;
	private static final int AUDIO_DELETE_ID = 19;
	private static final int AUDIO_TRACK_INFO = 6;

	@Override
	public void onItemContextMenu(ContextMenu menu, int index) {
		if (playlist !=null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService !=null) {
				CacheItem.CachePolicy policy;
				if (item !=null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.url)) {
					if (downloadOptionsEnabled) {
						String itemUrl = item.url;
						boolean showMenu = false;
						if (audioCacheService != null) {
							policy = audioCacheService.getPolicy(itemUrl);
							// Download entries are hidden while the item is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while it
							// streams.
							showMenu = !(policy == CacheItem.CachePolicy.QUEUED || policy == CacheItem.CachePolicy.DOWNLOADING || policy == CacheItem.CachePolicy.DOWNLOADED || policy == CacheItem.CachePolicy.PLAYING);
						}
						if (showMenu) {
							if (audioCacheService.getPolicy(item.url) != CacheItem.CachePolicy.STREAMING) {
								menu.add(AUDIO_DOWNLOAD_AND_PLAY_ID, index, NORMAL_ID, R.string.audio_context_menu_download_and_play);
							}
							menu.add(AUDIO_DOWNLOAD_ID, index, NORMAL_ID, R.string.audio_context_menu_download);
						}
					}
					boolean isInProgress = audioCacheService != null && audioCacheService.getPolicy(item.url) == CacheItem.CachePolicy.DOWNLOADING;
					if (isInProgress) {
						menu.add(AUDIO_CANCEL_DOWNLOAD_ID, index, NORMAL_ID, R.string.audio_context_menu_cancel_download);
					}
					String itemUrl = item.url;
					boolean showStream = false;
					if (audioCacheService != null) {
						policy = audioCacheService.getPolicy(itemUrl);
						// Stream is hidden while the item is streaming, downloading, downloaded or
						// playing.
						showStream = !(policy == CacheItem.CachePolicy.STREAMING || policy == CacheItem.CachePolicy.DOWNLOADING || policy == CacheItem.CachePolicy.DOWNLOADED || policy == CacheItem.CachePolicy.PLAYING);
					}
					if (showStream) {
						menu.add(AUDIO_STREAM_ID, index, NORMAL_ID, R.string.audio_context_menu_stream);
					}
					boolean samePlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrent = samePlaylist && playlist.isCurrent(index);
					// Pause needs the item to be the player's current track and playing; stop also
					// accepts paused, and rewind then needs a position above 0.
					if (isCurrent && audioService.isPlaying()) {
						menu.add(AUDIO_PAUSE_ID, index, NORMAL_ID, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(AUDIO_STOP_ID, index, NORMAL_ID, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(AUDIO_REWIND_ID, index, NORMAL_ID, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.url) > 0) {
						menu.add(AUDIO_REWIND_ID, index, NORMAL_ID, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean samePlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrent = samePlaylist && playlist.isCurrent(index);
					// This branch decides from the playlist's recorded playback state rather than
					// asking the player.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(AUDIO_PLAY_ID, index, NORMAL_ID, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(AUDIO_PAUSE_ID, index, NORMAL_ID, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(AUDIO_STOP_ID, index, NORMAL_ID, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(AUDIO_REWIND_ID, index, NORMAL_ID, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.url) > 0) {
						menu.add(AUDIO_REWIND_ID, index, NORMAL_ID, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for a track whose file is in the cache.
					if (item != null && audioCacheService.isCached(item.url)) {
						menu.add(AUDIO_DELETE_ID, index, NORMAL_ID, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(SHARE_ID, index, NORMAL_ID, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent share = null;
		// The item id holds the playlist index of the selected track.
		int index = menuItem.getItemId();
		boolean result;
		// An item id of -1 is not a track row, so the base class handles it.
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case RINGTONE_ID:
					if (ringtoneEnabled) {
						// With system-settings write access the flow goes straight to the storage
						// check; without it the user is sent to grant it first and
						// onActivityResult resumes the flow.
						if (canWriteSettings()) {
							requestStoragePermissionFor(RINGTONE_PERMISSION_REQUEST, index);
							break;
						}
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
					}
					break;
				case NOTFICATION_ID:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
							break;
						}
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
					}
					break;
				case ALARM_ID:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(ALARM_SOUND_PERMISSION_REQUEST, index);
							break;
						}
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, index);
					}
					break;
				case SHARE_ID:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String message = buildNowPlayingText(item);
								// Falls back to naming the feed when the built text is empty.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, FeedTitles.getTitle(this, themeIndex));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				case AUDIO_TRACK_INFO:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							item.source.isLiveStream();
							// The fetch itself starts in onPrepareDialog, which reads
							// pendingTrackItem when the progress dialog is shown.
							pendingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
					break;
				case AUDIO_DOWNLOAD_AND_PLAY_ID:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
							// With the cache bound the download runs directly with autoplay;
							// otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
							// service, and playback is started later by the DOWNLOADED broadcast
							// handler.
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, true);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case AUDIO_DOWNLOAD_ID:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, false);
								// Leaving the switch here still returns true; the intent path
								// below is only for an unbound cache service.
								break;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.mivorio.dev137436.app252893.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;
				case AUDIO_CANCEL_DOWNLOAD_ID:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
					break;
				case AUDIO_STREAM_ID:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case AUDIO_PLAY_ID:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case AUDIO_PAUSE_ID:
					// Pause and stop act only when the player holds this playlist and the row is
					// its current track.
					if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case AUDIO_STOP_ID:
					if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case AUDIO_REWIND_ID:
					// Needs the player bound even for a non-current track. The current track seeks
					// to 0; in both cases the stored position is reset to 0 so the next play
					// starts from the top, and rows refresh to drop the rewind state.
					if (audioService != null && playlist != null) {
						boolean reset;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.playerType = 2;
							audioService.setAutoStart(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.putInt(playlist.getUrl(index), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUrl(index), 0);
							reset = true;
						} else {
							reset = false;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter !=null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case AUDIO_DELETE_ID:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.url);
								break;
							}
							Intent deleteIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev137436.app252893.extra.FROM_URI", item.url);
							startService(deleteIntent);
						}
					}
					break;
				default:
					// Unknown groups return the base result at once, skipping the result = true
					// below.
					return super.onContextItemSelected(menuItem);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	//----------------------------------------------------------------------------------------------
	// Item selection
	//----------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast4543_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast4543_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHelper.addAdAndLaunch(this, new IntentLauncher(this, intent));
		}
	}

	//----------------------------------------------------------------------------------------------
	// LAUNCH
	//----------------------------------------------------------------------------------------------
	private void startAudioService() {
		if (audioBound == false && audioBindPending == false) {
			audioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev137436.app252893.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Play / pause / stop.
	//----------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev137436.app252893.extra.PLAYER_TYPE", 2);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go to the player when it holds this playlist; otherwise only the
			// local cursor moves and rows refresh.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist !=null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The new play order goes to this playlist and the player's, and is shown.
			Playlist.PlayOrder playOrder = getPlayOrderMode();
			String message;
			// SEQUENTIAL becomes SHUFFLE and any other order becomes SEQUENTIAL; the choice is not
			// written to preferences.
			if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
				playOrder = Playlist.PlayOrder.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.playOrder = playOrder;
			}
			if (audioService != null && audioService.getPlaylist() != null) {
				audioService.getPlaylist().playOrder = playOrder;
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (viewId == R.id.indicator_repeat) {
			// The playlist's mode steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds share text from the item's title, artist, album and year, appends the URL, and wraps
	 * it in the listening_to string. Example: title "Ep", artist "Ann", album "Live", no year, URL
	 * "u" gives "Ep (Ann, Live) u". No title leaves only the URL; a null item leaves an empty
	 * string to wrap.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String statusText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					statusText = title + " (";
					if (hasArtist) {
						statusText = statusText + artist;
						if (hasAlbum) {
							statusText = statusText + ", " + album;
						}
						if (hasYear) {
							// The year string is parsed by DateUtils2 and shown as an abbreviated
							// date.
							statusText = statusText + ", " + DateUtils.formatDateTime(this, DateUtils2.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						statusText = statusText + album;
						if (hasYear) {
							statusText = statusText + ", " + DateUtils.formatDateTime(this, DateUtils2.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						statusText = statusText + DateUtils.formatDateTime(this, DateUtils2.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					statusText += ")";
				} else {
					statusText = title;
				}
				if (statusText.length() > 0) {
					// A space separates the text from the URL appended next.
					statusText += " ";
				}
				statusText += item.url;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					statusText = item.url;
				} else {
					statusText = "";
				}
			}
		}
		statusText = getString(R.string.listening_to, statusText);
		return statusText;
	}

	private void setStatusText(String title) {
		// Kept in statusText so onSaveInstanceState can restore it after recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView !=null) {
			trackTitleView.setText(title);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Repeat mode, play order, and shuffle.
	//----------------------------------------------------------------------------------------------
	private Playlist.RepeatMode getRepeatModeForNextPlaylist() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the player and the playlist, then persists its enum name under
	 * REPEAT_MODE with a blocking commit. A null or empty message, as from the options menu, shows
	 * no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist !=null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private Playlist.PlayOrder getPlayOrderMode() {
		// The playlist's order wins, then the player's; SEQUENTIAL when there is neither.
		Playlist.PlayOrder playOrder = null;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playOrder;
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	//----------------------------------------------------------------------------------------------
	// Menu.
	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareItemVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning == true) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * STATE_PLAYER and STATE_INDEX are keys in the activity's preferences written by
	 * savePlaybackPosition; the other keys belong to the instance-state bundle.
	 */
	private static final String STATE_PLAYER = "playerState";
	private static final String STATE_INDEX = "currentTrack";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_REFRESH_SPINNING = "StartProgressWhenActionReady";
	private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TITLE = "TrackInfoTitle";
	private static final String STATE_ALBUM = "TrackInfoAlbum";
	private static final String STATE_ARTIST = "TrackInfoArtist";
	private static final String STATE_YEAR = "TrackInfoYear";
	private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_SCROLL_Y = "TrackInfoScrollY";

	//----------------------------------------------------------------------------------------------
	// GUI startup.
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayMode(this);

		startAudioService();
		if (cacheServiceBound == false && cacheBindPending == false) {
			cacheBindPending = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev137436.app252893.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app252893.AudioCache.broadcast.ERROR");
			// Each filter adds the default category alongside its actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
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
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when manager-built and the manager is idle, so a load or
		// expansion in progress is not overwritten.
		if (playlistExpandable && !Podcast4543_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylistState();
		}
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		// A bind still in flight is unbound too, so its connection does not leak.
		if (audioBound || audioBindPending) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindPending = false;
		}
		// The adapter drops its store before the cache service is unbound so no row reads from it
		// afterwards.
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}
		if (cacheServiceBound || cacheBindPending) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are cleared; setStatusText and the position receiver look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem !=null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TITLE, trackInfoTitle);
		outState.putString(STATE_ALBUM, trackInfoAlbum);
		outState.putString(STATE_ARTIST, trackInfoArtist);
		outState.putString(STATE_YEAR, trackInfoYear);
		outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_REFRESH_SPINNING, refreshSpinning);
		outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Remembers the list position and playback state whenever the screen pauses.
		savePlaybackPosition();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading !=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line !=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field !=null) {
						field.setText(trackInfoArtist);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading !=null) {
						heading.setVisibility(View.GONE);
					}
					if (line !=null) {
						line.setVisibility(View.GONE);
					}
					if (field !=null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				field = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading !=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line !=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field !=null) {
						field.setText(trackInfoAlbum);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading !=null) {
						heading.setVisibility(View.GONE);
					}
					if (line !=null) {
						line.setVisibility(View.GONE);
					}
					if (field !=null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				field = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading !=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line !=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field !=null) {
						field.setText(trackInfoYear);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading !=null) {
						heading.setVisibility(View.GONE);
					}
					if (line !=null) {
						line.setVisibility(View.GONE);
					}
					if (field !=null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading !=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line !=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field !=null) {
						field.setText(trackInfoShoutcast);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading !=null) {
						heading.setVisibility(View.GONE);
					}
					if (line !=null) {
						line.setVisibility(View.GONE);
					}
					if (field !=null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				field = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading !=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line !=null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field !=null) {
						field.setText(trackInfoDescription);
						field.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// Example: a restored offset of 240 is applied once the description
							// has height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading !=null) {
						heading.setVisibility(View.GONE);
					}
					if (line !=null) {
						line.setVisibility(View.GONE);
					}
					if (field !=null) {
						field.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
			// Live streams fetch station status only when the URL differs from lastBadHtml, else
			// the dialog opens with an empty result; local assets load metadata from the APK;
			// other tracks use StreamInfoTask. Each path ends in showTrackInfoDialog.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.url)) {
						pendingTrackItem = item;
						StationStatusTask.Callback listener = new StationStatusTask.Callback() {
							@Override
							public void onResult(MediaResult result) {
								showTrackInfoDialog(item, result);
							}
						};
						StationStatusTask loader = new StationStatusTask(listener);
						trackInfoLoader = loader;
						loader.execute(item.url);
					} else {
						showTrackInfoDialog(item, MediaResult.empty());
					}
				} else {
					pendingTrackItem = item;
					MetadataListener listener = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackInfo result) {
							showTrackInfoDialog(item, MediaResult.empty());
						}
					};
					if (item.isLocalAsset()) {
						MetadataLoader loader = new MetadataLoader(listener);
						trackInfoLoader = loader;
						try {
							String url = item.url;
							String folder = playlist.folder;
							// Example: folder "audio" and URL "ep1.mp3" open "audio/ep1.mp3"; an
							// empty or null folder opens the URL alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							AssetFileDescriptor fd = getAssets().openFd(path);
							loader.execute(fd);
						} catch (IOException e1) {
							e1.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoDialog(item, MediaResult.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask loader = new StreamInfoTask(listener);
						trackInfoLoader = loader;
						loader.execute(item.url);
					}
				}
			} else {
				// With no pending item the progress dialog is removed on a later message rather
				// than inside its own prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and clears the pending
				// item so the result is not shown.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * False for a null value and for the last recorded value; true for anything else.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Clears the loader fields at once, then builds the dialog text on the main thread. A
	 * non-empty result puts its description under the title, separated by two line breaks, and
	 * lists online status, current and unique listeners, peak, maximum and bitrate. Any other
	 * result shows the title only. Artist, album and year are reset to empty.
	 */
	private void showTrackInfoDialog(final AudioItem item, final MediaResult mediaResult) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					// A result that is the same reference as MediaResult.empty() takes the
					// title-only branch.
					if (mediaResult !=null && mediaResult != MediaResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (mediaResult.getDescription().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + mediaResult.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						String onlineString = mediaResult.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = onlineString + lineSeparator +
							getString(R.string.metadata_current_listeners, mediaResult.currentListeners, mediaResult.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, mediaResult.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, mediaResult.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, mediaResult.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Podcast4543.this.showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.url);
				}
			});
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean show = false;
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				show = samePlaylist && currentIndex != -1;
				item.setVisible(show);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	//----------------------------------------------------------------------------------------------
	// Menu options.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.preferences:
				Intent preferencesActivity = new Intent(Podcast4543.this,
						PodcastPreferences.class);
				startActivity(preferencesActivity);
				break;

			case R.id.share:
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						message = (message.length() > 0 ? (message + " ") : message) + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildNowPlayingText(currentItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, FeedTitles.getTitle(this, themeIndex));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(share);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast4543.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.refresh:
				savePlaybackPosition();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on: {
				Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
				// Returning false passes both shuffle items on to the base class.
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
				result = false;
				break;
			}

			// Repeat items set the mode without a toast and report unhandled when there is no
			// playlist.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (samePlaylist && trackIndex != -1) {
						Intent intent = new Intent(this, Podcast4543_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast4543_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			default:
				result = false;
				break;
		}
		// The base class is consulted only for items not handled here.
		return result || super.onOptionsItemSelected(item);
	}


	//----------------------------------------------------------------------------------------------
	// Utils.
	//----------------------------------------------------------------------------------------------
	private void showPermissionRationale(String rationale,
	                                     DialogInterface.OnClickListener listener,
	                                     DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Opens the system write-settings screen for this package; onActivityResult continues with the
	 * stored pending type and index.
	 */
	private void requestWriteSettingsPermission(int permissionRequested, int argument) {
		pendingPermissionType = permissionRequested;
		pendingPermissionItem = argument;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app252893"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		});
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_PERMISSION_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
				break;
			}
			case ALARM_SOUND_PERMISSION_REQUEST: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RINGTONE_TYPE_ALARM_SOUND);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					requestStoragePermissionFor(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 write access needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Maps the ringtone type codes 1, 2 and 4 to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				typeName = getString(R.string.notification_sound);
				break;
			case RINGTONE_TYPE_ALARM_SOUND:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	//----------------------------------------------------------------------------------------------
	// Audio features.
	//----------------------------------------------------------------------------------------------
	private boolean isPlayingThisPlaylist() {
		if (audioService !=null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the manager to load the stored playlist file with the given max-age extra;
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
	 */
	private void startPlaylistLoad(long periodMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.action.LOAD", null, Podcast4543.this, Podcast4543_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.MAX_AGE_MILLISECS", periodMilliseconds);
		startService(loadIntent) ;
	}

	/**
	 * Sets the current index even when no player is bound, but sends a play request only when the
	 * adapter's playlist has an item at that index and the player is bound. The player gets this
	 * playlist, and SEEK_TO carries the stored position when it is 0 or more. Example: a stored
	 * 45000 resumes there, after a rewind stores 0 it starts at the top.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter !=null) {
			item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast4543.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app252893.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int position = audioCacheService.getInt(item.url);
				if (position >= 0) {
					playIntent.putExtra("com.mivorio.dev137436.app252893.extra.SEEK_TO", position);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			// Binds with the play intent itself when the player is not yet bound.
			if (!audioBound) {
				audioBindPending = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for the ringtone type a phone radio. Example: a device with no phone type may set a
	 * notification sound but is refused a ringtone. The item, folder and type then go to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int pos, int ringtone) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtone));
						Toast.makeText(Podcast4543.this, message, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean hasPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && ringtone == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(Podcast4543.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Podcast4543.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app252893.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev137436.app252893.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev137436.app252893.SetRingtoneService.RINGTONE_TYPE", ringtone);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Podcast4543.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast4543.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtone));
			Toast.makeText(Podcast4543.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, under "listIndex"; refreshAdapter
	 * scrolls back to it. The playlist's playback state and current index are stored too.
	 */
	private void savePlaybackPosition() {
		if (layoutManager !=null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences savedPosition = getPreferences(MODE_PRIVATE);
			if (savedPosition != null) {
				SharedPreferences.Editor editor = savedPosition.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString(STATE_PLAYER, playlist.playbackState.name());
						editor.putInt(STATE_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise hands it the new playlist and, when bound, the
	 * cache store; then restores the saved scroll position.
	 */
	private void refreshAdapter() {
		if (recyclerView !=null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService));
			} else {
				PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						playlistAdapter.setCacheStore(audioCacheService);
					}
				}
			}
			SharedPreferences savedPosition = getPreferences(MODE_PRIVATE);
			if (savedPosition != null) {
				int savedPosi = savedPosition.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedPosi);
				}
			}
			// A queued play starts track 0 when the player is preparing, or when it is paused on a
			// different playlist; the flag is cleared either way.
			if (pendingPlayback && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing()) {
					playTrack(0);
				} else if (audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				pendingPlayback = false;
			}
		}
	}

	private void savePlaylistState() {
		Intent saveIntent = new Intent("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.action.SAVE", null, Podcast4543.this, Podcast4543_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist reaches the manager through its static setter, which must happen before the
		// save intent is handled.
		Podcast4543_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Carries the player's current track into a new playlist before handing it to the player. When
	 * the old playlist does not match, the player must hold an equal list or it is left untouched;
	 * the old index is kept if it points at the playing item, otherwise the playing item is
	 * searched in the new list by item and then by URL. Example: the playing URL sits at position
	 * 5 in the new list, so index 5 becomes current.
	 */
	private void setPlaylistState(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.initialize();
			if (!oldPlaylist.matches(playlist)) {
				if (!oldPlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int trackIndex = oldPlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem playingTrack = audioService.getCurrentItem();
					if (playingTrack != null) {
						trackIndex = newPlaylist.indexOf(playingTrack);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUrl(playingTrack.url);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The player's state is copied so rows show the right indicator.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}

	/**
	 * Sets a fresh playlist built with the same settings as onCreate as the manager's current one,
	 * passes the resource array ids and file name in the intent, and asks for a save after
	 * expanding. The spinner starts here; PLAYLIST_EXPANDED or an ERROR broadcast stops it.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast4543_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storeKey = "Podcast4543/podcast_playlist_252893_137436_4543";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.playOrder = getPlayOrderMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClass = "com.mivorio.dev137436.app252893.Podcast4543_Episode";
		Podcast4543_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast4543_track_files);
		expandIntent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast4543_track_titles);
		expandIntent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast4543_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast4543_track_types);
		expandIntent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev137436.app252893.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

}
