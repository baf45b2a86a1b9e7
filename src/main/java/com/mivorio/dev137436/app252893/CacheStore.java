package com.mivorio.dev137436.app252893;

public interface CacheStore
{
	/**
	 * The Cache Item implementation should invoke this callback to notify the cache
	 * that the contents under any particular key have changed.
	 */
	interface CacheListener {
		/**
		 * policy describes how the changed entry is cached, letting the store treat it
		 * accordingly.
		 */
		void onEntryChanged(String key, CacheItem.CachePolicy policy);
	}

	/** Get the directory path of the cache location */
	String getDirectory();

	/** Get the item stored into the cache at the specified key. Returns null if nothing is currently stored at that key. */
	CacheItem get(String key);

	/** Remove any item from the cache which is stored at the specified key. */
	boolean removeEntry(String key);

	/** Returns true if the cache has an item at the specified key. */
	boolean hasKey(String key);

	/** The Cache Item implementation should invoke this method to notify the cache
	 * of a new item of data */
	void putItem(String cacheKey, CacheItem.CachePolicy policy);

	/** Get the data URL associated with the specified key. */
	String getUrl(String cacheKey);

	/** Get the local file path associated with the specified item's stored data. */
	String getFilePath(String cacheKey);

	/**
	 * Simple typed values share the key space with cache items.
	 */
	String getString(String key);
	void putString(String key, String val);

	void putBoolean(String key, boolean val);

	int getInt(String key);
	void putInt(String key, int val);
	/**
	 * Like putInt, but also records the cache policy for the entry.
	 */
	void putIntWithPolicy(String pathParent, int val, CacheItem.CachePolicy policy);

	/**
	 * Lets callers read how an existing entry is cached before deciding to refresh or remove it.
	 */
	CacheItem.CachePolicy getPolicy(String key);

	/**
	 * Only one listener is kept by this contract; setting a new one replaces the old.
	 */
	void setListener(CacheListener listen);

}
