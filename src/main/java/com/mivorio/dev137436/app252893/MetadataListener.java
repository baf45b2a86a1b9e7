package com.mivorio.dev137436.app252893;

/**
 * Hears the tags of a track once they are read.
 */
public interface MetadataListener
{
	/**
	 * info holds the tags read for one track.
	 */
	void onMetadataLoaded(TrackInfo info);
}
