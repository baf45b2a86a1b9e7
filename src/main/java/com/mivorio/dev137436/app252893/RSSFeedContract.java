/*
 * Holds the provider authority and the content URIs for the channel and entry tables, both built
 * from that authority.
 */
package com.mivorio.dev137436.app252893;

import android.net.Uri;

/**
 * URIs of RSSFeedProvider's tables.
 */
public final class RSSFeedContract
{
	public static final String AUTHORITY = "com.mivorio.dev137436.app252893.provider.RSSFeed";

	public static final class ChannelUris {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
	}

	public static final class EntryUris {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
	}
}
