package com.mivorio.dev137436.app252893;

import android.content.Context;

/**
 * One cache entry: the local path, a resume position, the downloaded flag and how it is cached.
 */
public final class CacheItem
{
	public enum CachePolicy {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED;

		/** The text of the status line. */
		public String getLabel(Context context) {
			// The label array needs one entry per constant in this order; a constant without a
			// label throws.
			return context.getResources().getStringArray(R.array.cache_policy_labels)[ordinal()];
		}
	}

	public String path = "";
	/**
	 * -1 means no saved position.
	 */
	public int position = -1;
	/** Set when the file has been downloaded, cleared when it is deleted. */
	public boolean expired;
	public CachePolicy policy = CachePolicy.NONE;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
