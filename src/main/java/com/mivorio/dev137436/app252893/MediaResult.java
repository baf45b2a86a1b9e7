package com.mivorio.dev137436.app252893;

/**
 * A station's status as its Shoutcast server reports it.
 */
public final class MediaResult
{
	/**
	 * One instance is shared by every empty() call, so callers must not change its public fields.
	 */
	private static final MediaResult EMPTY = new MediaResult();

	/** Nonzero when the station is on air. */
	public int onlineStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Starts as empty text, so an unset description reads as "" rather than null.
	 */
	String description = "";

	public static MediaResult empty() {
		return EMPTY;
	}

	/** What is playing now; never null. */
	public String getDescription() {
		return description;
	}
}
