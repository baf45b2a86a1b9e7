/*
 * Opens HTTP connections that turn error statuses into exceptions, checks a reply's content type
 * against a list, and streams a reply body into a file. openConnection comes first; its connection
 * is then handed to hasUnacceptableContentType or downloadToFile, and downloadToFile disconnects
 * it whatever the outcome. Downloads go to a ".part" file beside the target and are renamed only
 * once the body has been read to its end, so an interrupted or stopped download leaves no target
 * file behind.
 */
package com.mivorio.dev137436.app252893;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP requests and downloads.
 */
public final class HttpHelper
{
	/** Hears a download's progress; onProgress returns true to stop it. */
	public interface ProgressListener {
		boolean onProgress(long progressBytes);
		void addTotalBytes(long bytes);
	}

	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// getResponseCode sends the request; any status of 400 or more disconnects and throws, so
		// a 404 reaches the caller as an IOException naming the code and URL, while lower codes
		// return the open connection.
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/** Whether the reply's content type starts with one of the given types. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		if (type != null) {
			for (String mimeType : mimeTypes) {
				// Only the reply's type is lowercased, so "Text/HTML; charset=utf-8" matches the
				// entry "text/html" by prefix; a reply without a content type never matches.
				if (type.toLowerCase().startsWith(mimeType)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the reply to a file; returns false when the listener stopped it. The file exists only
	 * when the whole reply was written.
	 */
	public static boolean downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		File partial = new File(file.getPath() + ".part");
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
			// The length is -1 when the server sends none, and then addTotalBytes is skipped and
			// only running counts are reported.
			long total = connection.getContentLengthLong();
			if (listener != null && total > 0) {
				listener.addTotalBytes(total);
			}
			byte[] buffer = new byte[8192];
			long done = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				if (listener != null && listener.onProgress(done)) {
					// Returning here runs the finally block with complete still false, so the
					// partial file is deleted and the target is left untouched.
					return false;
				}
			}
			complete = true;
		} finally {
			connection.disconnect();
			if (complete) {
				// A failed rename throws only after the partial file is removed, so the caller
				// never finds a half-written file under either name.
				if (!partial.renameTo(file)) {
					partial.delete();
					throw new IOException("Cannot write " + file);
				}
			} else {
				partial.delete();
			}
		}
		return true;
	}
}
