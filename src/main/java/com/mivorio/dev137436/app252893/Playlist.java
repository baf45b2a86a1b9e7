/*
 * Holds a feed's tracks with a current position and steps through them by play order and repeat
 * mode. PlaylistExpander gathers tracks, either straight from resource arrays or by fetching
 * PLS/M3U station lists and podcast RSS feeds over HTTP, and build turns what it gathered into a
 * Playlist. PlaylistLoader writes a list's fields and tracks as JSON to a private app file and
 * reads them back; load must succeed before toPlaylist, which reads the parsed JSON. Play order,
 * repeat mode, playback state and current index are not written, so a reloaded list starts with
 * the defaults.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The shared list of tracks that a screen shows and the audio service plays.
 */
public final class Playlist
{
	public enum PlayOrder { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ExpandMode { AUTOMATIC, MANUAL }
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** Track types of the resource arrays; "playlist" (.pls or .m3u) and "podcast" need fetching. */
	static final String TYPE_STREAM = "stream", TYPE_FILE = "file", TYPE_ASSET = "asset",
			TYPE_PLAYLIST = "playlist", TYPE_PODCAST = "podcast";

	/**
	 * One generator, shared by every list, draws the shuffle picks.
	 */
	private static final Random random = new Random();

	/** The feed's key, as "Owner/name". */
	public String id;
	/** The part of the id before '/', naming the screen that owns the list. */
	public String classNameKey = "";
	/** The activity that shows one item of the list. */
	public String className;
	public String title;
	public long timestamp;
	public String author;
	public String description;
	public String sourceUrl;
	/** Asset folder of the items; empty for none. */
	public String folder = "";
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex keeps it at -1 or inside the list.
	 */
	private int currentIndex = -1;

	private Playlist(String id) {
		this.id = id;
		if (id != null) {
			// "Radio/news" gives "Radio"; an id without '/' is its own key, and a null id leaves
			// the key empty.
			classNameKey = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
		}
	}

	/** One-time set-up; nothing is shared between lists, so there is nothing to prepare. */
	public static void initialize() {
	}

	/** Whether any track of the arrays must be fetched before it can be listed. */
	public static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesArrayId);
		String[] files = res.getStringArray(filesArrayId);
		// Stops at the shorter array, so a type with no matching file entry is ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (types[i].equals(TYPE_PLAYLIST) || types[i].equals(TYPE_PODCAST)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An index out of range clears the selection instead of keeping the old one.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		// -1 never counts as current, even while no track is selected.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matching is by AudioItem's isSameItem; the first match wins.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string comparison of URLs; the first match wins.
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** The same feed. */
	public boolean isSameAs(Playlist other) {
		// Two lists whose ids are both null are not the same feed.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same feed with the same tracks. */
	public boolean matches(Playlist other) {
		if (!isSameAs(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Order counts: the same URLs in another order do not match.
			if (!items.get(i).url.equals(other.items.get(i).url)) {
				return false;
			}
		}
		return true;
	}

	/** Steps back; at the start it wraps when all tracks repeat. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With three tracks and track 0 current, ALL_TRACKS wraps to 2 while other modes stay on 0
		// and still return true; from -1 the same rule applies.
		int index = currentIndex - 1;
		if (index < 0) {
			index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Steps forward by the play order; a track that repeats stays when it ends by itself, and the
	 * end of the list wraps only when all tracks repeat. False when there is no next track.
	 */
	public boolean next(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		// An automatic advance under ONE_TRACK keeps the current track; a manual next moves on as
		// usual.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int index;
		// Redraws until the pick differs from the current track; a one-track list takes the
		// sequential branch, because a redraw there could only ever repeat index 0.
		if (playOrder == PlayOrder.SHUFFLE && items.size() > 1) {
			do {
				index = random.nextInt(items.size());
			} while (index == currentIndex);
		} else {
			// From -1 this starts at 0; with three tracks and track 2 current it reaches 3, which
			// returns false unless ALL_TRACKS wraps it to 0.
			index = currentIndex + 1;
			if (index >= items.size()) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				index = 0;
			}
		}
		currentIndex = index;
		return true;
	}

	/** Builds a list, from resource arrays or by fetching the stations and feeds that they name. */
	public static final class PlaylistExpander
	{
		public String storeKey;
		public String title;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String itemClass;
		public long timestamp;
		public String author;
		public String description;
		public String sourceUrl;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile so a thread polling the flags, or calling cancel, sees changes made by the
		 * thread running expand.
		 */
		private volatile boolean expanding, completed, cancelled, failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			storeKey = id;
			this.title = title;
		}

		private static AudioItem item(String url, String title, String description, AudioItem.Source source) {
			AudioItem item = new AudioItem(url, title, source);
			item.description = description;
			return item;
		}

		private static AudioItem.Source sourceOf(String type) {
			// Any type other than asset or file, unknown ones included, becomes a stream.
			return type.equals(TYPE_ASSET) ? AudioItem.Source.ASSET
					: type.equals(TYPE_FILE) ? AudioItem.Source.FILE : AudioItem.Source.STREAM;
		}

		/** Lists the arrays' tracks as they are. */
		public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int trackTypesArrayId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesArrayId);
			String[] titles = res.getStringArray(titlesArrayId);
			String[] descriptions = res.getStringArray(descriptionsArrayId);
			String[] types = res.getStringArray(trackTypesArrayId);
			// The loop follows files, so the titles, descriptions and types arrays must be at
			// least as long or it throws.
			for (int i = 0; i < files.length; i++) {
				items.add(item(files[i], titles[i], descriptions[i], sourceOf(types[i])));
			}
			return this;
		}

		/** Lists the tracks, fetching the stations of each playlist and the episodes of each feed. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			expanding = true;
			try {
				// A cancel takes effect between tracks, and completed then stays false.
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (trackTypes[i].equals(TYPE_PLAYLIST)) {
						expandStations(files[i], titles[i], descriptions[i]);
					} else if (trackTypes[i].equals(TYPE_PODCAST)) {
						expandFeed(files[i]);
					} else {
						items.add(item(files[i], titles[i], descriptions[i], sourceOf(trackTypes[i])));
					}
				}
				completed = !cancelled;
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			} finally {
				expanding = false;
			}
			return this;
		}

		/** A .pls or .m3u playlist: one stream an entry. */
		private void expandStations(String url, String title, String description) throws IOException {
			HttpURLConnection connection = HttpHelper.openConnection(url, null, null, 30000, 60000);
			List<String> urls = new ArrayList<>();
			List<String> titles = new ArrayList<>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String pendingTitle = null;
				for (String line; (line = in.readLine()) != null; ) {
					line = line.trim();
					if (line.matches("(?i)file\\d+=.*")) {
						urls.add(line.substring(line.indexOf('=') + 1));
						titles.add(null);
					} else if (line.matches("(?i)title\\d+=.*") && !titles.isEmpty()) {
						titles.set(titles.size() - 1, line.substring(line.indexOf('=') + 1));
					} else if (line.startsWith("#EXTINF:")) {
						// M3U: "#EXTINF:-1,Station" keeps "Station" as the title for the next URL
						// line.
						pendingTitle = line.contains(",") ? line.substring(line.indexOf(',') + 1) : null;
					} else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
						urls.add(line);
						titles.add(pendingTitle);
						pendingTitle = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			for (int i = 0; i < urls.size(); i++) {
				// A missing or empty station title falls back to the playlist entry's title.
				String name = titles.get(i) != null && !titles.get(i).isEmpty() ? titles.get(i) : title;
				items.add(item(urls.get(i), name, description, AudioItem.Source.STREAM));
			}
		}

		/** A podcast feed: one file an episode with an enclosure. */
		private void expandFeed(String url) throws Exception {
			HttpURLConnection connection = HttpHelper.openConnection(url, null, null, 30000, 60000);
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser p = Xml.newPullParser();
				p.setInput(in, null);
				AudioItem episode = null;
				for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = p.next()) {
					if (event == XmlPullParser.START_TAG) {
						// Joins a prefix to the name, giving forms such as "itunes:duration".
						String name = p.getPrefix() != null ? p.getPrefix() + ":" + p.getName() : p.getName();
						if (name.equals("item")) {
							// Tags before the first item belong to the channel; each item starts a
							// fresh episode.
							episode = new AudioItem("", "", AudioItem.Source.FILE);
						} else if (episode == null) {
							// The channel title fills the list title only when none was given.
							if (name.equals("title") && title == null) title = p.nextText().trim();
						} else if (name.equals("enclosure")) {
							// A missing url attribute gives null, and the episode is then dropped
							// when its item ends.
							episode.url = p.getAttributeValue(null, "url");
						} else if (name.equals("title")) {
							episode.title = p.nextText().trim();
						} else if (name.equals("description")) {
							episode.description = p.nextText().trim();
						} else if (name.equals("pubDate")) {
							episode.date = p.nextText().trim();
						} else if (name.equals("itunes:duration")) {
							episode.duration = seconds(p.nextText().trim());
						}
					} else if (event == XmlPullParser.END_TAG && p.getName().equals("item") && episode != null) {
						if (episode.url != null && !episode.url.isEmpty()) {
							items.add(episode);
						}
						episode = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** "ss", "mm:ss" or "hh:mm:ss" as seconds. */
		static int seconds(String text) {
			// "1:02:03" gives ((1 * 60) + 2) * 60 + 3 = 3723, and "45" gives 45; an empty text or
			// any part that is not a number gives 0.
			int total = 0;
			try {
				for (String part : text.split(":")) {
					total = total * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return total;
		}

		/** The list, or null when an expansion failed. */
		public Playlist build() {
			// A cancelled expansion is not a failure, so it still builds with the tracks gathered
			// so far.
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(storeKey);
			playlist.title = title;
			playlist.className = itemClass;
			playlist.playOrder = playOrder;
			playlist.repeatMode = repeatMode;
			// A timestamp of 0 means none was set, so the build time is used.
			playlist.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();
			playlist.author = author;
			playlist.description = description;
			playlist.sourceUrl = sourceUrl;
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isExpanding() {
			return expanding;
		}

		public boolean isCompleted() {
			return completed;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/** Saves a list to a private JSON file and reads it back, with the list's own time stamp. */
	public static final class PlaylistLoader
	{
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED }

		/**
		 * volatile so a state written by another thread, such as CANCELLED, is seen here.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded list was built. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			try {
				JSONObject root = new JSONObject();
				// A null field is left out of the JSON, and toPlaylist reads a missing key back as
				// null.
				root.put("id", playlist.id).put("title", playlist.title).put("timestamp", playlist.timestamp)
						.put("author", playlist.author).put("description", playlist.description)
						.put("sourceUrl", playlist.sourceUrl).put("folder", playlist.folder)
						.put("className", playlist.className);
				JSONArray list = new JSONArray();
				for (AudioItem item : playlist.items) {
					list.put(new JSONObject().put("url", item.url).put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("description", item.description)
							.put("date", item.date).put("duration", item.duration).put("source", item.source.name()));
				}
				root.put("items", list);
				// MODE_PRIVATE replaces any earlier file of the same name.
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(root.toString().getBytes(StandardCharsets.UTF_8));
				}
				// A state set to CANCELLED while saving is kept instead of being overwritten with
				// SAVED.
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.SAVED;
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			try (InputStream in = context.openFileInput(filename)) {
				json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				// A file without a timestamp throws JSONException, which reaches the caller as an
				// IOException.
				timestamp = json.getLong("timestamp");
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.LOADED;
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public Playlist toPlaylist(Context context) {
			// json is set only by a successful load, so toPlaylist must follow one.
			Playlist result = new Playlist(json.optString("id", null));
			result.title = json.optString("title", null);
			result.timestamp = timestamp;
			result.author = json.optString("author", null);
			result.description = json.optString("description", null);
			result.sourceUrl = json.optString("sourceUrl", null);
			result.folder = json.optString("folder", "");
			result.className = json.optString("className", null);
			JSONArray list = json.optJSONArray("items");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject o = list.optJSONObject(i);
				// The source is stored by its enum name; a missing or unknown name makes valueOf
				// throw.
				AudioItem item = new AudioItem(o.optString("url"), o.optString("title", null), AudioItem.Source.valueOf(o.optString("source")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				item.description = o.optString("description", null);
				item.date = o.optString("date", null);
				// A missing duration reads as 0.
				item.duration = o.optInt("duration");
				result.items.add(item);
			}
			return result;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** Whether a save has finished; a loaded list is not yet complete until it is handed on. */
		public boolean isComplete() {
			// Only a finished save counts, never a load.
			return state == LoaderState.SAVED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
