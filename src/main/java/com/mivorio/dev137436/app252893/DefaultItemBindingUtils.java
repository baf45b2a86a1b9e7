/*
 * Binds one feed-entry row from the cursor's title, pubdate, summary, _data and _id columns. An
 * empty summary and a missing thumbnail hide their views, and an unparseable date shows as empty
 * text.
 */
package com.mivorio.dev137436.app252893;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Date;

/**
 * Title, relative date, summary and the cached thumbnail, cut to the row's aspect ratio.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils
{
	@Override
	public void bind(Cursor c, TextView title, TextView date, TextView summary, ImageView thumb, float thumbAspect) {
		title.setText(c.getString(c.getColumnIndexOrThrow("title")));
		Date pubDate = DateUtils2.parse(c.getString(c.getColumnIndexOrThrow("pubdate")));
		date.setText(pubDate != null ? DateUtils2.formatPubDate(pubDate, new Date()) : "");
		String text = c.getString(c.getColumnIndexOrThrow("summary"));
		summary.setText(text);
		summary.setVisibility(text == null || text.equals("") ? View.GONE : View.VISIBLE);

		Bitmap bitmap = null;
		String cached = c.getString(c.getColumnIndexOrThrow("_data"));
		// The image is read through the entry's content URI only when _data is not empty; any
		// failure leaves no bitmap.
		if (cached != null && !cached.equals("")) {
			long id = c.getLong(c.getColumnIndexOrThrow("_id"));
			try (InputStream in = thumb.getContext().getContentResolver().openInputStream(
					ContentUris.withAppendedId(RSSFeedContract.EntryUris.CONTENT_URI, id))) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				// not downloaded yet
			}
		}
		if (bitmap != null && thumbAspect > 0) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// Center crop to thumbAspect, taken as width over height. A 400x200 image with aspect
			// 1.0 is wider (2.0 > 1.0), so a 200-wide strip is cut from x = 100. A 200x400 image
			// keeps its width of 200 and takes 200 rows from y = 100.
			if (w / (float) h > thumbAspect) {
				int cw = Math.round(h * thumbAspect);
				bitmap = Bitmap.createBitmap(bitmap, (w - cw) / 2, 0, cw, h);
			} else {
				int ch = Math.round(w / thumbAspect);
				bitmap = Bitmap.createBitmap(bitmap, 0, (h - ch) / 2, w, ch);
			}
		}
		thumb.setImageBitmap(bitmap);
		thumb.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
	}
}
