/*
 * Downloads one feed per request, parses it into rows and inserts each row into the entries table,
 * then can delete the channel's rows that the feed no longer lists. A FEED_STARTING broadcast goes
 * out before the fetch, and FEED_PROCESSED always follows, even on failure. Thumbnails are fetched
 * into the file path the provider reports for each inserted entry. The stopped flag, set when the
 * service is destroyed, ends the insert loop early.
 */
package com.mivorio.dev137436.app252893;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches an RSS 2.0 or Atom feed and writes its entries into RSSFeedProvider, telling the list
 * when it starts and when it is done.
 */
public class RssService extends IntentService
{
	static final String FEED_STARTING = "com.mivorio.dev137436.app252893.intent.action.FEED_STARTING";
	static final String FEED_PROCESSED = "com.mivorio.dev137436.app252893.intent.action.FEED_PROCESSED";

	/**
	 * Volatile since onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean stopped;

	public RssService() {
		super("RssService");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	private void broadcast(String action, String url, boolean starting) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		intent.putExtra("URL", url);
		intent.putExtra("STARTING", starting);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		// -1 when no channel is given; the value is written into every entry as channel_id.
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
		boolean removeOthers = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
		broadcast(FEED_STARTING, url, true);
		try {
			HttpURLConnection connection = HttpHelper.openConnection(url,
					"application/rss+xml, application/atom+xml, application/xml, text/xml", null, 30000, 60000);
			List<ContentValues> entries;
			// The connection is closed in finally even when parsing throws.
			try (InputStream in = connection.getInputStream()) {
				entries = parse(in, channelId, mediaSupport);
			} finally {
				connection.disconnect();
			}
			ContentResolver cr = getContentResolver();
			// Ids of the rows this run inserted, taken from the last path segment of each returned
			// URI and used by the delete below.
			List<String> seen = new ArrayList<>();
			for (ContentValues entry : entries) {
				if (stopped) {
					return;
				}
				// Read before the insert. parse sets thumb to an empty string for every entry, so
				// it is never null here.
				String thumb = entry.getAsString("thumb");
				Uri uri = cr.insert(RSSFeedContract.EntryUris.CONTENT_URI, entry);
				// A null URI means the provider returned no row; that entry gets no thumbnail and
				// its id is not added to the kept list.
				if (uri == null) {
					continue;
				}
				seen.add(uri.getLastPathSegment());
				if (!thumb.equals("")) {
					storeThumbnail(cr, uri, thumb);
				}
			}
			if (removeOthers && !stopped) {
				StringBuilder where = new StringBuilder("channel_id = ? AND _id NOT IN (");
				List<String> args = new ArrayList<>();
				args.add(Long.toString(channelId));
				for (int i = 0; i < seen.size(); i++) {
					where.append(i == 0 ? "?" : ",?");
				}
				args.addAll(seen);
				cr.delete(RSSFeedContract.EntryUris.CONTENT_URI, where.append(")").toString(), args.toArray(new String[0]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Sent in finally, so listeners always learn the run ended; the early return on stop
			// passes through here too.
			broadcast(FEED_PROCESSED, url, false);
		}
	}

	/** Downloads an entry's thumbnail to the file the provider gave it. */
	private static void storeThumbnail(ContentResolver cr, Uri entry, String thumbUrl) {
		// Downloads only when the entry has a non-empty _data path and no file exists there yet,
		// so each thumbnail is fetched once.
		try (Cursor c = cr.query(entry, new String[]{"_data"}, null, null, null)) {
			if (c != null && c.moveToFirst() && c.getString(0) != null && !c.getString(0).equals("")) {
				File file = new File(c.getString(0));
				if (!file.exists()) {
					HttpHelper.downloadToFile(HttpHelper.openConnection(thumbUrl, "image/*", null, 30000, 60000), file, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Html.fromHtml drops the tags and decodes entities, leaving plain text that is then trimmed.
	 */
	private static String text(String html) {
		return Html.fromHtml(html).toString().trim();
	}

	/** Reads the feed's items (RSS) or entries (Atom), newest form of each field. */
	static List<ContentValues> parse(InputStream in, long channelId, boolean mediaSupport) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(in, null);
		List<ContentValues> entries = new ArrayList<>();
		ContentValues v = null;
		boolean atom = false;
		// v is the entry being built and is null outside an item or entry, so tags in the channel
		// or feed header are skipped. Every key starts as an empty string, which the code after
		// the switch treats as unset.
		for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
			// The name is rebuilt with its prefix, for example content:encoded or media:thumbnail,
			// so the switch can match prefixed tags literally.
			String name = p.getPrefix() != null ? p.getPrefix() + ":" + p.getName() : p.getName();
			if (event == XmlPullParser.START_TAG) {
				if (name.equals("feed")) {
					// An Atom root changes how the author tag is read below.
					atom = true;
				} else if (name.equals("item") || name.equals("entry")) {
					v = new ContentValues();
					for (String key : new String[]{"title", "description", "summary", "content", "link", "pubdate",
							"updated", "author", "thumb", "media_link", "guid"}) {
						v.put(key, "");
					}
					v.put("channel_id", Long.valueOf(channelId));
				} else if (v != null) {
					String type = p.getAttributeValue(null, "type");
					String attrUrl = p.getAttributeValue(null, "url");
					// An image type sends an enclosure to thumb instead of media_link.
					boolean image = type != null && type.startsWith("image/");
					switch (name) {
						case "link":
							// RSS gives the link as element text, while Atom gives it as an href.
							// In Atom, rel enclosure marks media or an image, a missing or
							// alternate rel marks the page link, and other rels are ignored.
							String href = p.getAttributeValue(null, "href");
							String rel = p.getAttributeValue(null, "rel");
							if (href == null) {
								v.put("link", p.nextText().trim());
							} else if ("enclosure".equals(rel)) {
								// A non-image enclosure is kept only with media support; otherwise
								// media_link is set to an empty string.
								v.put(image ? "thumb" : "media_link", image || mediaSupport ? href : "");
							} else if (rel == null || rel.equals("alternate")) {
								v.put("link", href);
							}
							break;
						case "enclosure":
							if (attrUrl != null) {
								if (image) v.put("thumb", attrUrl);
								else if (mediaSupport) v.put("media_link", attrUrl);
							}
							break;
						case "media:thumbnail":
							if (attrUrl != null) v.put("thumb", attrUrl);
							break;
						case "title":
							v.put("title", text(p.nextText()));
							break;
						case "description":
							String description = p.nextText().trim();
							v.put("description", description);
							// A description also fills the summary as plain text unless a summary
							// was already read; a summary tag read later overwrites it.
							if (v.getAsString("summary").equals("")) v.put("summary", text(description));
							break;
						case "summary":
							v.put("summary", text(p.nextText()));
							break;
						case "content":
						case "content:encoded":
							v.put("content", p.nextText().trim());
							break;
						case "pubDate":
						case "published":
						case "dc:date":
							// Dates are normalised through DateUtils2; an unparsable date leaves
							// the field unchanged.
							Date date = DateUtils2.parse(p.nextText());
							if (date != null) v.put("pubdate", DateUtils2.toDateString(date));
							break;
						case "updated":
							Date updated = DateUtils2.parse(p.nextText());
							if (updated != null) v.put("updated", DateUtils2.toDateString(updated));
							break;
						case "author":
							// In Atom the author element only wraps a name child, which the name
							// case then reads. In RSS, author holds the text itself and falls
							// through to the shared case.
							if (atom) break; // Atom gives the author's name in a child element
						case "dc:creator":
						case "name":
							String author = p.nextText().trim();
							// An empty value does not overwrite an author already found.
							if (!author.equals("")) v.put("author", author);
							break;
						case "guid":
						// Atom id and RSS guid fill the same column.
						case "id":
							v.put("guid", p.nextText().trim());
							break;
					}
				}
			} else if (event == XmlPullParser.END_TAG && v != null && (name.equals("item") || name.equals("entry"))) {
				if (v.getAsString("pubdate").equals("")) {
					// An Atom entry may give only its update time.
					v.put("pubdate", v.getAsString("updated"));
				}
				// has_date records whether any date was found. With no date, pubdate is removed
				// rather than stored empty, so the row is inserted without a pubdate value.
				v.put("has_date", !v.getAsString("pubdate").equals(""));
				if (v.getAsString("pubdate").equals("")) {
					v.remove("pubdate");
				}
				entries.add(v);
				// Clearing v makes tags between entries skip the field switch.
				v = null;
			}
		}
		return entries;
	}
}
