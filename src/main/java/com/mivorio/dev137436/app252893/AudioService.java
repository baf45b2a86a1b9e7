/*
 * Plays one playlist track at a time through a MediaPlayer that is rebuilt for each track. Start
 * intents carry an action and optional extras. play() releases the old player, prefers a
 * downloaded copy over the network, and prepares asynchronously; onPrepared then seeks and starts
 * once audio focus is granted. Every state change is mirrored into the playlist and broadcast as
 * STATE_CHANGED, and while playing a ticker broadcasts the position each second. Completion moves
 * through the playlist or stops, and errors stop the player and broadcast ERROR.
 */
package com.mivorio.dev137436.app252893;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * The one audio player that every audio screen drives: started with the play, pause, stop,
 * previous and next actions, bound for its state, and heard through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PKG = "com.mivorio.dev137436.app252893.";
	private static final String ACTION = PKG + "audio.action.";

	/** Which kind of screen owns the playlist (2 podcast, 3 radio). */
	public int playerType;
	/**
	 * -1 until the first play, then the index last passed to play().
	 */
	public int trackIndex = -1;
	public PlaybackState playbackState = PlaybackState.Stopped;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean prepared;
	private boolean playingCached;
	/**
	 * True by default, so by default a finished track moves on to the next one.
	 */
	private boolean autoStart = true;
	/**
	 * Milliseconds to seek to once the player is prepared; play() overwrites it with its own start
	 * position.
	 */
	private int pendingSeek;
	private AudioFocusHelper focusHelper;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (playbackState == PlaybackState.Playing) {
				Intent intent = broadcast("POSITION_CHANGED");
				intent.putExtra(PKG + "extra.FILE", currentItem.url);
				intent.putExtra(PKG + "extra.SEEK_POSITION", getPosition());
				sendBroadcast(intent);
				// The ticker posts itself again only while Playing, so any other state ends the
				// chain at the next tick.
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			if (intent.hasExtra(PKG + "extra.PLAYER_TYPE")) {
				playerType = intent.getIntExtra(PKG + "extra.PLAYER_TYPE", playerType);
			}
			if (action.equals(getPlayAction())) {
				// Without TRACK_INDEX, the playlist's current index is used, and Math.max below
				// turns a -1 there into 0.
				int index = intent.getIntExtra(PKG + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				int seek = intent.getIntExtra(PKG + "extra.SEEK_TO", 0);
				// A paused track resumes in place only when the index and the item at that index
				// still match what the player holds. Otherwise the track restarts from SEEK_TO.
				if (isPaused() && index == trackIndex && playlist != null && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
					resume();
				} else {
					play(Math.max(index, 0), seek);
				}
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getPreviousAction())) {
				if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex(), 0);
			} else if (action.equals(getNextAction())) {
				if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) play(playlist.getCurrentIndex(), 0);
			}
		}
		// Not sticky: after the system kills the service, it is not recreated unless new start
		// intents are pending.
		return START_NOT_STICKY;
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(PKG + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}

	private void setState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(PKG + "extra.STATE", state.name());
		intent.putExtra(PKG + "extra.PLAYER_TYPE", playerType);
		intent.putExtra(PKG + "extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	private void play(int index, int seekTo) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// Releasing first stops the ticker and clears prepared, so the old player's position is
		// never reported for the new track.
		releasePlayer();
		playlist.setCurrentIndex(index);
		trackIndex = index;
		currentItem = item;
		pendingSeek = seekTo;
		// A downloaded copy plays in place of the network.
		File cached = new File(new AudioCacheMap().getFilePath(item.url));
		// A live stream never uses the cache. Any other source plays the downloaded file when it
		// exists at the path AudioCacheMap derives from the URL.
		playingCached = !item.source.isLiveStream() && cached.exists();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		Intent changed = broadcast("TRACK_CHANGED");
		changed.putExtra(PKG + "extra.TRACK_INDEX", index);
		sendBroadcast(changed);
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(PKG + "extra.NOW_PLAYING_TEXT", getTitle());
		sendBroadcast(text);
		try {
			player.setDataSource(playingCached ? cached.getPath() : item.url);
			// Preparing is broadcast only after setDataSource succeeds. A failure there goes
			// straight to error(), which stops and reports.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			error(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (pendingSeek > 0) {
			mp.seekTo(pendingSeek);
		}
		// resume() starts only if focus is granted. When it is refused, the player stays prepared
		// and the state stays Preparing.
		resume();
	}

	private void resume() {
		if (player != null && prepared && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			player.start();
			setState(PlaybackState.Playing);
			// Removing the ticker before posting it keeps a single chain when resume runs more
			// than once.
			handler.removeCallbacks(positionTicker);
			handler.post(positionTicker);
		}
	}

	private void pause() {
		if (player != null && prepared && player.isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void stop() {
		releasePlayer();
		// The guard keeps an already stopped service from sending a second STATE_CHANGED.
		if (playbackState != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void error(String message) {
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra(PKG + "extra.ERROR_MESSAGE", message != null ? message : getString(R.string.unable_to_play));
		sendBroadcast(intent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The next track starts by itself only when asked to, or when tracks repeat.
		boolean advance = autoStart || (playlist != null && playlist.repeatMode != Playlist.RepeatMode.OFF);
		// When next declines to move, the service stops instead.
		if (advance && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex(), 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error(getString(R.string.unable_to_play));
		// Returning true tells MediaPlayer that the error is handled, so onCompletion is not
		// called as well.
		return true;
	}

	@Override
	public void onFocusGained() {
		if (player != null && prepared) {
			// Restores full volume after ducking. A pause caused by a full loss of focus is not
			// undone here.
			player.setVolume(1f, 1f);
		}
	}

	@Override
	public void onFocusLost(boolean canDuck) {
		if (canDuck) {
			// Ducking lowers both channels to 20% volume. A loss that does not allow ducking
			// pauses instead.
			if (player != null && prepared) player.setVolume(0.2f, 0.2f);
		} else {
			pause();
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes a list; a list without a current track gets the one that is playing, when it holds it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = playbackState;
			int playing = currentItem != null ? playlist.indexOf(currentItem) : -1;
			// Only a list with no current track adopts the playing one. If the list holds the
			// current item at index 3 and has index -1, both its index and trackIndex become 3.
			if (playlist.getCurrentIndex() == -1 && playing != -1) {
				trackIndex = playing;
				playlist.setCurrentIndex(playing);
			}
		}
	}

	public int getPlayerType() {
		return playerType;
	}

	/** Whether the next track starts by itself when one ends. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return playbackState == PlaybackState.Preparing;
	}

	/** Nothing playing or prepared. */
	public boolean isIdle() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean hasTrack() {
		return player != null && currentItem != null;
	}

	public boolean isPlayingCached() {
		return hasTrack() && playingCached;
	}

	public boolean isPlayingStreamed() {
		return hasTrack() && !playingCached;
	}

	/** Playing or paused from the network. */
	public boolean isStreaming() {
		// Unlike isPlayingStreamed, this is false while preparing.
		return (isPlaying() || isPaused()) && !playingCached;
	}

	/** The track in the player; an empty item before the first one. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	/** The now-playing title, or the no-track text. */
	public String getTitle() {
		return currentItem != null && currentItem.title != null && !currentItem.title.isEmpty()
				? currentItem.title : getString(R.string.no_track);
	}

	/** In ms; -1 when nothing is prepared. */
	public int getPosition() {
		// -1 also covers the time between play() and onPrepared.
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return player != null && prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (player != null && prepared) {
			player.seekTo(ms);
		} else {
			// The value is kept until onPrepared applies it, unless a later play() replaces it
			// with its own start position.
			pendingSeek = ms;
		}
	}

	public String getPlayAction() {
		// onStartCommand compares each intent's action against these full names, such as the
		// package prefix plus "audio.action.PLAY".
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}
}
