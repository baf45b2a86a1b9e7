/*
 * Reads the title, artist, album and year tags of the audio at urls[0] on a background thread and
 * passes the result to the listener on the main thread through onPostExecute. Any RuntimeException
 * from the retriever yields a TrackInfo with all fields null instead of an exception. AsyncTask's
 * own cancel satisfies TrackInfoLoader.
 */
package com.mivorio.dev137436.app252893;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader
{
	private final MetadataListener listener;

	public StreamInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo.Builder()
					.setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
					.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.build();
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			try {
				mmr.release();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onMetadataLoaded(info);
	}
}
