/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome by broadcast. A load reads a saved playlist file through Playlist.PlaylistLoader and
 * keeps it in the static currentPlaylist. An expand builds a new playlist from the current one
 * plus four string-array resources, and can then save it. A save writes the current playlist to a
 * file. Each step records a PlaylistStatus both in the status field and in private shared
 * preferences, so other components can check progress through the static readStatus helpers
 * without binding. A cancel request is caught in onStartCommand, before it is queued, and it flags
 * the running loader and expander.
 */
package com.mivorio.dev137436.app252893;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast4543_PlaylistManager extends IntentService {

	/**
	 * Intent extra keys shared by requests and result broadcasts; the filename is read by load,
	 * expand and save and is echoed back in their broadcasts.
	 */
	public final static String EXTRA_FILENAME = "com.mivorio.dev137436.app252893.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app252893.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app252893.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app252893.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app252893.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app252893.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app252893.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev137436.app252893.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app252893.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Actions routed by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.action.SAVE";

	/**
	 * Result broadcasts go out with CATEGORY_DEFAULT. Load success and load failure use separate
	 * actions, while cancellations and the failures reported through broadcastError share the
	 * ERROR action with an EXTRA_STATUS extra.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_REQUEST_ERROR_BROADCAST_ACTION = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager.broadcast.ERROR";

	/**
	 * The status is stored under STATUS_PREFNAME in this private preferences file as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app252893.Podcast4543.PlaylistManager";
	private static final String STATUS_PREFNAME = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance; EXPAND and SAVE read it, and other
	 * classes reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Podcast4543_PlaylistManager() {
		super("Podcast4543_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when it is fresh. A file older than maxAgeInMillisecs, or
	 * timestamped in the future, yields null with status STALE, and a maxAgeInMillisecs of zero or
	 * less turns the age check off. Example: with a maximum of 86 400 000 and a timestamp 90 000
	 * 000 ms before now, the age exceeds the limit, so the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before loading, so the time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isComplete())) {
					final long ageInMillisecs = now - loader.timestamp;
					if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so callers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads whatever status the service last stored, so it works from any context whether or not
	 * the service is running; it returns UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFNAME)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFNAME, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with that filename. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// all done, broadcast message
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// This return skips the error path below, which every other route through the
				// method reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field and persists the name with commit, which writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFNAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes into EXTRA_STATUS and tells the receiver which step failed; the
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_REQUEST_ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING and EXPANDING count as busy here; SAVING does not.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a write in progress is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isCompleted())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one request per call on the IntentService worker thread. Requests queue, so within
	 * this service a load, an expand and a save never run at the same time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isLoadingOrExpanding reports
				// busy from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				// Load the playlist stored in the file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86 400 000 ms, one day; passing zero or a negative
				// value skips the age check.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // default is one day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// A cancel, whether from the flag, the loader or the expander, turns the
					// outcome into CANCELLED_LOADING even when a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// all done, broadcast message
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist replaces the shared current one before
								// receivers hear of it.
								Podcast4543_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// EXTRA_STATUS carries whatever loadPlaylist set, such as NOT_FOUND,
							// STALE or ERROR_LOADING; a stale playlist is not made current.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local variable so a setCurrentPlaylist call from another thread
				// cannot swap the source partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist playlist = null;
					boolean save = false;
					String playlistId = sourcePlaylist.id;
					// expand the current playlist using the resource arrays given in the intent
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is considered only when the filename is not empty. A null filename
					// still reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									// convert resources to strings
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// set up expander
									final Playlist.PlaylistExpander playlistExpander = expander;
									// Copying these fields lets the expanded playlist keep the
									// source's timestamp, author, description and source URL.
									playlistExpander.timestamp = sourcePlaylist.timestamp;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.sourceUrl = sourcePlaylist.sourceUrl;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancel wins even when expand
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// all done, broadcast message
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// request writes this version.
							Podcast4543_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// save to file if needed
						if (save) {
							// The save runs within the same request, after EXPANDED has been
							// broadcast, and moves the status on to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its checks pass; this earlier call covers
				// the time spent reading the request.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Cancel is handled here on the main thread because a cancel queued behind the running request
	 * would only be seen after that request finished. It sets the flag, marks the loader and
	 * expander, and stops the service. The intent is still passed to the superclass afterward.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
