/*
 * Holds cache entries keyed by URL, each a CacheItem. The setters create an entry on first use,
 * while the getters never do and give defaults for absent keys (null path, -1 position, NONE
 * policy). Only a policy change reaches the listener. The Parcel form, a count followed by five
 * fields per entry, is what the loader and saver services store in a file.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by URL, with downloaded files in the app's storage. It travels whole
 * in intents, so it is Parcelable.
 */
public final class AudioCacheMap implements CacheStore, Parcelable
{
	static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

	private final Map<String, CacheItem> entries = new HashMap<>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create: every setter goes through here, so writing any field of an unknown key adds
	 * an entry with CacheItem's defaults.
	 */
	private CacheItem entry(String key) {
		CacheItem item = entries.get(key);
		if (item == null) {
			item = CacheItem.empty();
			entries.put(key, item);
		}
		return item;
	}

	@Override
	public String getDirectory() {
		Context context = MivorioApplication.getAppContext();
		File base = context.getExternalFilesDir(null);
		// Falls back to internal storage when getExternalFilesDir returns null, as it does while
		// external storage is unavailable.
		return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
	}

	@Override
	public CacheItem get(String key) {
		return entries.get(key);
	}

	@Override
	public boolean removeEntry(String key) {
		return entries.remove(key) != null;
	}

	@Override
	public boolean hasKey(String key) {
		return entries.containsKey(key);
	}

	@Override
	public void putItem(String cacheKey, CacheItem.CachePolicy policy) {
		entry(cacheKey).policy = policy;
		// Only a policy change notifies; putString, putBoolean and putInt change the entry
		// silently.
		if (listener != null) {
			listener.onEntryChanged(cacheKey, policy);
		}
	}

	/** The local file that a URL downloads to. */
	@Override
	public String getUrl(String cacheKey) {
		// The name is the key's hashCode in hex, an underscore, then the file name URLUtil guesses
		// from the key. A key whose hashCode is 255 gives a name starting "ff_".
		return new File(getDirectory(), Integer.toHexString(cacheKey.hashCode()) + "_" + URLUtil.guessFileName(cacheKey, null, null)).getPath();
	}

	@Override
	public String getFilePath(String cacheKey) {
		return getUrl(cacheKey);
	}

	@Override
	public String getString(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item.path : null;
	}

	@Override
	public void putString(String key, String val) {
		entry(key).path = val;
	}

	@Override
	public void putBoolean(String key, boolean val) {
		entry(key).expired = val;
	}

	@Override
	public int getInt(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item.position : -1;
	}

	@Override
	public void putInt(String key, int val) {
		entry(key).position = val;
	}

	@Override
	public void putIntWithPolicy(String key, int val, CacheItem.CachePolicy policy) {
		// The position is stored before putItem, so a listener called from there already sees it.
		putInt(key, val);
		putItem(key, policy);
	}

	@Override
	public CacheItem.CachePolicy getPolicy(String key) {
		CacheItem item = entries.get(key);
		return item != null ? item.policy : CacheItem.CachePolicy.NONE;
	}

	@Override
	public void setListener(CacheListener listen) {
		listener = listen;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each entry is written as key, path, position, expired as 1 or 0, then the policy's enum
		// name, and createFromParcel reads them back in this order.
		dest.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
			dest.writeString(e.getKey());
			dest.writeString(e.getValue().path);
			dest.writeInt(e.getValue().position);
			dest.writeInt(e.getValue().expired ? 1 : 0);
			dest.writeString(e.getValue().policy.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.position = in.readInt();
				item.expired = in.readInt() != 0;
				// valueOf throws on a name that is not a CachePolicy constant, and
				// AudioCacheLoader reports that as ERROR.
				item.policy = CacheItem.CachePolicy.valueOf(in.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
