/*
 * Inflates one list row for each cursor row and fills it through the click listener's
 * ItemBindingUtils, then shows the media marker only for entries that have a media link when media
 * is supported. Row and share clicks look up the cursor at the holder's current adapter position
 * and reach their listeners only when that row still exists. Rows take the adapter's background
 * colour only when one has been set.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List rows of a feed: title, date, summary, thumbnail and a share button.
 */
public class ItemListAdapter extends FeedAdapter
{
	private final LayoutInflater inflater;
	private final boolean mediaSupported;
	/** Width over height of the thumbnails, from a "w:h" text. */
	private final float thumbAspect;

	public ItemListAdapter(Context context, ItemClickListener clickListener, ItemShareListener shareListener, boolean mediaSupported, String aspectRatio) {
		super(clickListener, shareListener);
		inflater = LayoutInflater.from(context);
		this.mediaSupported = mediaSupported;
		String[] parts = aspectRatio.split(":");
		// "16:9" gives 16 / 9, about 1.78; a text without ':' or with a part that is not a number
		// makes the constructor throw.
		thumbAspect = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
	}

	final class Holder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView date;
		final TextView summary;
		final ImageView thumb;
		final View media;

		Holder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			date = row.findViewById(R.id.date);
			summary = row.findViewById(R.id.summary);
			thumb = row.findViewById(R.id.thumb);
			media = row.findViewById(R.id.media);
			row.setOnClickListener(v -> {
				// getAdapterPosition is -1 while a row is being removed, and cursorAt returns null
				// for it, so such a click is dropped.
				Cursor c = cursorAt(getAdapterPosition());
				if (c != null) clickListener.onItemClick(c, getAdapterPosition());
			});
			row.findViewById(R.id.share).setOnClickListener(v -> {
				Cursor c = cursorAt(getAdapterPosition());
				if (c != null) shareListener.onItemShare(c, getAdapterPosition());
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(R.layout.rss_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
		Holder holder = (Holder) genericHolder;
		Cursor c = cursorAt(position);
		// A closed or missing cursor, or a position past its end, leaves the row as it was.
		if (c == null) return;
		clickListener.getItemBindingUtils().bind(c, holder.title, holder.date, holder.summary, holder.thumb, thumbAspect);
		String media = c.getString(c.getColumnIndexOrThrow("media_link"));
		// A null or empty media link hides the marker even when media is supported.
		holder.media.setVisibility(mediaSupported && media != null && !media.equals("") ? View.VISIBLE : View.GONE);
		// -1 keeps whatever background the row's layout gives it.
		if (backgroundColor != -1) holder.itemView.setBackgroundColor(backgroundColor);
	}
}
