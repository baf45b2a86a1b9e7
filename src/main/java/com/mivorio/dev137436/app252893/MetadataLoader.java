package com.mivorio.dev137436.app252893;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Integer, TrackInfo> implements TrackInfoLoader
{
	private MetadataListener listener = null;

	public MetadataLoader(MetadataListener ml) {
		super();
		listener = ml;
	}

	private static TrackInfo extractMetadata(AssetFileDescriptor... input)
	{
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		// A null first descriptor, or any failure while reading, yields TrackInfo.empty() instead
		// of null.
		if (input[0] != null)
		{
			try
			{
				// Prepare the Metadata retriever and use the AssetFileDescriptor object
				// passed in the async task
				AssetFileDescriptor afd = input[0];
				// Offset and length are needed because an asset descriptor can point into a larger
				// packed file.
				mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// Load meta data values into the Track Info object which we'll return
				return new TrackInfo.Builder()
						.setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
						.setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
								mmr.extractMetadata(
								MediaMetadataRetriever.METADATA_KEY_ARTIST) :
								mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
						.setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
						.setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
						.setDuration(mmr.extractMetadata(
								MediaMetadataRetriever.METADATA_KEY_DURATION))
						.setGenre(mmr.extractMetadata(
								MediaMetadataRetriever.METADATA_KEY_GENRE))
						.build();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
			finally
			{
				// Runs on both success and failure, so the retriever is released even after an
				// early return.
				try {
					mmr.release();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
		return TrackInfo.empty();
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... input)
	{
		return extractMetadata(input);
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener ensures a late result is never delivered after cancellation.
		listener = null;
	}

	// called by AsyncTask when doInBackground returns
	@Override
	protected void onPostExecute(TrackInfo trackData)
	{
		// if we were cancelled or listener was never set then we can ignore the result
		if (! isCancelled() && listener != null) {
			// trackData is never null here, since extractMetadata returns an empty TrackInfo on
			// failure.
			listener.onMetadataLoaded(trackData);
		}
	}
}
