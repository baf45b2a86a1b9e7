package com.mivorio.dev137436.app252893;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a station's status from its Shoutcast server's status page (/7.html): current
 * listeners, status, peak, maximum, unique listeners, bitrate and the song title.
 */
public final class StationStatusTask extends AsyncTask<String, Void, MediaResult> implements TrackInfoLoader
{
	public interface Callback {
		/** The station's status, or null when it could not be read. */
		void onResult(MediaResult result);
	}

	/** Hears a resolved stream and the status of a failed one, by its URL. */
	public interface PlaybackCallback {
		void onStreamResolved(MediaResult result);

		void onStatus(String msgId, int status);
	}

	private final Callback callback;

	public StationStatusTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Expects a comma-separated body such as "12,1,40,100,9,128,Artist - Song, live". That gives
	 * 12 current listeners, status 1, peak 40, maximum 100, 9 unique, bitrate 128 and the title
	 * "Artist - Song, live".
	 */
	static MediaResult parse(String page) {
		String body = page.replaceAll("(?s).*<body>", "").replaceAll("(?s)</body>.*", "").trim();
		// The limit of 7 keeps commas inside the title. Fewer than six numeric fields, or a
		// non-number, throws, and doInBackground turns that into null.
		String[] fields = body.split(",", 7);
		MediaResult result = new MediaResult();
		result.currentListeners = Integer.parseInt(fields[0].trim());
		result.onlineStatus = Integer.parseInt(fields[1].trim());
		result.peakListeners = Integer.parseInt(fields[2].trim());
		result.maxListeners = Integer.parseInt(fields[3].trim());
		result.uniqueListeners = Integer.parseInt(fields[4].trim());
		result.bitrate = Integer.parseInt(fields[5].trim());
		result.description = fields.length > 6 ? fields[6].trim() : "";
		return result;
	}

	@Override
	protected MediaResult doInBackground(String... urls) {
		Uri stream = Uri.parse(urls[0]);
		String statusUrl = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
		try {
			HttpURLConnection connection = HttpHelper.openConnection(statusUrl, "text/html", null, 15000, 15000);
			try (InputStream in = connection.getInputStream()) {
				// ISO-8859-1 maps every byte to one char, so any response decodes without error.
				return parse(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(MediaResult result) {
		// Null on any failure, so callbacks must handle it.
		callback.onResult(result);
	}
}
