package com.mivorio.dev137436.app252893;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds: stored as "yyyy-MM-dd HH:mm:ss" in UTC, which sorts and compares as text.
 */
public final class DateUtils2
{
	private static final String STORED = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Tried in order, and the first match wins. parse(String) ignores trailing text, so each
	 * pattern must come after longer ones that share its start, which is why the bare date comes
	 * last.
	 */
	private static final String[] FORMATS = {
			STORED,
			"EEE, dd MMM yyyy HH:mm:ss Z",
			"EEE, dd MMM yyyy HH:mm:ss zzz",
			"EEE, dd MMM yyyy HH:mm Z",
			"dd MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd",
	};

	private static SimpleDateFormat format(String pattern) {
		// A new formatter on every call, since SimpleDateFormat is not thread-safe. Locale.US
		// makes day and month names parse in English on any device.
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		// Output is always UTC, so stored strings sort as text. Input that carries a zone keeps
		// its own offset.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Out-of-range fields such as month 13 fail instead of rolling over.
		f.setLenient(false);
		return f;
	}

	/** Parses a stored, RFC 822 or ISO 8601 date; null when it is none of them. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		for (String pattern : FORMATS) {
			try {
				return format(pattern).parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	public static String toDateString(Date date) {
		// For example, epoch 0 gives "1970-01-01 00:00:00".
		return format(STORED).format(date);
	}

	public static String getCurrentDateString() {
		return toDateString(new Date());
	}

	/** A publication date as shown to the reader, relative to now ("5 minutes ago"). */
	public static String formatPubDate(Date pubDate, Date now) {
		return android.text.format.DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
				android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
